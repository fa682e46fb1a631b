/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

/** Action the server asks of the caller before a payment can finish (HTTP 201). */
public enum UserAction {
    DELIVERYBOX
}
