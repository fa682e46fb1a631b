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

import retrofit2.Call;

public interface PaymentService {

    Call<JsonObject> payment(PaymentRequest request);

    Call<DisplayMessage> displayMessage();

    Call<PaymentResponse> deliveryBox(DeliveryBoxCallback callback);

    /** Sends the abort itself; nothing comes back to the caller. */
    void abort(TerminalRequest request);
}
