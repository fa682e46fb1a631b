/*
 * Extends Result with what a payment answer carries: amount, stan, approval code, token, card
 * circuit, PAN and reference number. Values pass only through PaymentResultBuilder, whose self and
 * build let Result's shared setters chain into the payment ones before the protected constructor
 * copies them into final fields. from maps a PaymentResultConvertible field by field, so success
 * and failure answers give the same shape.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The result of a payment: what the terminal approved, for which amount and card.
 */
@Getter
@Accessors(fluent = true)
@ToString(callSuper = true)
public class PaymentResult extends Result {

    private final Money amount;
    private final String stan;
    private final String approvalCode;
    private final String token;
    private final String cardCircuit;
    private final String cardPAN;
    private final String referenceNumber;

    /**
     * super reads the shared Result fields from the same builder first; the rest are copied here,
     * so later builder calls do not change a result already built.
     */
    protected PaymentResult(PaymentResultBuilder builder) {
        super(builder);
        this.amount = builder.amount;
        this.stan = builder.stan;
        this.approvalCode = builder.approvalCode;
        this.token = builder.token;
        this.cardCircuit = builder.cardCircuit;
        this.cardPAN = builder.cardPAN;
        this.referenceNumber = builder.referenceNumber;
    }

    /**
     * The payment result of a terminal's answer, whether it succeeded or not.
     */
    public static PaymentResult from(PaymentResultConvertible answer) {
        // Amount and currency merge into one Money, so 25.00 with EUR gives EUR 25.00; a null
        // amount leaves amount null even when a currency is set.
        return builder().state(answer.overallResult()).requestType(answer.requestType())
                .requestId(answer.requestId()).terminalId(answer.terminalId()).timestamp(answer.timestamp())
                .errorCode(answer.errorCode()).errorText(answer.errorText()).hashData(answer.hashData())
                .amount(answer.amount() == null ? null : new Money(answer.amount(), answer.currency()))
                .stan(answer.stan()).approvalCode(answer.approvalCode()).token(answer.token())
                .cardCircuit(answer.cardCircuit()).cardPAN(answer.cardPAN())
                .referenceNumber(answer.trxReferenceNumber()).build();
    }

    public static PaymentResultBuilder builder() {
        return new PaymentResultBuilder();
    }

    public static class PaymentResultBuilder extends ResultBuilder<PaymentResult, PaymentResultBuilder> {
        private Money amount;
        private String stan;
        private String approvalCode;
        private String token;
        private String cardCircuit;
        private String cardPAN;
        private String referenceNumber;

        public PaymentResultBuilder amount(Money amount) {
            this.amount = amount;
            return this;
        }

        public PaymentResultBuilder stan(String stan) {
            this.stan = stan;
            return this;
        }

        public PaymentResultBuilder approvalCode(String approvalCode) {
            this.approvalCode = approvalCode;
            return this;
        }

        public PaymentResultBuilder token(String token) {
            this.token = token;
            return this;
        }

        public PaymentResultBuilder cardCircuit(String cardCircuit) {
            this.cardCircuit = cardCircuit;
            return this;
        }

        public PaymentResultBuilder cardPAN(String cardPAN) {
            this.cardPAN = cardPAN;
            return this;
        }

        public PaymentResultBuilder referenceNumber(String referenceNumber) {
            this.referenceNumber = referenceNumber;
            return this;
        }

        /**
         * Returns this with the concrete type, so inherited setters such as state return
         * PaymentResultBuilder and the payment setters can follow them.
         */
        @Override
        protected PaymentResultBuilder self() {
            return this;
        }

        @Override
        public PaymentResult build() {
            return new PaymentResult(this);
        }
    }
}
