/*
 * Environments for a pre-authorisation; EVCHARGING is its only constant.
 */
package eu.elnerex.mapi.core.payment.preAuthorisation;

public enum Environment {
    EVCHARGING
}
