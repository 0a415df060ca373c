/*
 * Runs one scripted bot through the HTTP hook for two users and checks that status values build up
 * per user across requests, and that $statement.evalRnd rotates or alternates per user. The script
 * branches on the text. 'tip' and 'coin' go to evalRnd in mode 0 or mode 1, over block names whose
 * files each hold one text. Any other text is appended to the 'seen' status and replaces 'last',
 * and the reply echoes both, plus whether getItems holds a '_status' key. say builds each request
 * and pulls the text out of the answer.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore;

import com.sytevik.server.ServerFixture;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * A bot keeps a status item in the user's localstore across requests, and answers with alternatives picked in turn
 * or at random (never the same twice in a row) through $statement.evalRnd, which remembers the last pick per user.
 */
class BotUserLocalstoreTest {

    @Test
    void statusItemAndRandomizedAlternativesAreKeptPerUser() throws Exception {
        ServerFixture.start();
        ServerFixture.installBot(new JSONObject().put("_key", "ls_items").put("path", "ls_items").put("name", "Tips")
                        .put("account_id", ServerFixture.register("ls-items@example.com").getString("_key")),
                Map.of("config/config.json", "{}", "blocks/tip1.json", "[{\"text\":\"T1\"}]",
                        "blocks/tip2.json", "[{\"text\":\"T2\"}]", "blocks/tip3.json", "[{\"text\":\"T3\"}]",
                        "index.js", "var bot = {onText: function (r) { var t = r.text();"
                                + " if (t === 'tip') { return $statement.evalRnd([['tip1', 'tip2', 'tip3']], 0); }"
                                + " if (t === 'coin') { return $statement.evalRnd([['tip1', 'tip2']], 1); }"
                                + " var s = $localstore.getStatus(); s.append('seen', t, ','); s.add('last', {word: t});"
                                + " return {text: $localstore.getStatus().get('seen') + ' ' + $localstore.getStatus().get('last')"
                                + " + ' ' + $localstore.getItems().containsKey('_status')}; }}; bot;"));
        // u1's first message: 'seen' holds only "a", 'last' comes back serialized as JSON, and
        // getItems shows no '_status' key.
        assertEquals("a {\"word\":\"a\"} false", say("u1", "a"));
        // append joins with the ',' separator given in the script, so 'seen' builds up to "a,b".
        // add replaces 'last' instead of adding to it.
        assertEquals("a,b {\"word\":\"b\"} false", say("u1", "b"));
        // u2 starts from an empty status, so the values are kept per sender_id.
        assertEquals("z {\"word\":\"z\"} false", say("u2", "z"));
        // in turn, starting again after the last
        assertEquals("T1 T2 T3 T1", say("u1", "tip") + " " + say("u1", "tip") + " " + say("u1", "tip") + " " + say("u1", "tip"));
        // u1 has already gone round the cycle, yet u2's first tip is still T1, so the rotation
        // position is kept per user.
        assertEquals("T1", say("u2", "tip"));
        // at random but never twice in a row: with two alternatives they alternate
        String last = say("u1", "coin");
        // Each of four more coin answers must differ from the one before. With two alternatives
        // and no repeat allowed, every answer is the other one.
        for (int i = 0; i < 4; i++) {
            final String next = say("u1", "coin");
            assertNotEquals(last, next);
            last = next;
        }
    }

    private static String say(final String user, final String text) throws Exception {
        // The sender_id is the bot id, a dot, then the user. The request JSON goes as a string in
        // the "request" form field, next to the app token.
        final String request = new JSONObject().put("bot_id", "ls_items").put("type", "text")
                .put("sender_id", "ls_items." + user).put("text", text).toString();
        final String body = ServerFixture.post("/hook/api/", Map.of("app_token", ServerFixture.TOKEN, "request", request)).body();
        // The hook may answer with one object or with an array of answers; only the first answer's
        // text is kept.
        return (body.startsWith("[") ? new JSONArray(body).getJSONObject(0) : new JSONObject(body)).getString("text");
    }
}
