/*
 * Exercises the bot_settings API, which pauses and resumes a bot for one chat or for all of its
 * chats, and watches the effect through answers sent to /hook/api/. A first message makes its chat
 * show up among the active chats. That id is then used for off, on and the queries. The order
 * matters: the chat must be served before get_actives lists it, and each pause is lifted before
 * the next step expects an echo.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.ServerFixture;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ApiBotSettingsTest {

    private static final String BOT = "pausebot";

    @Test
    void aPausedChatGetsNoAnswerUntilItIsResumed() throws Exception {
        ServerFixture.start();
        final JSONObject account = ServerFixture.register("pause-owner@example.com");
        ServerFixture.installBot(new JSONObject().put("_key", BOT).put("path", BOT).put("name", "Pause")
                        .put("account_id", account.getString("_key")),
                Map.of("index.js", "var bot = {onText: function (r) { return {text: 'echo: ' + r.text()}; }}; bot;"));
        assertEquals("echo: hi", ask("p1", "hi").optString("text"));
        // the chat the bot has just served is listed as active: that id is the one to pause
        JSONArray actives = new JSONArray(settings("get_actives", Map.of()));
        // get_actives can still be empty just after the hook has answered, so it is polled up to
        // 50 times, 100 ms apart.
        for (int i = 0; i < 50 && actives.isEmpty(); i++) {
            Thread.sleep(100);
            actives = new JSONArray(settings("get_actives", Map.of()));
        }
        // Only sender p1 has spoken to this bot so far, so the first active id is its chat.
        final String chat = actives.getString(0);

        settings("off", Map.of("chat_id", chat));
        // A paused chat's reply has no text field at all, while sender p2 on the same bot is still
        // answered.
        assertFalse(ask("p1", "hi").has("text"));
        assertEquals("echo: other", ask("p2", "other").optString("text"));
        // get_paused returns a JSON array holding exactly the paused id, and get_chats maps each
        // chat id to whether it is active.
        assertEquals("[\"" + chat + "\"]", settings("get_paused", Map.of()));
        assertEquals("false", settings("is_active", Map.of("chat_id", chat)));
        assertFalse(new JSONObject(settings("get_chats", Map.of())).getBoolean(chat));

        settings("on", Map.of("chat_id", chat));
        assertEquals("echo: back", ask("p1", "back").optString("text"));

        // without chat_id the pause is for every chat
        settings("off", Map.of());
        assertFalse(ask("p2", "hi").has("text"));
        // Called without chat_id, is_active reports the bot-wide state.
        assertEquals("false", settings("is_active", Map.of()));
        settings("on", Map.of());
        assertEquals("echo: again", ask("p2", "again").optString("text"));
    }

    private static JSONObject ask(final String sender, final String text) throws Exception {
        final String request = new JSONObject().put("bot_id", BOT).put("type", "text")
                .put("sender_id", sender).put("text", text).toString();
        return new JSONObject(ServerFixture.post("/hook/api/",
                Map.of("app_token", ServerFixture.TOKEN, "request", request)).body());
    }

    private static String settings(final String op, final Map<String, String> params) throws Exception {
        // The map is copied because Map.of is immutable; the token and bot id put after the copy
        // override any entries of the same name in params.
        final Map<String, String> all = new HashMap<>(params);
        all.put("app_token", ServerFixture.TOKEN);
        all.put("bot_id", BOT);
        return ServerFixture.post("/api/bot_settings/" + op, all).body();
    }
}
