package org.taldaza.ext.netty.client.web;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletionException;

import org.json.JSONObject;
import org.taldaza.Lyj;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.logging.util.LoggingUtils;

/** Stand-in for the maker's library class (not served anywhere): an asynchronous HTTP client over java.net.http that sends requests for hosts in the settings' "hosts" map to the local address mapped, written from the project's callers. */
public class HttpClient {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

    private static java.net.http.HttpClient __client;

    private String _method = "GET";
    private String _url;
    private String _encoding;
    private JSONObject _body;
    private Delegates.Callback<Throwable> _fail;
    private Delegates.Callback<HttpClientResponse> _success;

    // ------------------------------------------------------------------------
    //  c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public HttpClient() {
        super();
    }

    // ------------------------------------------------------------------------
    //  p u b l i c
    // ------------------------------------------------------------------------

    public HttpClient get() {
        _method = "GET";
        return this;
    }

    public HttpClient post() {
        _method = "POST";
        return this;
    }

    public HttpClient delete() {
        _method = "DELETE";
        return this;
    }

    public HttpClient url(final String url) {
        _url = url;
        return this;
    }

    /**
     * The charset the answer's text is read with (else the answer's own, else UTF-8).
     */
    public HttpClient encoding(final String encoding) {
        _encoding = encoding;
        return this;
    }

    /**
     * Sent as the JSON body (UTF-8).
     */
    public HttpClient body(final JSONObject body) {
        _body = body;
        return this;
    }

    /**
     * Called when the request can't be made or no answer arrives (transport errors).
     */
    public HttpClient fail(final Delegates.Callback<Throwable> callback) {
        _fail = callback;
        return this;
    }

    /**
     * Called with every answer, whatever its status (an error answer carries its body too).
     */
    public HttpClient success(final Delegates.Callback<HttpClientResponse> callback) {
        _success = callback;
        return this;
    }

    /**
     * Sends the request without waiting; exactly one of the callbacks is called later.
     */
    public void execute() {
        final HttpRequest request;
        try {
            request = this.request();
        } catch (Throwable t) {
            this.onFail(t);
            return;
        }
        client().sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .whenComplete((response, error) -> {
                    if (null != error) {
                        this.onFail(error instanceof CompletionException && null != error.getCause()
                                ? error.getCause() : error);
                    } else {
                        this.onSuccess(response);
                    }
                });
    }

    // ------------------------------------------------------------------------
    //  p r i v a t e
    // ------------------------------------------------------------------------

    private HttpRequest request() {
        if (null == _url || _url.isBlank()) {
            throw new IllegalArgumentException("URL is empty");
        }
        final HttpRequest.Builder builder = HttpRequest.newBuilder(target(URI.create(_url.trim())))
                .timeout(REQUEST_TIMEOUT);
        if (null != _body) {
            builder.header("Content-Type", "application/json; charset=UTF-8");
            builder.method(_method, HttpRequest.BodyPublishers.ofString(_body.toString(), StandardCharsets.UTF_8));
        } else {
            builder.method(_method, HttpRequest.BodyPublishers.noBody());
        }
        return builder.build();
    }

    private void onSuccess(final HttpResponse<byte[]> response) {
        final HttpClientResponse value = new HttpClientResponse(response.statusCode(), response.body(),
                this.charset(response));
        try {
            if (null != _success) {
                _success.handle(value);
            }
        } catch (Throwable t) {
            LoggingUtils.getLogger(this).error("HttpClient.success: " + _url, t);
        }
    }

    private void onFail(final Throwable error) {
        try {
            if (null != _fail) {
                _fail.handle(error);
            } else {
                LoggingUtils.getLogger(this).error("HttpClient: " + _url, error);
            }
        } catch (Throwable t) {
            LoggingUtils.getLogger(this).error("HttpClient.fail: " + _url, t);
        }
    }

    private Charset charset(final HttpResponse<byte[]> response) {
        try {
            if (null != _encoding && !_encoding.isBlank()) {
                return Charset.forName(_encoding.trim());
            }
            final String type = response.headers().firstValue("Content-Type").orElse("");
            for (String part : type.split(";")) {
                final String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return Charset.forName(pair[1].trim().replace("\"", ""));
                }
            }
        } catch (Exception ignored) {
            // unknown charset name: UTF-8
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * The address the request goes to: for a host listed in the settings' "hosts" map (by
     * "host" or "host:port"), the local address mapped ("host:port", or a base URL), same path and
     * query; else the URL itself.
     */
    static URI target(final URI uri) {
        final String host = null != uri.getHost() ? uri.getHost().toLowerCase(Locale.ROOT) : null;
        if (null == host) {
            return uri;
        }
        final JSONObject hosts = hosts();
        if (null == hosts) {
            return uri;
        }
        String local = null;
        for (String key : hosts.keySet()) {
            final String name = key.trim().toLowerCase(Locale.ROOT);
            if (name.equals(host) || (uri.getPort() > 0 && name.equals(host + ":" + uri.getPort()))) {
                local = hosts.optString(key, "").trim();
                if (name.contains(":")) {
                    break;
                }
            }
        }
        if (null == local || local.isEmpty()) {
            return uri;
        }
        String base = local.contains("://") ? local : "http://" + local;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        final StringBuilder target = new StringBuilder(base);
        target.append(null != uri.getRawPath() && !uri.getRawPath().isEmpty() ? uri.getRawPath() : "/");
        if (null != uri.getRawQuery()) {
            target.append('?').append(uri.getRawQuery());
        }
        return URI.create(target.toString());
    }

    private static JSONObject hosts() {
        try {
            return Lyj.getConfiguration().getJSONObject("hosts");
        } catch (Exception e) {
            LoggingUtils.getLogger(HttpClient.class).warning("HttpClient: settings unreadable, no host map: " + e);
            return null;
        }
    }

    private static synchronized java.net.http.HttpClient client() {
        if (null == __client) {
            __client = java.net.http.HttpClient.newBuilder()
                    .version(java.net.http.HttpClient.Version.HTTP_1_1)
                    .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
                    .connectTimeout(CONNECT_TIMEOUT)
                    .build();
        }
        return __client;
    }
}
