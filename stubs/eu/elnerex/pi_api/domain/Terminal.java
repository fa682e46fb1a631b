/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

/** Describes the payment terminal that the REST server should command. */
public class Terminal {

    private String ipAddress;
    private String languageCode;
    private String terminalOperatingEnvironment;
    private String terminalAccessProtocol;
    private String socketMode;
    private String shiftNumber;

    public static class Builder {

        private final Terminal t = new Terminal();

        public Builder ipAddress(String v) {
            t.ipAddress = v;
            return this;
        }

        public Builder languageCode(String v) {
            t.languageCode = v;
            return this;
        }

        public Builder terminalOperatingEnvironment(String v) {
            t.terminalOperatingEnvironment = v;
            return this;
        }

        public Builder terminalAccessProtocol(String v) {
            t.terminalAccessProtocol = v;
            return this;
        }

        public Builder socketMode(String v) {
            t.socketMode = v;
            return this;
        }

        public Builder shiftNumber(String v) {
            t.shiftNumber = v;
            return this;
        }

        public Terminal build() {
            return t;
        }
    }
}
