/*
 * Checks the running server's Facebook webhook from outside. The first test covers the
 * subscription handshake. The second starts GraphApiStandIn on the port of the configured
 * graph.facebook.com host, installs a Messenger bot, posts a page event and reads back what the
 * server sent to that host. It then sends an admin command and reads the greeting set on the page
 * profile. Ids built from System.nanoTime keep each run's page, user and account apart from data
 * kept by earlier runs.
 */
package com.sytevik.server.app.webserver.api.hooks.impl;

import com.sytevik.server.ServerFixture;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.taldaza.Lyj;
import stubs.graphapi.GraphApiStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HookFacebookTest {

    @Test
    void verifyHandshakeEchoesTheChallengeOnlyForTheVerifyToken() throws Exception {
        ServerFixture.start();
        final String hook = "/hook/facebook/?hub.mode=subscribe&hub.challenge=1158201444&hub.verify_token=";
        // Only the configured verify token gets the challenge echoed back as the body; any other
        // token answers 403.
        assertEquals("1158201444", get(ServerFixture.apiUrl(hook + enc("<MESSENGER_VERIFY_TOKEN>"))).body());
        assertEquals(403, get(ServerFixture.apiUrl(hook + "wrong")).statusCode());
    }

    @Test
    void pageMessageIsAnsweredThroughTheGraphApi() throws Exception {
        ServerFixture.start();
        final String graph = "http://" + Lyj.getConfiguration().getJSONObject("hosts").getString("graph.facebook.com");
        // The port is the text after the last colon of the configured host, so "localhost:8099"
        // gives "8099".
        GraphApiStandIn.main(new String[]{graph.substring(graph.lastIndexOf(':') + 1)});
        try {
            final String page = "5550" + System.nanoTime(), token = "page-token-" + page, user = "7770" + System.nanoTime();
            // Stores a profile for the user first, so the bot's $profile lookup during the reply
            // gives first name Anna.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(graph + "/v2.6/" + user + "?access_token=t"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"first_name\":\"Anna\",\"locale\":\"it_IT\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            final JSONObject account = ServerFixture.register("fb" + page + "@example.com");
            // uid.channel_messenger ties the bot to the page, and the replies are polled below
            // under the page token from tokens.channel_messenger.
            ServerFixture.installBot(new JSONObject().put("_key", "fb" + page).put("path", "fb" + page)
                            .put("name", "Fb").put("account_id", account.getString("_key"))
                            .put("uid", new JSONObject().put("channel_messenger", new JSONArray().put(page)))
                            .put("tokens", new JSONObject().put("channel_messenger", new JSONArray().put(token))),
                    Map.of("config/config.json", "{\"welcome\": {\"default\": \"Welcome!\"}}",
                            "index.js", "var bot = {onText: function (r) {"
                            + " return {text: 'hi ' + $profile.getFirsName() + ': ' + r.text()}; }}; bot;"));

            final JSONObject event = new JSONObject().put("sender", new JSONObject().put("id", user))
                    .put("recipient", new JSONObject().put("id", page)).put("timestamp", System.currentTimeMillis())
                    .put("message", new JSONObject().put("mid", "m_1").put("text", "hello page"));
            final JSONObject body = new JSONObject().put("object", "page").put("entry", new JSONArray().put(
                    new JSONObject().put("id", page).put("time", System.currentTimeMillis())
                            .put("messaging", new JSONArray().put(event))));
            // Only acceptance is checked here; the reply reaches the Graph host later, hence the
            // polling below.
            assertEquals(200, postEvent(body).statusCode());

            final JSONObject reply = await(graph + "/v2.6/me/messages?access_token=" + enc(token), "message");
            assertEquals(user, reply.getJSONObject("recipient").getString("id"));
            assertEquals("hi Anna: hello page", reply.getJSONObject("message").getString("text"));

            // an admin command sets the page's greeting through messenger_profile
            event.getJSONObject("message").put("text", "/cmd -a <AUTH_TOKEN> -g on");
            // Reuses the same event and body with new text, so the command comes from the same
            // user to the same page; the greeting poll below is the check.
            postEvent(body);
            final JSONObject greeting = await(graph + "/v2.6/me/messenger_profile?fields=greeting&access_token="
                    + enc(token), "greeting").getJSONArray("greeting").getJSONObject(0);
            // Locale "default" and the text come from the welcome.default entry of the bot's
            // config.json.
            assertEquals("default Welcome!", greeting.getString("locale") + " " + greeting.getString("text"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave GraphApiStandIn running.
            GraphApiStandIn.stop();
        }
    }

    private static HttpResponse<String> postEvent(final JSONObject body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ServerFixture.apiUrl("/hook/facebook/")))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Polls a list the Graph stand-in keeps ({"data":[..]}) until an item holding key shows up; null after 15 s.
     */
    private static JSONObject await(final String url, final String key) throws Exception {
        // Sleeps 200 ms after each pass that finds nothing; items are checked in list order and
        // the first one holding key is returned.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Object item : new JSONObject(get(url).body()).getJSONArray("data")) {
                if (((JSONObject) item).has(key)) {
                    return (JSONObject) item;
                }
            }
        }
        return null;
    }

    private static HttpResponse<String> get(final String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
