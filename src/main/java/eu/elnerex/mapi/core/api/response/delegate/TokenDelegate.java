/*
 * Receives a token request's result, besides the shared device callbacks.
 */
package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.api.response.result.TokenResult;

public interface TokenDelegate extends DeviceDelegate {

    void onTokenSuccess(TokenResult tokenResult);
}
