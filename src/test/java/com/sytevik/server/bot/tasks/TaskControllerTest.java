/*
 * Drives the task scheduler end to end against a server started by ServerFixture. Each test
 * installs a bot, switches its scheduling on with an admin command sent as chat through
 * /hook/api/, reopens TaskController to force a run at once, and polls until the effect shows. The
 * program test reads the effect back through the bot's own onText, which reports what onTask last
 * stored in its ticks collection. The indexer test reads the knowledge base and the feed queue
 * directly. Both tests switch the scheduling off in finally.
 */
package com.sytevik.server.bot.tasks;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.deploy.config.ConfigHelper;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskFeed;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskSchedIndexer;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskSchedProgram;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;
import com.sytevik.server.persistence.storebot.service.ServiceAiKnowledgeBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the scheduled tasks run: a bot scheduled for program tasks gets its onTask event, a bot scheduled for indexing
 * gets its sites indexed into its knowledge base and the new pages queued as feeds.
 */
class TaskControllerTest {

    @Test
    void aScheduledProgramTaskCallsTheBotsOnTask() throws Exception {
        ServerFixture.start();
        final String account_id = ServerFixture.register("tasks-owner@example.com").getString("_key");
        // onTask stores the task_mode of the task it is given under key 'last', and onText answers
        // 'ticked <mode>' from that record, or 'none' while there is none, so a chat reply shows
        // whether a task ran and with which mode.
        ServerFixture.installBot(new JSONObject().put("_key", "taskbot").put("path", "taskbot").put("name", "Tasks")
                        .put("account_id", account_id),
                Map.of("index.js", "var bot = {"
                        + " onTask: function (t) { $db.connect('ticks').upsert({_key: 'last', mode: t.getInt('task_mode')}); },"
                        + " onText: function (r) { var d = $db.connect('ticks').findOne('last');"
                        + "   return {text: d ? 'ticked ' + JSON.parse(d).mode : 'none'}; }}; bot;"));
        // Baseline: nothing is stored yet for this bot, so a later 'ticked 3' can only come from
        // the scheduled run.
        assertEquals("none", ask("taskbot"));

        // an admin schedules the bot's program tasks every 3 minutes with the admin command, typed as chat
        ask("taskbot", "/cmd -a <AUTH_TOKEN> -x adminbot,program_on_instant");
        try {
            // the tasks run when opened, then once per period: reopening runs them now
            TaskController.instance().open();
            // One deadline serves both waits below, so together they take at most 10 s; the reply
            // is polled every 200 ms until it reads 'ticked 3'.
            final long end = System.currentTimeMillis() + 10000;
            while (!"ticked 3".equals(ask("taskbot")) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            // Asked again rather than trusting the loop, so a timeout fails here with the actual
            // reply in the message.
            assertEquals("ticked 3", ask("taskbot"));
            // Waiting for busy() to drop checks that the schedule entry is released once the run
            // is over, within the same deadline.
            while (ServiceTaskSchedProgram.instance().getByBotId("taskbot").busy() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertFalse(ServiceTaskSchedProgram.instance().getByBotId("taskbot").busy(), "released after the run");
        } finally {
            // In finally, so a failed assertion doesn't leave the 3-minute schedule in place for
            // other tests.
            ask("taskbot", "/cmd -a <AUTH_TOKEN> -x adminbot,program_off");
        }
        // program_off deletes the schedule entry rather than flagging it, so the lookup by bot id
        // gives null.
        assertNull(ServiceTaskSchedProgram.instance().getByBotId("taskbot"));
    }

    @Test
    void anAdminSchedulesTheIndexerThatIndexesTheBotsSiteAndQueuesItAsFeed() throws Exception {
        ServerFixture.start();
        // The site is served from htdocs on the server's web port, so the indexer fetches it over
        // HTTP like any other site.
        final Path site = Path.of("htdocs", "idxsite");
        Files.createDirectories(site);
        // The %s slot is empty at first and later gets a link, so the second indexing can reach
        // more.html only through index.html.
        final String index = "<html><head><title>Garden news</title></head><body><p>Roses bloom early.</p>%s</body></html>";
        Files.writeString(site.resolve("index.html"), String.format(index, ""));
        // The same url is listed in the bot's config and passed to the reindex command below.
        final String url = "http://localhost:" + ConfigHelper.instance().webPort() + "/idxsite/index.html";
        // The bot's config lists the site with language 'en', which the knowledge base is queried
        // with below, and channel tag 'garden', which is expected on the queued feeds.
        ServerFixture.installBot(new JSONObject().put("_key", "idxbot").put("path", "idxbot").put("name", "Idx")
                        .put("account_id", ServerFixture.register("idx-owner@example.com").getString("_key")),
                Map.of("index.js", "var bot = {onText: function (r) { return {text: 'ok'}; }}; bot;",
                        "config/config.json", new JSONObject().put("knowledge_base", new JSONObject().put("sites",
                                new JSONArray().put(new JSONObject().put("url", url).put("lang", "en")
                                        .put("channel_tags", new JSONArray().put("garden"))))).toString()));
        try {
            // the admin command indexes the site now and schedules it every 3 minutes
            assertEquals("Started indexing: " + url, ask("idxbot", "/cmd -a <AUTH_TOKEN> -x adminbot,reindex_on_instant," + url));
            // One 10 s deadline is shared by the indexing wait and the feed wait below.
            final long end = System.currentTimeMillis() + 10000;
            // Indexing goes on after the command has answered, so the test waits for entries with
            // source 'site' to appear.
            while (ServiceAiKnowledgeBase.instance("idxbot").getBySource("en", "site").isEmpty()
                    && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            // If the deadline passed with nothing indexed, next() throws NoSuchElementException
            // and the test fails here.
            final ModelAiKnowledgeBase page = ServiceAiKnowledgeBase.instance("idxbot").getBySource("en", "site")
                    .iterator().next();
            assertEquals("Garden news", page.document().title());

            // a new page shows up; the scheduled run indexes it and queues it as feed for the site's channel tag
            Files.writeString(site.resolve("more.html"), "<html><head><title>Tulips</title></head><body></body></html>");
            // index.html is rewritten only after more.html exists, so no run can follow the link
            // to a missing page.
            Files.writeString(site.resolve("index.html"), String.format(index, "<a href='more.html'>more</a>"));
            // the tasks run when opened, then once per period: reopening runs them now
            TaskController.instance().open();
            // Polls the feed queue for this bot every 200 ms, on the deadline set before the first
            // indexing.
            while (ServiceTaskFeed.instance().getByBotId("idxbot").isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            // Checked through the queue's string form: it must hold the new page's title and the
            // site's channel tag.
            final String feeds = ServiceTaskFeed.instance().getByBotId("idxbot").toString();
            assertTrue(feeds.contains("Tulips") && feeds.contains("\"channel_tag\":\"garden\""), feeds);
        } finally {
            // Removed in finally, so the 3-minute indexing schedule set by the command doesn't
            // outlive the test when it fails.
            ServiceTaskSchedIndexer.instance().removeBot("idxbot");
        }
    }

    private static String ask(final String bot_id) throws Exception {
        // The first test's onText ignores the request text, so any text works; this one only asks.
        return ask(bot_id, "ticked?");
    }

    private static String ask(final String bot_id, final String text) throws Exception {
        // The sender id is derived from the bot id, so each bot has its own chat; the reply's text
        // field is returned, and a reply without one throws JSONException.
        final String request = new JSONObject().put("bot_id", bot_id).put("type", "text")
                .put("sender_id", bot_id + ".u1").put("text", text).toString();
        return new JSONObject(ServerFixture.post("/hook/api/",
                Map.of("app_token", ServerFixture.TOKEN, "request", request)).body()).getString("text");
    }
}
