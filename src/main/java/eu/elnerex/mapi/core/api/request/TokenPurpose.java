/*
 * TRACKING is the only token purpose; it is sent as the TokenPurpose attribute.
 */
package eu.elnerex.mapi.core.api.request;

public enum TokenPurpose {
    TRACKING
}
