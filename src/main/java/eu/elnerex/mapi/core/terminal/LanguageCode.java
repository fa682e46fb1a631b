/*
 * Language codes for the terminal; EN is the only constant.
 */
package eu.elnerex.mapi.core.terminal;

public enum LanguageCode {
    EN
}
