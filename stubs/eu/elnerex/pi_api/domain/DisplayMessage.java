/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

/** The terminal's current display text; empty while the terminal is idle. */
public class DisplayMessage {

    private String message;

    @Override
    public String toString() {
        return message == null ? "" : message;
    }
}
