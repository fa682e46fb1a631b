/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.retrofit;

import com.google.gson.JsonObject;

import eu.elnerex.pi_api.domain.DeliveryBoxCallback;
import eu.elnerex.pi_api.domain.DisplayMessage;
import eu.elnerex.pi_api.domain.PaymentRequest;
import eu.elnerex.pi_api.domain.PaymentResponse;
import eu.elnerex.pi_api.domain.TerminalRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface PaymentRestService {

    @POST("payment")
    Call<JsonObject> payment(@Body PaymentRequest request);

    @GET("payment/displayMessage")
    Call<DisplayMessage> displayMessage();

    @POST("payment/deliveryBox")
    Call<PaymentResponse> deliveryBox(@Body DeliveryBoxCallback callback);

    @POST("payment/abort")
    Call<JsonObject> abort(@Body TerminalRequest request);
}
