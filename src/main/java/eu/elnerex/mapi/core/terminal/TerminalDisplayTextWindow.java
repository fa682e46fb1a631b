/*
 * Screens whose text TerminalDisplayText lines can replace.
 */
package eu.elnerex.mapi.core.terminal;

public enum TerminalDisplayTextWindow {
    SCREEN_WAIT_FOR_CARD, SCREEN_AT_WAIT_FOR_FOLLOW_UP
}
