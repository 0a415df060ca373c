package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.taldaza.Lyj;
import stubs.graphapi.GraphApiStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Messenger users subscribe and unsubscribe to a channel of the bot through the buttons of the "_subscriptions"
 * block; a broadcast for the channel's tag then reaches only the one still subscribed.
 */
class BotSubscriptionsTest {

    /**
     * Page id and token are new on every run, so the messages held for these users belong only to
     * this run.
     */
    private static final String PAGE = "5550" + System.nanoTime();
    private static final String TOKEN = "sub-token-" + PAGE;

    @Test
    void subscriptionButtonsDecideWhoGetsTheBroadcast() throws Exception {
        ServerFixture.start();
        final String graph = "http://" + Lyj.getConfiguration().getJSONObject("hosts").getString("graph.facebook.com");
        // The port is the part after the last colon of the configured host.
        GraphApiStandIn.main(new String[]{graph.substring(graph.lastIndexOf(':') + 1)});
        try {
            final String bot_id = "sub" + PAGE, ann = "7770" + System.nanoTime(), bob = "7771" + System.nanoTime();
            // The page id and token under channel_messenger tie the incoming events to this bot,
            // and its config lists one subscription channel with the tag sport.
            ServerFixture.installBot(new JSONObject().put("_key", bot_id).put("path", bot_id).put("name", "Channels")
                            .put("account_id", ServerFixture.register(bot_id + "@example.com").getString("_key"))
                            .put("uid", new JSONObject().put("channel_messenger", new JSONArray().put(PAGE)))
                            .put("tokens", new JSONObject().put("channel_messenger", new JSONArray().put(TOKEN))),
                    Map.of("index.js", "var bot = {}; bot;", "config/config.json", new JSONObject().put("subscriptions",
                            new JSONObject().put("channels", new JSONArray().put(new JSONObject().put("tag", "sport")
                                    .put("name", "Sport").put("description", "Match results")))).toString()));
            final String messages = graph + "/v2.6/me/messages?access_token=" + TOKEN;
            // the block offers only the button that changes the user's state; its payload is sent back as it came
            assertEquals("Subscribe", click(messages, ann, "_subscriptions", 1));
            assertEquals("Unsubscribe", click(messages, ann, button(messages, ann, 1).getString("payload"), 2));
            assertEquals("Subscribe", click(messages, bob, "_subscriptions", 1));
            assertEquals("Unsubscribe", click(messages, bob, button(messages, bob, 1).getString("payload"), 2));
            // Bob presses Unsubscribe, so his third answer offers Subscribe again and he is out of
            // the channel.
            assertEquals("Subscribe", click(messages, bob, button(messages, bob, 2).getString("payload"), 3));

            // a broadcast for the tag reaches Ann only (the task runs when opened, then every 3 minutes)
            final Path file = Path.of(IBotConstants.BOT_PATH_BOTS_BROADCAST, bot_id + ".json");
            // the monitor moves the file to temp/ and deletes that copy once the broadcast is stored
            final Path temp = Path.of(IBotConstants.BOT_PATH_BOTS_BROADCAST, "temp", bot_id + ".json");
            // dropped whole (written beside, then moved in): a file seen still empty costs the monitor 5 s more
            final Path draft = Path.of(IBotConstants.BOT_PATH_BOTS, bot_id + ".json");
            // Writing in BOT_PATH_BOTS and then moving the file into the broadcast folder makes it
            // appear complete.
            Files.move(Files.writeString(draft, new JSONObject().put("bot_id", bot_id).put("tags", new JSONArray().put("sport"))
                    .put("message", new JSONArray().put(new JSONObject().put("text", "We won"))).toString()), file);
            // Waits up to 20 s until neither the dropped file nor its temp copy remains, which
            // means the broadcast has been stored.
            for (long end = System.currentTimeMillis() + 20000; (Files.exists(file) || Files.exists(temp))
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            // Opening the task runs it at once instead of waiting for its next period.
            BotWorkspaceController.instance().broadcast().open();
            // Ann's third message, after her two clicks, is the broadcast.
            assertEquals("We won", await(messages, ann, 3).optString("text"));
            Thread.sleep(1000);
            // Bob's three answers came from his clicks; a fourth would be the broadcast.
            assertEquals(3, answers(messages, bob).length());
        } finally {
            GraphApiStandIn.stop();
        }
    }

    /**
     * Sends the payload as a Messenger postback and returns the title of the first button of the n-th answer.
     */
    private static String click(final String messages, final String user, final String payload, final int n) throws Exception {
        // A Messenger postback event; its title is never read back.
        final JSONObject event = new JSONObject().put("sender", new JSONObject().put("id", user))
                .put("recipient", new JSONObject().put("id", PAGE)).put("timestamp", System.currentTimeMillis())
                .put("postback", new JSONObject().put("title", "x").put("payload", payload));
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ServerFixture.apiUrl("/hook/facebook/")))
                        .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("object", "page").put("entry",
                                new JSONArray().put(new JSONObject().put("id", PAGE).put("time", System.currentTimeMillis())
                                        .put("messaging", new JSONArray().put(event)))).toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        await(messages, user, n);
        return button(messages, user, n).getString("title");
    }

    private static JSONObject button(final String messages, final String user, final int n) throws Exception {
        // In a generic template the button sits under attachment.payload.elements[0].buttons[0]; n
        // counts from 1.
        return answers(messages, user).getJSONObject(n - 1).getJSONObject("attachment").getJSONObject("payload")
                .getJSONArray("elements").getJSONObject(0).getJSONArray("buttons").getJSONObject(0);
    }

    /**
     * The n-th message the Graph stand-in holds for the user, waiting for it up to 10 s.
     */
    private static JSONObject await(final String messages, final String user, final int n) throws Exception {
        // Polls every 200 ms until the user has at least n messages.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            final JSONArray answers = answers(messages, user);
            if (answers.length() >= n) {
                return answers.getJSONObject(n - 1);
            }
        }
        // The failure message lists what is held for the user.
        throw new AssertionError("no answer " + n + " for " + user + ": " + answers(messages, user));
    }

    /**
     * The messages (not the sender actions) the Graph stand-in holds for the user.
     */
    private static JSONArray answers(final String messages, final String user) throws Exception {
        return ServerFixture.messengerAnswers(messages, user);
    }
}
