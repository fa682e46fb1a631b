/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.service;

import com.google.gson.JsonObject;

import eu.elnerex.pi_api.domain.TerminalRequest;

import retrofit2.Call;

public interface TerminalService {

    Call<JsonObject> retrieveLastTicket(TerminalRequest request);

    Call<JsonObject> paymentRecovery(TerminalRequest request);

    Call<JsonObject> readMifareUID(TerminalRequest request);

    Call<JsonObject> transactionOverview(TerminalRequest request);

    Call<JsonObject> periodClosing(TerminalRequest request);

    Call<JsonObject> brands(TerminalRequest request);

    Call<JsonObject> status(TerminalRequest request);
}
