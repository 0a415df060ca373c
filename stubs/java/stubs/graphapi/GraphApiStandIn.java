/*
 * Serves the Graph API's Messenger calls from a local HTTP server: main loads user profiles from a
 * JSON file and binds localhost with a four-thread pool, and every request goes through handle.
 * handle parses the query and body, drops a leading version segment, requires an access token,
 * then routes under a lock on the instance. All state lives in three in-memory maps keyed by page
 * token or user id, so it is lost when stop runs or the process ends. Unlike the real service, it
 * accepts any non-empty token without checking it, and it only records messages instead of
 * delivering them.
 */
package stubs.graphapi;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph API (graph.facebook.com), the calls the Messenger channel makes, as a small local
 * HTTP server; settings.json "hosts" sends graph.facebook.com here. It keeps what it is sent, in memory, per page
 * access token:
 * <ul>
 * <li>{@code POST /<version>/me/messages}: records the message, answers {"recipient_id","message_id"}
 * ({"recipient_id"} for a sender_action);</li>
 * <li>{@code GET|POST|DELETE /<version>/me/messenger_profile}: returns ({"data":[{...}]}), sets or removes
 * (body {"fields":[...]}) the profile fields, {"result":"success"};</li>
 * <li>{@code GET /<version>/<user id>?fields=a,b}: the profile held for that id (loaded from a JSON file
 * {"<id>":{"first_name":..},..}, default stubs/resources/graphapi/profiles.json, or set by
 * {@code POST /<version>/<user id>} with a JSON body), else the Graph API's error body;</li>
 * <li>{@code GET /<version>/me/messages}: (stand-in only, for checks by hand) the messages recorded for the token.</li>
 * </ul>
 * Without access_token every call answers the Graph API's OAuth error. Usage: {@code GraphApiStandIn [port] [profiles.json]}.
 */
public class GraphApiStandIn {

    private static final int DEF_PORT = 4010;
    private static final String DEF_PROFILES = "stubs/resources/graphapi/profiles.json";
    private static final Pattern VERSION = Pattern.compile("v\\d+(\\.\\d+)?");
    private static final Pattern USER_ID = Pattern.compile("[A-Za-z0-9_.-]+");

    private final Map<String, JSONObject> _profiles = new HashMap<>();
    private final Map<String, JSONObject> _messenger_profiles = new HashMap<>();
    private final Map<String, List<JSONObject>> _messages = new HashMap<>();

    private static HttpServer __server;

