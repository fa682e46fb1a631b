/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.retrofit;

import com.google.gson.JsonObject;

import eu.elnerex.pi_api.domain.TerminalRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TerminalRestService {

    @POST("terminal/retrieveLastTicket")
    Call<JsonObject> retrieveLastTicket(@Body TerminalRequest request);

    @POST("terminal/paymentRecovery")
    Call<JsonObject> paymentRecovery(@Body TerminalRequest request);

    @POST("terminal/readMifareUID")
    Call<JsonObject> readMifareUID(@Body TerminalRequest request);

    @POST("terminal/transactionOverview")
    Call<JsonObject> transactionOverview(@Body TerminalRequest request);

    @POST("terminal/periodClosing")
    Call<JsonObject> periodClosing(@Body TerminalRequest request);

    @POST("terminal/brands")
    Call<JsonObject> brands(@Body TerminalRequest request);

    @POST("terminal/status")
    Call<JsonObject> status(@Body TerminalRequest request);
}
