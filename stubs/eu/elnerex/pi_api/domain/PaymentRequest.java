/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

import eu.elnerex.mapi.core.payment.Payment;

import java.math.BigDecimal;

public class PaymentRequest {

    private BigDecimal amount;
    private String currency;
    private String requestId;
    private Payment.Type paymentType;
    private Terminal terminal;
    private EReceipt eReceipt;
    private String terminalEnvironment;
    private BigDecimal minimumCaptureAmount;
    private TokenType tokenType;
    private boolean supportMifareCards;
    private String authReference;
    private String authReferenceVersion;
    private String captureCancellationReasonCode;

    public static class Builder {

        private final PaymentRequest r = new PaymentRequest();

        public Builder amount(BigDecimal v) {
            r.amount = v;
            return this;
        }

        public Builder currency(String v) {
            r.currency = v;
            return this;
        }

        public Builder requestId(String v) {
            r.requestId = v;
            return this;
        }

        public Builder paymentType(Payment.Type v) {
            r.paymentType = v;
            return this;
        }

        public Builder terminal(Terminal v) {
            r.terminal = v;
            return this;
        }

        public Builder eReceipt(EReceipt v) {
            r.eReceipt = v;
            return this;
        }

        public Builder terminalEnvironment(String v) {
            r.terminalEnvironment = v;
            return this;
        }

        public Builder minimumCaptureAmount(BigDecimal v) {
            r.minimumCaptureAmount = v;
            return this;
        }

        public Builder tokenType(TokenType v) {
            r.tokenType = v;
            return this;
        }

        public Builder supportMifareCards(boolean v) {
            r.supportMifareCards = v;
            return this;
        }

        public Builder authReference(String v) {
            r.authReference = v;
            return this;
        }

        public Builder authReferenceVersion(String v) {
            r.authReferenceVersion = v;
            return this;
        }

        public Builder captureCancellationReasonCode(String v) {
            r.captureCancellationReasonCode = v;
            return this;
        }

        public PaymentRequest build() {
            return r;
        }
    }
}
