/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.service;

import com.google.gson.JsonObject;

import eu.elnerex.pi_api.domain.TerminalRequest;
import eu.elnerex.pi_api.retrofit.TerminalRestService;

import retrofit2.Call;

public class TerminalServiceImp implements TerminalService {

    private final TerminalRestService rest;

    public TerminalServiceImp(TerminalRestService rest) {
        this.rest = rest;
    }

    @Override
    public Call<JsonObject> retrieveLastTicket(TerminalRequest request) {
        return rest.retrieveLastTicket(request);
    }

    @Override
    public Call<JsonObject> paymentRecovery(TerminalRequest request) {
        return rest.paymentRecovery(request);
    }

    @Override
    public Call<JsonObject> readMifareUID(TerminalRequest request) {
        return rest.readMifareUID(request);
    }

    @Override
    public Call<JsonObject> transactionOverview(TerminalRequest request) {
        return rest.transactionOverview(request);
    }

    @Override
    public Call<JsonObject> periodClosing(TerminalRequest request) {
        return rest.periodClosing(request);
    }

    @Override
    public Call<JsonObject> brands(TerminalRequest request) {
        return rest.brands(request);
    }

    @Override
    public Call<JsonObject> status(TerminalRequest request) {
        return rest.status(request);
    }
}
