package stubs.geocode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google's geocoding API (maps.googleapis.com, {@code GET /maps/api/geocode/json}) as a small local HTTP
 * server; settings.json "hosts" sends maps.googleapis.com here. It answers from a places file (a JSON array of
 * {"name","formatted_address","lat","lng","types":[..],"components":[{"long_name","short_name","types"}]},
 * default stubs/resources/geocode/places.json), in the API's JSON shape ("results", "status", "error_message"):
 * {@code address=} finds the places whose name and address hold the words asked (most words matched first,
 * "partial_match" when not all), {@code latlng=lat,lng} gives the nearest place. A request without {@code key}, or
 * with a key not among the valid keys when some are given, is denied as the API does.
 * Usage: {@code GeocodeStandIn [port] [places.json] [valid-key,...]}.
 */
public class GeocodeStandIn {

    private static final int DEF_PORT = 4011;
    private static final String DEF_PLACES = "stubs/resources/geocode/places.json";
    private static final String PATH = "/maps/api/geocode/json";
    private static final double EARTH_RADIUS_M = 6371000d;
    private static final double VIEWPORT_DEG = 0.0013d;

    private final JSONArray _places;
    private final Set<String> _keys;

    private static HttpServer __server;

    private GeocodeStandIn(JSONArray places, Set<String> keys) {
        _places = places;
        _keys = keys;
    }

