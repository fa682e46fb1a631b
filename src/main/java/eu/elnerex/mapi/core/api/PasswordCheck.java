/*
 * Three outcomes of a password check: unknown, passed or failed.
 */
package eu.elnerex.mapi.core.api;

public enum PasswordCheck {
    UNKNOWN, PASSED, FAILED
}
