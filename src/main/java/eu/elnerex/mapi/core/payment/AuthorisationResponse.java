/*
 * An authorisation response type that declares no fields or methods.
 */
package eu.elnerex.mapi.core.payment;

public class AuthorisationResponse {
}