    // ------------------------------------------------------------------------
    // m a i n
    // ------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEF_PORT;
        final Path file = Paths.get(args.length > 1 ? args[1] : DEF_PLACES);
        final Set<String> keys = new LinkedHashSet<>();
        for (final String key : (args.length > 2 ? args[2] : "").split(",")) {
            if (!key.isBlank()) {
                keys.add(key.trim());
            }
        }
        final GeocodeStandIn stand_in = new GeocodeStandIn(new JSONArray(Files.readString(file, StandardCharsets.UTF_8)), keys);
        System.out.println("Geocoding stand-in: " + stand_in._places.length() + " place(s) from " + file.toAbsolutePath());
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", stand_in::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        __server = server;
        System.out.println("Geocoding stand-in listening on http://localhost:" + port + PATH);
    }

    /**
     * Stops the server the last main call started, with its threads (for tests that run the stand-in in-process).
     */
    public static synchronized void stop() {
        if (null != __server) {
            __server.stop(0);
            ((ExecutorService) __server.getExecutor()).shutdownNow();
            __server = null;
        }
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (!exchange.getRequestURI().getPath().equals(PATH)) {
                write(exchange, 404, new JSONObject().put("error_message", "Not found: " + exchange.getRequestURI().getPath())
                        .put("results", new JSONArray()).put("status", "INVALID_REQUEST"));
                return;
            }
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (query.getOrDefault("key", "").isBlank()) {
                write(exchange, 200, status("REQUEST_DENIED", "You must use an API key to authenticate each request to "
                        + "Google Maps Platform APIs. For additional information, please refer to http://g.co/dev/maps-no-account"));
            } else if (!_keys.isEmpty() && !_keys.contains(query.get("key"))) {
                write(exchange, 200, status("REQUEST_DENIED", "The provided API key is invalid."));
            } else if (!query.getOrDefault("address", "").isBlank()) {
                write(exchange, 200, this.forward(query.get("address")));
            } else if (!query.getOrDefault("latlng", "").isBlank()) {
                write(exchange, 200, this.reverse(query.get("latlng")));
            } else {
                write(exchange, 200, status("INVALID_REQUEST",
                        "Invalid request. Missing the 'address', 'components', 'latlng' or 'place_id' parameter."));
            }
        } catch (Throwable t) {
            write(exchange, 500, status("UNKNOWN_ERROR", String.valueOf(t.getMessage())));
        }
    }

    private JSONObject forward(String address) {
        final Set<String> words = words(address);
        final List<Object[]> found = new ArrayList<>();
        for (int i = 0; i < _places.length(); i++) {
            final JSONObject place = _places.getJSONObject(i);
            final StringBuilder text = new StringBuilder(place.optString("name", "")).append(' ')
                    .append(place.optString("formatted_address", ""));
            final JSONArray components = place.optJSONArray("components");
            for (int c = 0; null != components && c < components.length(); c++) {
                text.append(' ').append(components.getJSONObject(c).optString("long_name", ""))
                        .append(' ').append(components.getJSONObject(c).optString("short_name", ""));
            }
            final Set<String> place_words = words(text.toString());
            final long matched = words.stream().filter(place_words::contains).count();
            if (!words.isEmpty() && matched * 2 >= words.size()) {
                found.add(new Object[]{place, matched});
            }
        }
        found.sort(Comparator.comparingLong((Object[] o) -> (Long) o[1]).reversed());
        final JSONArray results = new JSONArray();
        for (final Object[] item : found) {
            final JSONObject result = result((JSONObject) item[0]);
            if ((Long) item[1] < words.size()) {
                result.put("partial_match", true);
            }
            results.put(result);
        }
        return results.isEmpty() ? status("ZERO_RESULTS", null) : new JSONObject().put("results", results).put("status", "OK");
    }

    private JSONObject reverse(String latlng) {
        final String[] parts = latlng.split(",");
        final double lat;
        final double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            return status("INVALID_REQUEST", "Invalid request. Invalid 'latlng' parameter.");
        }
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return status("INVALID_REQUEST", "Invalid request. Invalid 'latlng' parameter.");
        }
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < _places.length(); i++) {
            final JSONObject place = _places.getJSONObject(i);
            final double distance = distance(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        return null == nearest ? status("ZERO_RESULTS", null)
                : new JSONObject().put("results", new JSONArray().put(result(nearest))).put("status", "OK");
    }

    private static JSONObject result(JSONObject place) {
        final double lat = place.getDouble("lat");
        final double lng = place.getDouble("lng");
        final JSONObject geometry = new JSONObject()
                .put("location", latLng(lat, lng))
                .put("location_type", "ROOFTOP")
                .put("viewport", new JSONObject()
                        .put("northeast", latLng(lat + VIEWPORT_DEG, lng + VIEWPORT_DEG))
                        .put("southwest", latLng(lat - VIEWPORT_DEG, lng - VIEWPORT_DEG)));
        return new JSONObject()
                .put("address_components", place.optJSONArray("components") != null ? place.getJSONArray("components") : new JSONArray())
                .put("formatted_address", place.optString("formatted_address", place.optString("name", "")))
                .put("geometry", geometry)
                .put("place_id", placeId(place))
                .put("types", place.optJSONArray("types") != null ? place.getJSONArray("types") : new JSONArray());
    }

    private static JSONObject latLng(double lat, double lng) {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    private static String placeId(JSONObject place) {
        try {
            final byte[] hash = MessageDigest.getInstance("SHA-1").digest(
                    (place.optString("name", "") + "|" + place.optString("formatted_address", "")).getBytes(StandardCharsets.UTF_8));
            return "ChIJ" + HexFormat.of().formatHex(hash, 0, 12);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Haversine distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        final double d_lat = Math.toRadians(lat2 - lat1);
        final double d_lng = Math.toRadians(lng2 - lng1);
        final double a = Math.sin(d_lat / 2) * Math.sin(d_lat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(d_lng / 2) * Math.sin(d_lng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1d, Math.sqrt(a)));
    }

    /** Lower-case words without accents. */
    private static Set<String> words(String text) {
        final String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        final Set<String> response = new LinkedHashSet<>();
        for (final String word : plain.split("[^\\p{L}\\p{Nd}]+")) {
            if (!word.isEmpty()) {
                response.add(word);
            }
        }
        return response;
    }

    private static JSONObject status(String status, String message) {
        final JSONObject response = new JSONObject().put("results", new JSONArray()).put("status", status);
        if (null != message) {
            response.put("error_message", message);
        }
        return response;
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> response = new HashMap<>();
        if (null != raw && !raw.isEmpty()) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
                response.put(key, eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "");
            }
        }
        return response;
    }

    private static void write(HttpExchange exchange, int status, JSONObject body) throws IOException {
        final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
