/*
 * Simulates a human handover on Messenger from end to end. Page webhook events are posted to the
 * server's Facebook hook, and every reply is read back from GraphApiStandIn, which serves user
 * profiles from a JSON file. The order of steps matters: the operator logs in, the user asks, the
 * operator accepts through the request's button, messages are relayed both ways, and the user's
 * quick reply ends the switch. send wraps one event in a page envelope. await polls the held
 * replies until the n-th one per user arrives.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.switcher;

import com.sytevik.server.ServerFixture;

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
 * A Messenger user asks the bot for a human operator; the operator accepts through the request's button, then their
 * messages are relayed to each other until the user ends the conversation and the bot answers again.
 */
class BotSwitcherTest {

    /**
     * The nanoTime suffix gives the page id, bot id, token and user ids new values on each run.
     */
    private static final String PAGE = "4440" + System.nanoTime();
    private static final String TOKEN = "sw-token-" + PAGE;
    /**
     * Set in the test before the first await, because answers reads it.
     */
    private static String __messages;

    @Test
    void operatorAcceptsTheSwitchAndMessagesAreRelayedUntilItEnds() throws Exception {
        ServerFixture.start();
        // The Graph host comes from the configuration's hosts map, and its port, after the last
        // ':', is handed to GraphApiStandIn.main.
        final String graph = "http://" + Lyj.getConfiguration().getJSONObject("hosts").getString("graph.facebook.com");
        final String bot_id = "sw" + PAGE, user = "3330" + System.nanoTime(), operator = "3331" + System.nanoTime();
        // The profile file is keyed by user id; its first and last names and locale show up in the
        // title of the operator's request.
        final Path profiles = Files.writeString(Path.of(bot_id + "-profiles.json"), new JSONObject()
                .put(user, new JSONObject().put("first_name", "Ann").put("last_name", "Lee").put("locale", "en_US"))
                .put(operator, new JSONObject().put("first_name", "Otto").put("last_name", "Berg").put("locale", "en_US")).toString());
        GraphApiStandIn.main(new String[]{graph.substring(graph.lastIndexOf(':') + 1), profiles.toString()});
        try {
            // The bot gets a Messenger uid of PAGE and a token of TOKEN. Events for PAGE therefore
            // reach it, and its replies go to the Graph messages URL carrying TOKEN.
            ServerFixture.installBot(new JSONObject().put("_key", bot_id).put("path", bot_id).put("name", "Help")
                            .put("account_id", ServerFixture.register(bot_id + "@example.com").getString("_key"))
                            .put("uid", new JSONObject().put("channel_messenger", new JSONArray().put(PAGE)))
                            .put("tokens", new JSONObject().put("channel_messenger", new JSONArray().put(TOKEN))),
                    Map.of("config/config.json", "{}", "index.js",
                            "var bot = {onText: function (r) { if (r.text() === 'a human, please') { $switcher.init(r.text());"
                                    + " return {text: 'asked ' + $switcher.getInfo().operators_count + ' operators'}; }"
                                    + " return {text: 'bot: ' + r.text()}; }}; bot;"));
            __messages = graph + "/v2.6/me/messages?access_token=" + TOKEN;
            // The operator's command text logs them in for English. The reply counts the operators
            // who are logged in.
            send(operator, text("##operator on en"));
            assertEquals("Done operator login. Lang=en. Total operators: 1", await(operator, 1).getString("text"));
            send(user, text("a human, please"));
            // $switcher.init in the script puts out the request. getInfo then reports the single
            // operator.
            assertEquals("asked 1 operators", await(user, 1).getString("text"));
            // The operator's second message is a template; its first element is the user's
            // request.
            final JSONObject request = await(operator, 2).getJSONObject("attachment").getJSONObject("payload")
                    .getJSONArray("elements").getJSONObject(0);
            assertEquals("Ann Lee (channel_messenger, en): a human, please", request.getString("title") + ": " + request.getString("subtitle"));
            // Posting back the payload of the first button accepts the request.
            send(operator, postback(request.getJSONArray("buttons").getJSONObject(0).getString("payload")));
            // The user's second message is the join notice. Its quick replies carry the payload
            // that ends the conversation.
            final JSONObject accepted = await(user, 2);
            assertEquals("Otto Berg joined the conversation.", accepted.getString("text"));
            send(user, text("is anyone there?"));
            assertEquals("is anyone there?", await(operator, 3).getString("text"));
            send(operator, text("yes, how can I help?"));
            assertEquals("yes, how can I help?", await(user, 3).getString("text"));
            // the end button is a quick reply: its payload comes back with the message
            final JSONObject end = text("End conversation");
            end.getJSONObject("message").put("quick_reply", new JSONObject()
                    .put("payload", accepted.getJSONArray("quick_replies").getJSONObject(0).getString("payload")));
            send(user, end);
            // Pauses so the end is handled before 'thanks' is sent; otherwise 'thanks' could still
            // be relayed to the operator.
            Thread.sleep(1000);
            // the switch is over: the bot answers each of them again
            send(user, text("thanks"));
            assertEquals("bot: thanks", await(user, 4).getString("text"));
            send(operator, text("bye"));
            assertEquals("bot: bye", await(operator, 4).getString("text"));
        } finally {
            // Stopped in finally, so a failed assert does not leave the Graph server running.
            GraphApiStandIn.stop();
        }
    }

    private static JSONObject text(final String text) {
        // The mid is made unique with nanoTime, so no two events share a message id.
        return new JSONObject().put("message", new JSONObject().put("mid", "m_" + System.nanoTime()).put("text", text));
    }

    private static JSONObject postback(final String payload) {
        return new JSONObject().put("postback", new JSONObject().put("title", "Accept").put("payload", payload));
    }

    private static void send(final String user, final JSONObject event) throws Exception {
        // Adds sender, recipient and timestamp to the event passed in, changing that object.
        event.put("sender", new JSONObject().put("id", user)).put("recipient", new JSONObject().put("id", PAGE))
                .put("timestamp", System.currentTimeMillis());
        // The event goes in a page envelope: one entry with the PAGE id and a messaging array
        // holding only this event. The response is ignored; results are read from Graph.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ServerFixture.apiUrl("/hook/facebook/")))
                        .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("object", "page").put("entry",
                                new JSONArray().put(new JSONObject().put("id", PAGE).put("time", System.currentTimeMillis())
                                        .put("messaging", new JSONArray().put(event)))).toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The n-th message the Graph stand-in holds for the user, waiting for it up to 10 s.
     */
    private static JSONObject await(final String user, final int n) throws Exception {
        // Polls every 200 ms until 10 s have passed; the sleep runs only after a check that
        // failed.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            final JSONArray answers = answers(user);
            // n counts from 1. More than n held messages still returns the n-th.
            if (answers.length() >= n) {
                return answers.getJSONObject(n - 1);
            }
        }
        // Timing out reports every message held for the user, to help diagnosis.
        throw new AssertionError("no answer " + n + " for " + user + ": " + answers(user));
    }

    /**
     * The messages (not the sender actions) the Graph stand-in holds for the user.
     */
    private static JSONArray answers(final String user) throws Exception {
        return ServerFixture.messengerAnswers(__messages, user);
    }
}
