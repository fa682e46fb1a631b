/*
 * Where extra e-receipt text goes: HEADER or FOOTER.
 */
package eu.elnerex.mapi.core.payment.eReceipt;

public enum EReceiptTextPlacement {
    HEADER, FOOTER
}
