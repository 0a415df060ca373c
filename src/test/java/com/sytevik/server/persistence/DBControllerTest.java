/*
 * Runs the real Launcher twice as separate JVMs in one temporary working folder to check what
 * survives a restart. The first run registers an account and installs keptbot from a zip; once it
 * has ended, the db file must hold the account, and laterbot (a plain folder) and zipbot (a zip)
 * are placed while nothing runs. The second run must log the same account in, answer for all three
 * bots and remove the installed zip. All HTTP goes to one free port chosen at the start and
 * written to settings.json.
 */
package com.sytevik.server.persistence;

import com.sytevik.server.Launcher;
import com.sytevik.server.ServerFixture;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program stopped and started again in one working folder, as two processes (as a user runs it): what was
 * stored before the stop is read back from the db folder, and a bot folder placed in bots/files/install while it was
 * stopped is installed at the next start.
 */
class DBControllerTest {

    /**
     * API port of the child process, set once at the start of the test and read by post().
     */
    private static int __port;

    @Test
    void accountsAndBotsStoredBeforeAStopAreThereAfterTheNextStart(@TempDir final Path work) throws Exception {
        ServerFixture.mail();
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // child can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            __port = socket.getLocalPort();
        }
        // settings.json in the working folder: the API on the chosen port, the socket and web
        // servers disabled.
        Files.writeString(work.resolve("settings.json"), new JSONObject()
                .put("api", new JSONObject().put("port", __port).put("host", "http://localhost:" + __port))
                .put("socket", new JSONObject().put("enabled", false))
                .put("web", new JSONObject().put("enabled", false)).toString());

        String account;
        Process program = start(work);
        try {
            account = account("register").getString("_key");
            // keptbot is packed into the install folder of the running program; ask() retries
            // until it has been installed.
            ServerFixture.dropBot(work.resolve("bots/files/install").toFile(), model("keptbot", account),
                    Map.of("index.js", indexJs("keptbot")));
            assertEquals("keptbot: before", ask("keptbot", "before"));
        } finally {
            // destroy() then waitFor(), so the process has ended before its files are read and the
            // second run starts in the same folder.
            program.destroy();
            program.waitFor();
        }
        // The account key must be in the db file left by the first run, so it was written to disk
        // and not only held in memory.
        assertTrue(Files.readString(work.resolve("db/conv_global.json")).contains(account));

        // laterbot is placed as an unzipped folder with model.json and index.js, while zipbot
        // comes as a zip, so both install forms are checked at the start.
        final Path folder = Files.createDirectories(work.resolve("bots/files/install/laterbot"));
        Files.writeString(folder.resolve("model.json"), model("laterbot", account).toString());
        Files.writeString(folder.resolve("index.js"), indexJs("laterbot"));
        ServerFixture.dropBot(work.resolve("bots/files/install").toFile(), model("zipbot", account),
                Map.of("index.js", indexJs("zipbot")));
        program = start(work);
        try {
            // The same credentials must return the same key, so the account was read back from the
            // db folder.
            assertEquals(account, account("login").getString("_key"));
            // keptbot was installed only in the first run; its answer now shows the installed bot
            // survived the restart.
            assertEquals("keptbot: after", ask("keptbot", "after"));
            assertEquals("laterbot: after", ask("laterbot", "after"));
            // a zip found at the start is removed once installed, so it isn't installed again at each start
            assertEquals("zipbot: after", ask("zipbot", "after"));
            assertFalse(Files.exists(work.resolve("bots/files/install/zipbot.zip")));
        } finally {
            program.destroy();
            program.waitFor();
        }
    }

    /**
     * Starts the program (Launcher, as the jar does) in the working folder and waits until its API answers.
     */
    private static Process start(final Path work) throws Exception {
        // Same JVM and class path as the test, with the working folder as current directory;
        // output and errors are appended to program.log so a failed start can be read there.
        final Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName())
                .directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(work.resolve("program.log").toFile())).start();
        // Polls /api/ every 300 ms: any answer counts as started, an IOException as not yet
        // listening; gives up after 60 s or as soon as the process has died.
        final long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                post("/api/", Map.of());
                return program;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !program.isAlive()) {
                    program.destroy();
                    throw new IllegalStateException("program not started, see " + work.resolve("program.log"), e);
                }
                Thread.sleep(300);
            }
        }
    }

    private static JSONObject account(final String action) throws Exception {
        return new JSONObject(post("/api/account/" + action, Map.of("app_token", ServerFixture.TOKEN,
                "username", "keep@example.com", "password", "secret")));
    }

    private static JSONObject model(final String id, final String account_id) {
        return new JSONObject().put("_key", id).put("path", id).put("name", id).put("account_id", account_id);
    }

    private static String indexJs(final String id) {
        // The bot answers with its own id and the text, e.g. 'keptbot: after', so each reply shows
        // which bot answered which request.
        return "var bot = {onText: function (r) { return {text: '" + id + ": ' + r.text()}; }}; bot;";
    }

    /**
     * The bot's answer through /hook/api/, waiting until the installer has installed it.
     */
    private static String ask(final String bot_id, final String text) throws Exception {
        // sender_id includes the text, so each question comes from a chat of its own.
        final String request = new JSONObject().put("bot_id", bot_id).put("type", "text")
                .put("sender_id", bot_id + "-" + text).put("text", text).toString();
        final long end = System.currentTimeMillis() + 30000;
        while (true) {
            final String body = post("/hook/api/", Map.of("app_token", ServerFixture.TOKEN, "request", request));
            // Until the bot is installed the answer is not a JSON object with text; after 30 s
            // that body is returned as is, so the assertion shows it.
            if (body.startsWith("{") && new JSONObject(body).has("text")) {
                return new JSONObject(body).getString("text");
            }
            if (System.currentTimeMillis() > end) {
                return body;
            }
            Thread.sleep(300);
        }
    }

    private static String post(final String path, final Map<String, String> params) throws Exception {
        return ServerFixture.post(URI.create("http://localhost:" + __port + path), params).body();
    }
}
