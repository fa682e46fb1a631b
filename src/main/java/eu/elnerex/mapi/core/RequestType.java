/*
 * Each constant keeps its wire name, and toString returns that name, so CARD_PAYMENT prints as
 * CardPayment. findByValue maps a wire name back by exact, case-sensitive match. It returns an
 * empty Optional for an unknown name or for null.
 */
package eu.elnerex.mapi.core;

import java.util.Arrays;
import java.util.Optional;

/**
 * The request types of the terminal protocol, by their name on the wire.
 */
public enum RequestType {
    CARD_PAYMENT("CardPayment"),
    PAYMENT_REFUND("PaymentRefund"),
    PAYMENT_REVERSAL("PaymentReversal"),
    CARD_RESERVATION("CardReservation"),
    CARD_PRE_AUTHORISATION("CardPreAuthorisation"),
    CARD_EXTENDED_PRE_AUTHORISATION("CardExtendedPreAuthorisation"),
    CARD_FINANCIAL_ADVICE("CardFinancialAdvice"),
    CARD_EXTENDED_FINANCIAL_ADVICE("CardExtendedFinancialAdvice"),
    CARD_VOICE_AUTHORISATION("CardVoiceAuthorisation"),
    ACCOUNT_VERIFICATION("AccountVerification"),
    GIFT_CARD_ACTIVATION("GiftCardActivation");

    private final String value;

    RequestType(String value) {
        this.value = value;
    }

    public static Optional<RequestType> findByValue(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst();
    }

    @Override
    public String toString() {
        return value;
    }
}
