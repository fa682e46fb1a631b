/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.retrofit;

import eu.elnerex.pi_api.domain.TokenRequest;
import eu.elnerex.pi_api.domain.TokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TokenRestService {

    @POST("token")
    Call<TokenResponse> token(@Body TokenRequest request);
}