    // ------------------------------------------------------------------------
    // m a i n
    // ------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEF_PORT;
        final Path profiles = Paths.get(args.length > 1 ? args[1] : DEF_PROFILES);
        final GraphApiStandIn stand_in = new GraphApiStandIn();
        if (Files.isRegularFile(profiles)) {
            final JSONObject items = new JSONObject(Files.readString(profiles, StandardCharsets.UTF_8));
            for (final String id : items.keySet()) {
                stand_in._profiles.put(id, items.getJSONObject(id));
            }
            System.out.println("Graph API stand-in: " + items.length() + " profile(s) from " + profiles.toAbsolutePath());
        } else {
            System.out.println("Graph API stand-in: no profiles file at " + profiles.toAbsolutePath());
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", stand_in::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        __server = server;
        System.out.println("Graph API stand-in listening on http://localhost:" + port + "/");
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
            final String method = exchange.getRequestMethod().toUpperCase();
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final String body_text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            final JSONObject body = body_text.startsWith("{") ? new JSONObject(body_text) : new JSONObject();
            final List<String> path = new ArrayList<>();
            for (final String segment : exchange.getRequestURI().getPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
                }
            }
            if (!path.isEmpty() && VERSION.matcher(path.get(0)).matches()) {
                path.remove(0);
            }
            // The token is read only from the query string, then from the body; the Graph API also
            // accepts it in an Authorization header, but a request that carries it only there gets
            // the OAuth error here.
            final String token = query.getOrDefault("access_token", body.optString("access_token", ""));
            System.out.println(method + " " + exchange.getRequestURI().getPath() + " " + (body_text.isEmpty() ? "" : body_text));
            if (token.isEmpty()) {
                write(exchange, 400, error("An active access token must be used to query information about the current user.",
                        "OAuthException", 2500, 0));
                return;
            }
            synchronized (this) {
                this.route(exchange, method, path, query, body, token);
            }
        } catch (Throwable t) {
            write(exchange, 500, error("An unexpected error has occurred: " + t.getMessage(), "OAuthException", 2, 0));
        }
    }

    private void route(HttpExchange exchange, String method, List<String> path, Map<String, String> query,
                       JSONObject body, String token) throws IOException {
        if (path.size() == 2 && path.get(0).equals("me") && path.get(1).equals("messages")) {
            if (method.equals("POST")) {
                this.sendMessage(exchange, body, token);
            } else if (method.equals("GET")) {
                write(exchange, 200, new JSONObject().put("data", new JSONArray(_messages.getOrDefault(token, new ArrayList<>()))));
            } else {
                write(exchange, 400, unsupported(method, path));
            }
        } else if (path.size() == 2 && path.get(0).equals("me") && path.get(1).equals("messenger_profile")) {
            this.messengerProfile(exchange, method, query, body, token);
        } else if (path.size() == 1 && !path.get(0).equals("me") && USER_ID.matcher(path.get(0)).matches()) {
            this.userProfile(exchange, method, path.get(0), query, body);
        } else {
            write(exchange, 400, error("Unknown path components: /" + String.join("/", path), "OAuthException", 2500, 0));
        }
    }

    private void sendMessage(HttpExchange exchange, JSONObject body, String token) throws IOException {
        final JSONObject recipient = body.optJSONObject("recipient");
        final String recipient_id = null != recipient ? recipient.optString("id", "") : "";
        if (recipient_id.isEmpty()) {
            write(exchange, 400, error("(#100) The parameter recipient is required", "OAuthException", 100, 0));
            return;
        }
        final boolean has_message = body.has("message");
        final boolean has_action = body.has("sender_action");
        if (!has_message && !has_action) {
            write(exchange, 400, error("(#100) Must send either message or state", "OAuthException", 100, 0));
            return;
        }
        final JSONObject record = new JSONObject(body.toString());
        record.remove("access_token");
        record.put("timestamp", System.currentTimeMillis());
        final JSONObject response = new JSONObject().put("recipient_id", recipient_id);
        if (has_message) {
            final String message_id = "m_" + UUID.randomUUID().toString().replace("-", "");
            record.put("message_id", message_id);
            response.put("message_id", message_id);
        }
        _messages.computeIfAbsent(token, k -> new ArrayList<>()).add(record);
        write(exchange, 200, response);
    }

    private void messengerProfile(HttpExchange exchange, String method, Map<String, String> query, JSONObject body,
                                  String token) throws IOException {
        final JSONObject profile = _messenger_profiles.computeIfAbsent(token, k -> new JSONObject());
        switch (method) {
            case "GET": {
                final String fields = query.getOrDefault("fields", "");
                if (fields.isEmpty()) {
                    write(exchange, 400, error("(#100) The parameter fields is required", "OAuthException", 100, 0));
                    return;
                }
                final JSONObject item = new JSONObject();
                for (final String field : fields.split(",")) {
                    if (profile.has(field.trim())) {
                        item.put(field.trim(), profile.get(field.trim()));
                    }
                }
                final JSONArray data = new JSONArray();
                if (!item.isEmpty()) {
                    data.put(item);
                }
                write(exchange, 200, new JSONObject().put("data", data));
                return;
            }
            case "POST": {
                final JSONObject values = new JSONObject(body.toString());
                values.remove("access_token");
                if (values.isEmpty()) {
                    write(exchange, 400, error("(#100) Requires one of the params: get_started, persistent_menu, "
                            + "greeting, whitelisted_domains, ice_breakers", "OAuthException", 100, 0));
                    return;
                }
                for (final String key : values.keySet()) {
                    profile.put(key, values.get(key));
                }
                write(exchange, 200, new JSONObject().put("result", "success"));
                return;
            }
            case "DELETE": {
                final JSONArray fields = null != body.optJSONArray("fields") ? body.optJSONArray("fields")
                        : new JSONArray(query.getOrDefault("fields", "").isEmpty() ? new String[0] : query.get("fields").split(","));
                if (fields.isEmpty()) {
                    write(exchange, 400, error("(#100) The parameter fields is required", "OAuthException", 100, 0));
                    return;
                }
                for (int i = 0; i < fields.length(); i++) {
                    profile.remove(fields.optString(i, "").trim());
                }
                write(exchange, 200, new JSONObject().put("result", "success"));
                return;
            }
            default:
                write(exchange, 400, unsupported(method, List.of("me", "messenger_profile")));
        }
    }

    private void userProfile(HttpExchange exchange, String method, String id, Map<String, String> query, JSONObject body)
            throws IOException {
        // A POST to a user id writes into the held profile and only feeds later GETs; the Graph
        // API gives apps no such way to set a user's profile.
        if (method.equals("POST")) {
            final JSONObject values = new JSONObject(body.toString());
            values.remove("access_token");
            final JSONObject profile = _profiles.computeIfAbsent(id, k -> new JSONObject());
            for (final String key : values.keySet()) {
                profile.put(key, values.get(key));
            }
            write(exchange, 200, new JSONObject().put("success", true));
            return;
        }
        final JSONObject profile = _profiles.get(id);
        if (!method.equals("GET") || null == profile) {
            write(exchange, 400, unsupported(method, List.of(id)));
            return;
        }
        final JSONObject response = new JSONObject();
        final String fields = query.getOrDefault("fields", "");
        if (fields.isEmpty()) {
            response.put("name", (profile.optString("first_name", "") + " " + profile.optString("last_name", "")).trim());
        } else {
            for (final String field : fields.split(",")) {
                if (profile.has(field.trim())) {
                    response.put(field.trim(), profile.get(field.trim()));
                }
            }
        }
        response.put("id", id);
        write(exchange, 200, response);
    }

    private static JSONObject unsupported(String method, List<String> path) {
        final String object_id = path.isEmpty() ? "" : path.get(path.size() - 1);
        return error("Unsupported " + method.toLowerCase() + " request. Object with ID '" + object_id
                        + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation. "
                        + "Please read the Graph API documentation at https://developers.facebook.com/docs/graph-api",
                "GraphMethodException", 100, 33);
    }

    private static JSONObject error(String message, String type, int code, int subcode) {
        final JSONObject error = new JSONObject()
                .put("message", message)
                .put("type", type)
                .put("code", code)
                .put("fbtrace_id", UUID.randomUUID().toString().replace("-", "").substring(0, 11));
        if (subcode > 0) {
            error.put("error_subcode", subcode);
        }
        return new JSONObject().put("error", error);
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> response = new LinkedHashMap<>();
        if (null != raw && !raw.isEmpty()) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8);
                final String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "";
                response.put(key, value);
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
