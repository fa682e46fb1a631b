/*
 * A reconciliation response type that declares no fields or methods.
 */
package eu.elnerex.mapi.core.api.response.result;

public class ReconciliationResponse {
}
