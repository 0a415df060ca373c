/*
 * Checks that /api/bot_user/get returns the stored profile of a user after that user has sent one
 * message to a bot. The bot id ends with System.nanoTime(), so each run gets a fresh bot and
 * account. The message through /hook/api/ creates the user, and the key that is looked up is built
 * from the API channel and the sender id.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ApiBotUserTest {

    @Test
    void givesTheProfileOfAUserWhoTalkedToTheBot() throws Exception {
        ServerFixture.start();
        final String bot_id = "userbot" + System.nanoTime();
        final JSONObject account = ServerFixture.register(bot_id + "@example.com");
        ServerFixture.installBot(new JSONObject().put("_key", bot_id).put("path", bot_id).put("name", "Users")
                        .put("account_id", account.getString("_key")),
                Map.of("index.js", "var bot = {onText: function (r) { return {text: 'ok'}; }}; bot;"));
        // The reply is ignored; the call only makes the bot meet profile-u1.
        ServerFixture.post("/hook/api/", Map.of("app_token", ServerFixture.TOKEN, "request", new JSONObject()
                .put("bot_id", bot_id).put("type", "text").put("sender_id", "profile-u1").put("text", "hi").toString()));

        final JSONObject user = new JSONObject(ServerFixture.post("/api/bot_user/get", Map.of(
                "app_token", ServerFixture.TOKEN, "bot_id", bot_id,
                "user_id", ModelUser.buildKey(IBotConstants.CHANNEL_API, "profile-u1"))).body());
        // The profile keeps the raw sender id as channel_id and the bot id as channel_bot_id.
        assertEquals("profile-u1", user.getString("channel_id"));
        assertEquals(bot_id, user.getString("channel_bot_id"));
    }
}
