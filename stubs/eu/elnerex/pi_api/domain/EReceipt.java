/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

import java.util.List;

/** Extra receipt lines: header above the transaction, body below it, then footer. */
public class EReceipt {

    private final List<String> header;
    private final List<String> body;
    private final List<String> footer;

    public EReceipt(List<String> header, List<String> body, List<String> footer) {
        this.header = header;
        this.body = body;
        this.footer = footer;
    }
}
