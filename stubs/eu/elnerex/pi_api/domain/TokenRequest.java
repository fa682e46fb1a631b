/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

import java.math.BigDecimal;

public class TokenRequest {

    private TokenType tokenType;
    private BigDecimal amount;
    private String currency;
    private Terminal terminal;

    public static class Builder {

        private final TokenRequest r = new TokenRequest();

        public Builder tokenType(TokenType v) {
            r.tokenType = v;
            return this;
        }

        public Builder amount(BigDecimal v) {
            r.amount = v;
            return this;
        }

        public Builder currency(String v) {
            r.currency = v;
            return this;
        }

        public Builder terminal(Terminal v) {
            r.terminal = v;
            return this;
        }

        public TokenRequest build() {
            return r;
        }
    }
}
