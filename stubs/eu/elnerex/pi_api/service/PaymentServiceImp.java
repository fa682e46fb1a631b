/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.service;

import com.google.gson.JsonObject;

import eu.elnerex.pi_api.domain.DeliveryBoxCallback;
import eu.elnerex.pi_api.domain.DisplayMessage;
import eu.elnerex.pi_api.domain.PaymentRequest;
import eu.elnerex.pi_api.domain.PaymentResponse;
import eu.elnerex.pi_api.domain.TerminalRequest;
import eu.elnerex.pi_api.retrofit.PaymentRestService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentServiceImp implements PaymentService {

    private final PaymentRestService rest;

    public PaymentServiceImp(PaymentRestService rest) {
        this.rest = rest;
    }

    @Override
    public Call<JsonObject> payment(PaymentRequest request) {
        return rest.payment(request);
    }

    @Override
    public Call<DisplayMessage> displayMessage() {
        return rest.displayMessage();
    }

    @Override
    public Call<PaymentResponse> deliveryBox(DeliveryBoxCallback callback) {
        return rest.deliveryBox(callback);
    }

    @Override
    public void abort(TerminalRequest request) {
        rest.abort(request).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                System.out.println("Abort: " + response.code() + " " + response.body());
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                System.out.println("Abort failed: " + t);
            }
        });
    }
}
