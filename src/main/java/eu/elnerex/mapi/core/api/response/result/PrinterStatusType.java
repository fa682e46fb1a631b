/*
 * Printer state that OpiRequest writes into POSdata; only AVAILABLE is defined.
 */
package eu.elnerex.mapi.core.api.response.result;

public enum PrinterStatusType {
    AVAILABLE
}
