/*
 * How a request ended; CardReadDelegate.onFailure reports one of these.
 */
package eu.elnerex.mapi.core.requests;

public enum ResultState {
    UNKNOWN, SUCCESS, FAILURE, PRINT_LAST_TICKET, DEVICE_UNAVAILABLE, ABORTED
}
