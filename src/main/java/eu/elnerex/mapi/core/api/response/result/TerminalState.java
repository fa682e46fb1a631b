/*
 * States a terminal may be in; UNKNOWN is the only constant.
 */
package eu.elnerex.mapi.core.api.response.result;

public enum TerminalState {
    UNKNOWN
}
