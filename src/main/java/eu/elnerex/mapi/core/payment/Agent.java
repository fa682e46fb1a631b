/*
 * Two agents a request can name: TAXFREE and MOBILE_PHONE_PREPAID.
 */
package eu.elnerex.mapi.core.payment;

public enum Agent {
    TAXFREE, MOBILE_PHONE_PREPAID
}
