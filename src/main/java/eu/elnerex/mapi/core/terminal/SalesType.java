/*
 * Sales types; the enum declares no constants, so no value exists.
 */
package eu.elnerex.mapi.core.terminal;

public enum SalesType {
}
