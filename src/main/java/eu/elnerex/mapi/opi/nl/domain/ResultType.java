/*
 * Two kinds of result: payment or administration.
 */
package eu.elnerex.mapi.opi.nl.domain;

public enum ResultType {
    PAYMENT, ADMINISTRATION
}
