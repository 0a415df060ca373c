package org.taldaza.ext.netty.client.web.temp;

import org.json.JSONObject;
import org.taldaza.commons.Delegates;
import org.taldaza.ext.netty.client.web.HttpClient;

/** Stand-in for the maker's library class (not served anywhere): a one-shot JSON request started by send(callback), over HttpClient (same host map, same callbacks rules), written from the project's callers. */
public class HttpTempClient {

    private final HttpClient _client;

    public HttpTempClient() {
        _client = new HttpClient();
    }

    public HttpTempClient post() {
        _client.post();
        return this;
    }

    public HttpTempClient url(final String url) {
        _client.url(url);
        return this;
    }

    public HttpTempClient body(final JSONObject body) {
        _client.body(body);
        return this;
    }

    /**
     * Called on transport errors; an error answer (4xx/5xx) goes to send's callback with its body.
     */
    public HttpTempClient fail(final Delegates.Callback<Throwable> callback) {
        _client.fail(callback);
        return this;
    }

    /**
     * Sends the request without waiting; the callback gets the answer.
     */
    public void send(final Delegates.Callback<HttpTempClientResponse> callback) {
        _client.success(response -> {
            if (null != callback) {
                callback.handle(new HttpTempClientResponse(response.content()));
            }
        }).execute();
    }
}
