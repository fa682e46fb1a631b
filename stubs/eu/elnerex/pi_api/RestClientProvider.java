/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers:
 * holds the Retrofit client (Gson converter) that talks to the REST server.
 */
package eu.elnerex.pi_api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class RestClientProvider {

    /** Port of the REST server behind a bare host name. */
    public static final int DEFAULT_PORT = 8090;

    private static final RestClientProvider INSTANCE = new RestClientProvider();

    private Retrofit retrofit;

    private RestClientProvider() {
        setBaseUrl("localhost");
    }

    public static RestClientProvider instance() {
        return INSTANCE;
    }

    /** A full URL is taken as is; a bare host (blank means localhost) gets http and DEFAULT_PORT. */
    public synchronized void setBaseUrl(String host) {
        String h = host.trim();
        String url = h.contains("://") ? h : "http://" + (h.isEmpty() ? "localhost" : h) + ":" + DEFAULT_PORT;
        retrofit = new Retrofit.Builder()
            .baseUrl(url.endsWith("/") ? url : url + "/")
            .addConverterFactory(GsonConverterFactory.create())
            // Callbacks run on the main thread, as Retrofit's own Android platform runs them.
            .callbackExecutor(runnable -> new Handler(Looper.getMainLooper()).post(runnable))
            .build();
    }

    public synchronized <T> T createService(Class<T> service) {
        return retrofit.create(service);
    }
}
