/*
 * Checks end to end that reindexing crawls the site named in a bot's config, so that the bot then
 * answers matching questions with a page title instead of running its script. The test writes two
 * linked pages into the htdocs folder served by the program's web server. It installs a bot whose
 * script echoes the text and whose config lists the start page, then talks to the bot through
 * /hook/api/. Indexing ends some time after the reindex call returns, so the first answer after it
 * is polled.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.deploy.config.ConfigHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ApiBotKnowledgeTest {

    private static final String BOT = "knowledgebot";

    @Test
    void reindexLearnsTheBotsSiteAndTheBotAnswersFromIt() throws Exception {
        ServerFixture.start();
        // the site: two pages served by the program's own web server (htdocs/ in the working folder)
        final File dir = new File("htdocs/" + BOT);
        // mkdirs returns false when the folder is left over from an earlier run; the pages are
        // then simply overwritten, so the result is ignored.
        dir.mkdirs();
        // The config names only index.html, and this page links to glacier.html, so the glacier
        // answer can only come from a crawl that follows that link.
        Files.writeString(new File(dir, "index.html").toPath(), "<html><head><title>Volcano tours</title></head><body>"
                + "<p>Our volcano tours leave every morning: volcano hiking with guides.</p>"
                + "<a href=\"glacier.html\">more</a></body></html>");
        Files.writeString(new File(dir, "glacier.html").toPath(), "<html><head><title>Glacier excursions</title></head>"
                + "<body><p>Tickets for the glacier excursion: glacier walks all year.</p></body></html>");
        final String site = "http://localhost:" + ConfigHelper.instance().webPort() + "/" + BOT + "/index.html";
        final JSONObject account = ServerFixture.register("knowledge-owner@example.com");
        ServerFixture.installBot(new JSONObject().put("_key", BOT).put("path", BOT).put("name", "Knowledge")
                        .put("account_id", account.getString("_key")),
                Map.of("index.js", "var bot = {onText: function (r) { return {text: 'echo: ' + r.text()}; }}; bot;",
                        "config/config.json", new JSONObject().put("knowledge_base", new JSONObject().put("sites",
                                new JSONArray().put(new JSONObject().put("url", site).put("lang", "en")))).toString()));
        // Before any reindex the script's echo comes back, which shows the knowledge base does not
        // yet hold the site.
        assertEquals("echo: glacier", ask("glacier"));

        // The endpoint answers true as soon as it accepts the job, before the pages are indexed.
        assertEquals("true", reindex(BOT).body());
        String answer = ask("glacier");
        // Up to 100 tries 100 ms apart, about ten seconds in all, until the answer is no longer
        // the script's echo.
        for (int i = 0; i < 100 && answer.startsWith("echo"); i++) {
            Thread.sleep(100);
            answer = ask("glacier");
        }
        assertEquals("Glacier excursions", answer);
        assertEquals("Volcano tours", ask("volcano"));
        // A question that matches neither page falls through to the script.
        assertEquals("echo: nothing known", ask("nothing known"));
        // An unknown bot id is answered with status 500 rather than with a false body.
        assertEquals(500, reindex("nosuchbot").statusCode());
    }

    private static String ask(final String text) throws Exception {
        final String request = new JSONObject().put("bot_id", BOT).put("type", "text")
                .put("sender_id", "k1").put("text", text).toString();
        // optString yields an empty string when the reply has no text, so a missing answer fails
        // the equality checks instead of throwing.
        return new JSONObject(ServerFixture.post("/hook/api/",
                Map.of("app_token", ServerFixture.TOKEN, "request", request)).body()).optString("text");
    }

    private static java.net.http.HttpResponse<String> reindex(final String bot) throws Exception {
        return ServerFixture.post("/api/knowledge/reindex", Map.of("app_token", ServerFixture.TOKEN, "bot_id", bot));
    }
}
