/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

public class TerminalRequest {

    private Terminal terminal;
    private String paymentRequestId;

    public static class Builder {

        private final TerminalRequest r = new TerminalRequest();

        public Builder terminal(Terminal v) {
            r.terminal = v;
            return this;
        }

        public Builder paymentRequestId(String v) {
            r.paymentRequestId = v;
            return this;
        }

        public TerminalRequest build() {
            return r;
        }
    }
}
