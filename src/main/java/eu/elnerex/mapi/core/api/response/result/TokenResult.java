/*
 * Extends Result with a token and an amount, set only through TokenResultBuilder, which follows
 * Result's ResultBuilder pattern. self keeps the inherited setters typed as the subclass builder,
 * and build hands the builder to the protected constructor. from copies a terminal answer's state,
 * ids, timestamp, error fields, hash data, pre-auth reference, token and amount, so one call turns
 * any PaymentResultConvertible into a TokenResult.
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The result of a token request, a pre-authorisation or a financial advice.
 */
@Getter
@Accessors(fluent = true)
@ToString(callSuper = true)
public class TokenResult extends Result {

    private final String token;
    private final Money amount;

    protected TokenResult(TokenResultBuilder builder) {
        super(builder);
        this.token = builder.token;
        this.amount = builder.amount;
    }

    public static TokenResultBuilder builder() {
        return new TokenResultBuilder();
    }

    /**
     * The token result of a terminal's answer, whether it succeeded or not.
     */
    public static TokenResult from(PaymentResultConvertible answer) {
        // The answer's amount and currency become one Money, so 10.00 with EUR gives EUR 10.00;
        // with no amount, the result's amount stays null and the currency is dropped.
        return builder().state(answer.overallResult()).requestType(answer.requestType())
                .requestId(answer.requestId()).terminalId(answer.terminalId()).timestamp(answer.timestamp())
                .errorCode(answer.errorCode()).errorText(answer.errorText()).hashData(answer.hashData())
                .preAuthReference(answer.preAuthReference()).token(answer.token())
                .amount(answer.amount() == null ? null : new Money(answer.amount(), answer.currency())).build();
    }

    public static class TokenResultBuilder extends ResultBuilder<TokenResult, TokenResultBuilder> {
        private String token;
        private Money amount;

        public TokenResultBuilder token(String token) {
            this.token = token;
            return this;
        }

        public TokenResultBuilder amount(Money amount) {
            this.amount = amount;
            return this;
        }

        /**
         * Returns this as a TokenResultBuilder, so a chain such as requestId(...).token(...)
         * compiles after the inherited setters.
         */
        @Override
        protected TokenResultBuilder self() {
            return this;
        }

        @Override
        public TokenResult build() {
            return new TokenResult(this);
        }
    }
}
