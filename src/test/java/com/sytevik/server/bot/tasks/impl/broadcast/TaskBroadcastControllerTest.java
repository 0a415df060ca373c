package com.sytevik.server.bot.tasks.impl.broadcast;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskBroadcast;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.taldaza.Lyj;
import stubs.graphapi.GraphApiStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A broadcast file dropped in bots/broadcast reaches, when the broadcast task runs, the Messenger users subscribed
 * to its tags (through the Graph API).
 */
class TaskBroadcastControllerTest {

    @Test
    void aDroppedBroadcastReachesTheSubscribedMessengerUser() throws Exception {
        ServerFixture.start();
        final String graph = "http://" + Lyj.getConfiguration().getJSONObject("hosts").getString("graph.facebook.com");
        GraphApiStandIn.main(new String[]{graph.substring(graph.lastIndexOf(':') + 1)});
        try {
            // Page and user ids are unique on each run, and the token is tied to the page.
            final String page = "6660" + System.nanoTime(), token = "bc-token-" + page, user = "8880" + System.nanoTime();
            final String bot_id = "bc" + page;
            // The bot's channel_messenger uid ties the page id to this bot, and its token is the
            // one its outgoing calls carry, which is why await's URL uses it.
            ServerFixture.installBot(new JSONObject().put("_key", bot_id).put("path", bot_id).put("name", "News")
                            .put("account_id", ServerFixture.register(bot_id + "@example.com").getString("_key"))
                            .put("uid", new JSONObject().put("channel_messenger", new JSONArray().put(page)))
                            .put("tokens", new JSONObject().put("channel_messenger", new JSONArray().put(token))),
                    Map.of("index.js", "var bot = {onText: function (r) { $subscription.setEnabled(true);"
                            + " $subscription.addTag('news'); return {text: 'subscribed'}; }}; bot;"));
            // the Messenger user subscribes
            final JSONObject event = new JSONObject().put("sender", new JSONObject().put("id", user))
                    .put("recipient", new JSONObject().put("id", page)).put("timestamp", System.currentTimeMillis())
                    .put("message", new JSONObject().put("mid", "m_1").put("text", "news please"));
            // The body has the page-event shape: object "page", one entry for the page, and the
            // event under messaging. The response isn't checked; the awaited reply shows the event
            // was handled.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ServerFixture.apiUrl("/hook/facebook/")))
                    .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("object", "page").put("entry",
                            new JSONArray().put(new JSONObject().put("id", page).put("time", System.currentTimeMillis())
                                    .put("messaging", new JSONArray().put(event)))).toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            final String messages = graph + "/v2.6/me/messages?access_token=" + token;
            assertEquals("subscribed", await(messages, "subscribed"));

            // a broadcast for the tag is dropped, then the broadcast task runs
            final Path file = Path.of(IBotConstants.BOT_PATH_BOTS_BROADCAST, bot_id + ".json");
            // the monitor moves the file to temp/ and deletes that copy once the broadcast is stored
            final Path temp = Path.of(IBotConstants.BOT_PATH_BOTS_BROADCAST, "temp", bot_id + ".json");
            // dropped whole (written beside, then moved in): a file seen still empty costs the monitor 5 s more
            final Path draft = Path.of(IBotConstants.BOT_PATH_BOTS, bot_id + ".json");
            // writeString returns the draft path, which is then moved into the broadcast folder in
            // one step.
            Files.move(Files.writeString(draft, new JSONObject().put("bot_id", bot_id).put("tags", new JSONArray().put("news"))
                    .put("message", new JSONArray().put(new JSONObject().put("text", "Breaking news"))).toString()), file);
            // Waits up to 20 s until neither the file nor its temp copy exists, that is until the
            // broadcast is stored; running out of time fails nothing here, but the later await
            // would.
            for (long end = System.currentTimeMillis() + 20000; (Files.exists(file) || Files.exists(temp))
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            // the task runs when opened, then every 3 minutes: reopening runs it now
            BotWorkspaceController.instance().broadcast().open();
            assertEquals("Breaking news", await(messages, "Breaking news"));
        } finally {
            GraphApiStandIn.stop();
        }
    }

    @Test
    void aBroadcastABotSchedulesWaitsInTheStoreForItsDate() throws Exception {
        ServerFixture.start();
        final String bot_id = "bcsched" + System.nanoTime();
        // The script schedules a broadcast for a date far ahead, so it stays in the store.
        ServerFixture.installBot(new JSONObject().put("_key", bot_id).put("path", bot_id)
                        .put("account_id", ServerFixture.register(bot_id + "@example.com").getString("_key")),
                Map.of("index.js", "var bot = {onText: function (r) {"
                        + " $broadcast.send([{text: 'later'}], ['news'], [], '', '2099-01-01'); return {text: 'sent'}; }}; bot;"));
        ServerFixture.post("/hook/api/", Map.of("app_token", ServerFixture.TOKEN, "request", new JSONObject()
                .put("bot_id", bot_id).put("type", "text").put("sender_id", bot_id + ".u1").put("text", "hi").toString()));
        final List<String> dates = new ArrayList<>();
        // Scans every stored broadcast and keeps the dates of this bot's only; exactly one entry
        // with the scheduled date is expected.
        ServiceTaskBroadcast.instance().forEach(item -> {
            if (bot_id.equals(item.botId())) {
                dates.add(item.schedDate());
            }
            return null;
        });
        assertEquals(List.of("2099-01-01"), dates);
    }

    /**
     * The text of the first message the Graph stand-in holds with that text (null after 10 s).
     */
    private static String await(final String url, final String text) throws Exception {
        // Polls every 200 ms with a fresh client until 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            final String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            for (Object item : new JSONObject(body).getJSONArray("data")) {
                final JSONObject message = ((JSONObject) item).optJSONObject("message");
                if (null != message && text.equals(message.optString("text"))) {
                    return text;
                }
            }
        }
        return null;
    }
}
