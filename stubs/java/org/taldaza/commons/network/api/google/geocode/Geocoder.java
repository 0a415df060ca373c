package org.taldaza.commons.network.api.google.geocode;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.ext.netty.client.web.HttpClient;
import org.taldaza.ext.netty.client.web.HttpClientResponse;

/**
 * Stand-in for the maker's library class (not served anywhere): forward and reverse geocoding over Google's
 * geocoding HTTP API (sent through HttpClient, so the settings' host map applies), written from the project's callers.
 */
public class Geocoder {

    // ------------------------------------------------------------------------
    // t y p e s
    // ------------------------------------------------------------------------

    /**
     * The geocoding API's answer as it came ("status", "results" [{formatted_address, geometry.location{lat,lng},
     * address_components, place_id, types}], "error_message" when not OK). A request that got no answer reads
     * status "UNKNOWN_ERROR" with the reason in "error_message".
     */
    public static class Response extends JsonItem {
        Response(JSONObject item) {
            super(item);
        }
    }

    // ------------------------------------------------------------------------
    // c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String URL_API = "https://maps.googleapis.com/maps/api/geocode/json";
    private static final long TIMEOUT_SEC = 30;

    private static Geocoder __instance;

    // ------------------------------------------------------------------------
    // c'tor
    // ------------------------------------------------------------------------

    private Geocoder() {
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    /** Places matching an address (forward geocoding). */
    public Response geocode(String apiKey, String address) {
        return this.request("address=" + encode(address), apiKey);
    }

    /** Places at a position (reverse geocoding), nearest first. */
    public Response reverse(String apiKey, double lat, double lng) {
        final String latlng = BigDecimal.valueOf(lat).toPlainString() + "," + BigDecimal.valueOf(lng).toPlainString();
        return this.request("latlng=" + encode(latlng), apiKey);
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private Response request(String query, String apiKey) {
        final String url = URL_API + "?" + query + "&key=" + encode(apiKey);
        final CompletableFuture<HttpClientResponse> future = new CompletableFuture<>();
        try {
            new HttpClient()
                    .get()
                    .url(url)
                    .fail(future::completeExceptionally)
                    .success(future::complete)
                    .execute();
            final String body = future.get(TIMEOUT_SEC, TimeUnit.SECONDS).contentAsString();
            final String text = null != body ? body.trim() : "";
            if (text.startsWith("{")) {
                return new Response(new JSONObject(text));
            }
            return failure("Not a geocoding answer: " + (text.length() > 200 ? text.substring(0, 200) : text));
        } catch (ExecutionException e) {
            return failure(String.valueOf(null != e.getCause() ? e.getCause() : e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return failure(e.toString());
        } catch (Throwable t) {
            return failure(t.toString());
        }
    }

    private static Response failure(String message) {
        final JSONObject item = new JSONObject();
        item.put("status", "UNKNOWN_ERROR");
        item.put("error_message", message);
        item.put("results", new JSONArray());
        return new Response(item);
    }

    private static String encode(String value) {
        return URLEncoder.encode(null != value ? value : "", StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------------
    // s t a t i c
    // ------------------------------------------------------------------------

    public static synchronized Geocoder instance() {
        if (null == __instance) {
            __instance = new Geocoder();
        }
        return __instance;
    }
}
