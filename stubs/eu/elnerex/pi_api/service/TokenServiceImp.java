/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.service;

import eu.elnerex.pi_api.domain.TokenRequest;
import eu.elnerex.pi_api.domain.TokenResponse;
import eu.elnerex.pi_api.retrofit.TokenRestService;

import retrofit2.Call;

public class TokenServiceImp implements TokenService {

    private final TokenRestService rest;

    public TokenServiceImp(TokenRestService rest) {
        this.rest = rest;
    }

    @Override
    public Call<TokenResponse> token(TokenRequest request) {
        return rest.token(request);
    }
}
