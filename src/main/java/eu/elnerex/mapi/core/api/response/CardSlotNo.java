/*
 * Card slots a request can name; only the customer contactless reader.
 */
package eu.elnerex.mapi.core.api.response;

public enum CardSlotNo {
    CUSTOMER_CONTACTLESS_READER
}
