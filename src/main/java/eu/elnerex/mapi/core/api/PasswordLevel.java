/*
 * Password levels known here: an unknown level or the manager level.
 */
package eu.elnerex.mapi.core.api;

public enum PasswordLevel {
    UNKNOWN, MANAGER
}
