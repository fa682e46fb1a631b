/*
 * Holds one payment request's values, set through Lombok's builder and read through fluent
 * getters. No setters are generated, so a built Payment's fields are not reassigned. type decides
 * which RequestType the terminal receives. Fields not given to the builder stay null, except
 * requestId.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.CardCircuitCollectionRequest;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.util.Id;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One payment request. Without a requestId of its own it gets a new one, which recovery can
 * later ask for.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class Payment {

    private Type type;
    private Money amount;
    /**
     * Builder.Default calls Id.generate for each build without an explicit requestId; calling
     * requestId(x) on the builder skips it.
     */
    @Builder.Default
    private String requestId = Id.generate();
    private String lastReceiptNumber;
    private String myCCVShopLocationId;
    private Integer referenceNumber;
    private COFRTF cofrtf;
    private String transactionId;
    private String approvalCode;
    private String token;
    private RequestType originalTransactionRequestType;
    private CardCircuitCollectionRequest cardCircuitCollectionRequest;
    private List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList;
    private GermanEichrecht germanEichrecht;

    /**
     * Each type goes to the terminal as the request type it names.
     */
    public enum Type {
        SALE(RequestType.CARD_PAYMENT),
        REFUND(RequestType.PAYMENT_REFUND),
        VOID(RequestType.PAYMENT_REVERSAL),
        RESERVATION(RequestType.CARD_RESERVATION),
        PREAUTHORIZATION(RequestType.CARD_PRE_AUTHORISATION),
        EXTENDED_PREAUTHORIZATION(RequestType.CARD_EXTENDED_PRE_AUTHORISATION),
        FINANCIAL_ADVICE(RequestType.CARD_FINANCIAL_ADVICE),
        EXTENDED_FINANCIAL_ADVICE(RequestType.CARD_EXTENDED_FINANCIAL_ADVICE),
        AUTHORISATION_BY_VOICE(RequestType.CARD_VOICE_AUTHORISATION),
        ACCOUNT_VERIFICATION(RequestType.ACCOUNT_VERIFICATION),
        GIFT_CARD_ACTIVATION(RequestType.GIFT_CARD_ACTIVATION),
        /**
         * AUTHORISE shares CARD_PRE_AUTHORISATION with PREAUTHORIZATION, and CAPTURE shares
         * CARD_FINANCIAL_ADVICE with FINANCIAL_ADVICE, so each pair reaches the terminal as the
         * same request type.
         */
        AUTHORISE(RequestType.CARD_PRE_AUTHORISATION),
        CAPTURE(RequestType.CARD_FINANCIAL_ADVICE);

        private final RequestType requestType;

        Type(RequestType requestType) {
            this.requestType = requestType;
        }

        public RequestType requestType() {
            return requestType;
        }
    }
}
