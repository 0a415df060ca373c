/*
 * Drives the whole path through the running server. It registers an account and checks that
 * registering the same e-mail again is refused with 400. It then installs a bot owned by that
 * account from a zipped folder and sends a text request through the API hook, expecting the bot's
 * script to echo the text back.
 */
package com.sytevik.server.app;

import com.sytevik.server.ServerFixture;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ApplicationServerTest {

    @Test
    void registeredAccountInstallsABotThatAnswersThroughTheApiHook() throws Exception {
        ServerFixture.start();
        final JSONObject account = ServerFixture.register("owner@example.com");
        assertEquals("owner@example.com", account.getString("email"));
        // The same username a second time is refused whatever the password.
        assertEquals(400, ServerFixture.post("/api/account/register",
                Map.of("app_token", ServerFixture.TOKEN, "username", "owner@example.com", "password", "x")).statusCode());

        ServerFixture.installBot(new JSONObject()
                        .put("_key", "echobot").put("path", "echobot").put("name", "Echo")
                        .put("account_id", account.getString("_key")),
                Map.of("index.js", "var bot = {onText: function (r) { return {text: 'echo: ' + r.text()}; }}; bot;"));

        final String request = new JSONObject().put("bot_id", "echobot").put("type", "text")
                .put("sender_id", "echo-user1").put("text", "hello there").toString();
        final JSONObject answer = new JSONObject(ServerFixture.post("/hook/api/",
                Map.of("app_token", ServerFixture.TOKEN, "request", request)).body());
        assertEquals("echo: hello there", answer.getString("text"));
    }
}
