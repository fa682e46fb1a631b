/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.service;

import eu.elnerex.pi_api.domain.TokenRequest;
import eu.elnerex.pi_api.domain.TokenResponse;

import retrofit2.Call;

public interface TokenService {

    Call<TokenResponse> token(TokenRequest request);
}
