/*
 * Values for the CancellationReason attribute of a financial advice request.
 */
package eu.elnerex.mapi.core.api.request;

public enum FinancialAdviceCancellationReasonCode {
    CANCELLED_BY_CUSTOMER, CHARGING_FAILED, TIMEOUT
}
