/*
 * Devices that extra receipt text can go to; only PRINTER is defined.
 */
package eu.elnerex.mapi.core.payment.receipt;

public enum ReceiptDeviceTarget {
    PRINTER
}
