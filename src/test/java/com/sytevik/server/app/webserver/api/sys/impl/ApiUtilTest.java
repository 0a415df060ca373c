/*
 * Covers the util endpoints: version, ping, md5, and the redirect that can also act on a bot
 * session. GET requests go straight to the server with a new HttpClient for each call, while md5
 * goes through ServerFixture.post with the app token. The second test first sends a message so the
 * user exists, then follows a tracked link whose action turns on that user's subscription. The
 * subscriber record is written later, so it is polled.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.persistence.storebot.model.ModelSubscriber;
import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storebot.service.ServiceSubscriber;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ApiUtilTest {

    @Test
    void answersVersionPingMd5AndRedirect() throws Exception {
        ServerFixture.start();
        assertEquals("1.3.1", new JSONObject(get("/api/version").body()).getString("app"));
        // /api/util/version answers exactly the same body as /api/version.
        assertEquals(get("/api/version").body(), get("/api/util/version").body());
        assertEquals("true", get("/api/util/ping").body());

        // The hex digest is returned quoted as a JSON string, not as plain text.
        assertEquals("\"900150983cd24fb0d6963f7d28e17f72\"",
                ServerFixture.post("/api/util/md5", Map.of("app_token", ServerFixture.TOKEN, "value", "abc")).body());
        // A wrong app token is refused with 401.
        assertEquals(401, ServerFixture.post("/api/util/md5", Map.of("app_token", "bad", "value", "abc")).statusCode());

        // an address without protocol is taken as http
        final HttpResponse<String> redirect = get("/api/util/redirect?url=example.com/page");
        // A new HttpClient follows no redirects by default, so the 302 itself and its location
        // header are seen.
        assertEquals(302, redirect.statusCode());
        assertEquals("http://example.com/page", redirect.headers().firstValue("location").orElse(""));
    }

    @Test
    void aTrackedLinkWithASubscriptionActionSubscribesTheUserOfThatSession() throws Exception {
        ServerFixture.start();
        final String bot_id = "trackbot" + System.nanoTime();
        ServerFixture.installBot(new JSONObject().put("_key", bot_id).put("path", bot_id).put("name", "Track")
                        .put("account_id", ServerFixture.register(bot_id + "@example.com").getString("_key")),
                Map.of("index.js", "var bot = {onText: function (r) { return {text: 'ok'}; }}; bot;"));
        // The reply is ignored; the message only creates user track-u1 for this bot.
        ServerFixture.post("/hook/api/", Map.of("app_token", ServerFixture.TOKEN, "request", new JSONObject()
                .put("bot_id", bot_id).put("type", "text").put("sender_id", "track-u1").put("text", "hi").toString()));

        // session_id is the sender id used above; action=subscription with mode=on subscribes that
        // user and still redirects.
        assertEquals(302, get("/api/util/redirect?url=example.com&bot_id=" + bot_id
                + "&session_id=track-u1&action=subscription&mode=on").statusCode());
        // The subscriber id combines the bot id with the user key built from the API channel and
        // the sender id.
        final String id = ModelSubscriber.buildId(bot_id, ModelUser.buildKey(IBotConstants.CHANNEL_API, "track-u1"));
        final long end = System.currentTimeMillis() + 5000;
        ModelSubscriber subscriber = null;
        // Polls every 100 ms for up to five seconds until the record exists and is enabled; if it
        // is still null or disabled at the deadline, the final assertion fails.
        while ((null == subscriber || !subscriber.enabled()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            subscriber = ServiceSubscriber.instance(bot_id).getById(id);
        }
        assertTrue(null != subscriber && subscriber.enabled());
    }

    private static HttpResponse<String> get(final String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ServerFixture.apiUrl(path))).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
