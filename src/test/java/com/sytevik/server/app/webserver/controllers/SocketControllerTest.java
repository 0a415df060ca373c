/*
 * Opens a WebSocket to the socket port, sends one text frame naming a web channel uid, and checks
 * the two frames the server pushes back. The bot is installed with websocket-uid under
 * channel_web, which is how the frame's uid reaches it. Frames arrive on the listener's thread and
 * are handed to the test thread through a blocking queue.
 */
package com.sytevik.server.app.webserver.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.deploy.config.ConfigHelper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The web chat: a web-socket client sends a JSON frame to the socket server and gets the bot's answer back on
 * its own session.
 */
class SocketControllerTest {

    @Test
    void aWebClientChatsWithTheBotOfItsChannelUid() throws Exception {
        ServerFixture.start();
        final JSONObject account = ServerFixture.register("websocket-owner@example.com");
        ServerFixture.installBot(new JSONObject()
                        .put("_key", "websocketbot").put("path", "websocketbot").put("name", "Web")
                        .put("account_id", account.getString("_key"))
                        .put("uid", new JSONObject().put("channel_web", new JSONArray().put("websocket-uid"))),
                Map.of("index.js", "var bot = {onText: function (r) { return {text: 'echo: ' + r.text() + ' from ' + r.senderId()}; }}; bot;"));

        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // buildAsync is awaited for at most ten seconds, so a socket server that does not answer
        // fails the test instead of hanging it.
        final WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + ConfigHelper.instance().socketPort() + "/"),
                        new WebSocket.Listener() {
                            @Override
                            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                                frames.add(data.toString());
                                // Each onText must ask for the next frame; without request(1) the
                                // listener would get nothing after the first frame. Returning null
                                // lets the data be released at once.
                                ws.request(1);
                                return null;
                            }
                        }).get(10, TimeUnit.SECONDS);
        try {
            // The frame's sender becomes the bot's senderId, as the echo below shows.
            socket.sendText(new JSONObject().put("uid", "websocket-uid").put("lang", "en").put("type", "text")
                    .put("sender", "visitor1").put("message", "hello").toString(), true).get(10, TimeUnit.SECONDS);
            // A type_on frame comes before the answer; poll waits at most ten seconds for each
            // frame.
            assertEquals("type_on", new JSONObject(frames.poll(10, TimeUnit.SECONDS)).getString("type"));
            final JSONObject answer = new JSONObject(frames.poll(10, TimeUnit.SECONDS));
            assertEquals("text", answer.getString("type"));
            assertEquals("echo: hello from visitor1", answer.getString("text"));
        } finally {
            // Closing in finally ends the session even when an assertion above fails.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        }
    }
}
