/*
 * A private data response that declares no fields or methods.
 */
package eu.elnerex.mapi.core.api.response.result.privateData;

public class PrivateDataResponse {
}
