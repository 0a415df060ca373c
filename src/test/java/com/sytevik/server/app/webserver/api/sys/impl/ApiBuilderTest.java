/*
 * Tests the bot builder API over HTTP. post sends a job to /api/builder/<job> with the fixture's
 * app token, and call also asserts a 200 status and parses a JSON object. addBlock and publish
 * chain several jobs into the steps the editor takes. Publishing finishes in the background, so
 * publish polls ServiceBot until the bot exists; only then does ask send text to /hook/api/ and
 * read the bot's reply. Tests that expect an error text in the body use post directly, since call
 * would fail on the status.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.persistence.global.install.service.ServiceBot;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiBuilderTest {

    @BeforeAll
    static void start() throws Exception {
        ServerFixture.start();
    }

    @Test
    void botBuiltWithABlockIsPublishedAndAnswersWithTheBlockText() throws Exception {
        final String owner = ServerFixture.register("builder-publish@example.com").getString("_key");
        // A newly created bot has "undefined" as channel_api in its welcome config.
        final JSONObject bot = call("create_bot", "owner_id", owner, "name", "Builder bot");
        assertEquals("undefined", bot.getJSONObject("config").getJSONObject("welcome").getString("channel_api"));
        final String bot_id = bot.getString("_key");
        // The create_bot answer itself is sent back as the upsert item with a plugins array added;
        // the last assert reads that array from ServiceBot after publishing.
        call("upsert_bot", "item", bot.put("plugins", new JSONArray().put("builder_extra")).toString());
        addBlock(bot_id, "hello", "Hello from the builder");

        publish(bot_id, owner);
        assertEquals("Hello from the builder", ask(bot_id, "hello").getString("text"));
        assertEquals("builder_extra", ServiceBot.instance().get(bot_id).plugins()[0]);
    }

    @Test
    void publishedKeywordAndDomainLeadToTheBlockWithItsLocalizedLabel() throws Exception {
        final String owner = ServerFixture.register("builder-keywords@example.com").getString("_key");
        final String bot_id = call("create_bot", "owner_id", owner, "name", "Keyword bot").getString("_key");
        // The block text is a label reference, filled at answer time from the bot's i18n entry
        // named greeting for lang default.
        addBlock(bot_id, "greet", "<%greeting%>");
        call("upsert_bot_i18n", "bot_id", bot_id, "lang", "default", "name", "greeting", "value", "Hi from a label");
        final String keyword = call("new_bot_keyword", "bot_id", bot_id, "name", "greetings").getString("_key");
        // The keyword's expression is a JSON array sent as a string, and it maps that phrase to
        // the block greet.
        call("upsert_bot_keyword", "key", keyword, "expression", "[\"howdy partner\"]", "value", "greet");
        final String domain = call("new_bot_domain", "bot_id", bot_id, "lang", "default", "name", "pets")
                .getString("_key");
        call("upsert_bot_domain", "key", domain, "expression", "[{\"keys\":[\"a puppy\"],\"value\":\"greet\"}]");

        publish(bot_id, owner);
        assertEquals("Hi from a label", ask(bot_id, "howdy partner").getString("text"));
        assertEquals("Hi from a label", ask(bot_id, "I want a puppy").getString("text"));
    }

    @Test
    void channelIdsAndTokensAreKeptOnTheBot() throws Exception {
        // This bot is never published, so a plain owner string is enough and no account is
        // registered.
        final String bot_id = call("create_bot", "owner_id", "builder-channel-owner", "name", "Channel bot")
                .getString("_key");
        call("update_bot_channel", "bot_id", bot_id, "channel", "channel_messenger",
                "channel_uid", "page-1", "channel_token", "token-1");
        // A comma-separated value is stored as an array: "w1,w2" gives two tokens.
        call("update_bot_channel_token", "bot_id", bot_id, "channel", "channel_web", "value", "w1,w2");

        final JSONObject stored = call("get_bot", "bot_id", bot_id);
        assertEquals("page-1", stored.getJSONObject("uid").getJSONArray("channel_messenger").getString(0));
        assertEquals("token-1", stored.getJSONObject("tokens").getJSONArray("channel_messenger").getString(0));
        assertEquals(2, stored.getJSONObject("tokens").getJSONArray("channel_web").length());
    }

    @Test
    void templateIsClonedNotPublishedAndTheCloneRemovedWithItsBlocks() throws Exception {
        final JSONObject template = call("create_bot", "owner_id", "builder-template-owner", "name", "Template");
        addBlock(template.getString("_key"), "menu", "Menu");
        // Marking the bot as a template makes publish_bot refuse it with a message in the body;
        // post is used because the status isn't asserted.
        call("upsert_bot", "item", template.put("is_template", true).toString());
        assertTrue(post("publish_bot", "bot_id", template.getString("_key")).body().contains("Cannot publish"));

        // Creating with template_id copies the template's blocks into the new bot, which is why
        // the clone answers with "Menu" before any block is added to it.
        final String clone = call("create_bot", "owner_id", "builder-clone-owner", "template_id",
                template.getString("_key"), "name", "Clone").getString("_key");
        assertTrue(post("get_bot_blocks", "bot_id", clone).body().contains("\"Menu\""));
        // the clone has its own groups: removing the template's group leaves the clone's blocks
        assertTrue(post("get_bot_block_groups", "bot_id", clone).body().contains("\"Group menu\""));
        // The template's only group comes from its single addBlock, so index 0 is that group.
        final JSONArray groups = new JSONArray(post("get_bot_block_groups", "bot_id", template.getString("_key")).body());
        post("remove_bot_block_group", "key", groups.getJSONObject(0).getString("_key"));
        assertTrue(post("get_bot_blocks", "bot_id", clone).body().contains("\"Menu\""));

        // another owner can't remove it
        assertTrue(post("remove_bot", "bot_id", clone, "owner_id", "builder-template-owner").body().contains("Bot not found"));
        assertTrue(post("get_bot_blocks", "bot_id", clone).body().contains("\"Menu\""));
        call("remove_bot", "bot_id", clone, "owner_id", "builder-clone-owner");
        // After the real owner removes the bot, get_bot_blocks gives an empty array.
        assertEquals(0, new JSONArray(post("get_bot_blocks", "bot_id", clone).body()).length());
    }

    @Test
    void installedBotImportedAsTemplateIsClonedAndPublishedWithItsScriptAndForm() throws Exception {
        final String owner = ServerFixture.register("builder-import@example.com").getString("_key");
        final String source = "builder_src" + System.nanoTime();
        // The installed bot has a script, a form and two data pipelines; the test later checks
        // that the clone of its template keeps all of them.
        ServerFixture.installBot(new JSONObject().put("_key", source).put("path", source).put("account_id", owner),
                Map.of("index.js", "var bot = {onText: function (r) { return {text: 'script: ' + r.text()}; }}; bot;",
                        "forms/signup.json", "{'id':'signup','fields':[{'uid':'name','text':'Your name?'}]}",
                        "datapipelines/first.json", "{'datasource':'dishes','action':'first.run'}",
                        "datapipelines/second.json", "{'datasource':'dishes','action':'second.run'}"));
        // The command sent to the installed bot imports it as a template; the reply is expected to
        // name the key tpl_ plus the source key, which create_bot then uses as template_id.
        final String imported = ask(source, "/cmd -a <AUTH_TOKEN> -x builder,import,tpl,desc").getString("text");
        assertTrue(imported.contains("tpl_" + source), imported);

        final String bot_id = call("create_bot", "owner_id", owner, "template_id", "tpl_" + source, "name", "Copy")
                .getString("_key");
        publish(bot_id, owner);
        // The clone's copied script answers plain text, and the word signup opens its copied form
        // at its first question.
        assertEquals("script: hi", ask(bot_id, "hi").getString("text"));
        assertEquals("Your name?", ask(bot_id, "signup").getString("text"));
        // each pipeline keeps its own file
        final File pipelines = Path.of(IBotConstants.BOT_PATH_BOTS_FILES_INSTALLED, ServiceBot.instance().get(bot_id).path(),
                "datapipelines").toFile();
        // A TreeSet sorts the file names, so the assert doesn't depend on the order File.list
        // returns them in.
        assertEquals("[first.json, second.json]", new TreeSet<>(List.of(pipelines.list())).toString());
    }

    // ------------------------------------------------------------------------

    private static HttpResponse<String> post(final String job, final String... params) throws Exception {
        // Parameters are name/value pairs; an odd count throws on the last name.
        final Map<String, String> map = new HashMap<>(Map.of("app_token", ServerFixture.TOKEN));
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return ServerFixture.post("/api/builder/" + job, map);
    }

    private static JSONObject call(final String job, final String... params) throws Exception {
        final HttpResponse<String> response = post(job, params);
        // The job name and body go into the failure message, so a failing step in a chain is easy
        // to spot.
        assertEquals(200, response.statusCode(), job + ": " + response.body());
        return new JSONObject(response.body());
    }

    /**
     * Adds a block with one text message to a new group, the way the builder's editor does.
     */
    private static void addBlock(final String bot_id, final String name, final String text) throws Exception {
        // Each block gets its own new group named "Group " plus the block name; the template test
        // looks for "Group menu" on this basis.
        final String group = call("new_bot_block_group", "bot_id", bot_id, "name", "Group " + name).getString("_key");
        final String key = call("new_bot_block", "bot_id", bot_id, "group_id", group).getString("_key");
        // The text entity comes back with a body whose first message is filled in here; the whole
        // block is then saved with upsert_bot_block.
        final JSONObject block = call("new_bot_block_entity", "type", "text", "key", key);
        block.put("name", name).getJSONArray("body").getJSONObject(0).put("text", text);
        call("upsert_bot_block", "item", block.toString());
    }

    private static void publish(final String bot_id, final String owner) throws Exception {
        call("publish_bot", "bot_id", bot_id, "owner_id", owner);
        // The wait has a 20 s deadline, checked every 200 ms; past it the assert fails and names
        // the bot.
        final long end = System.currentTimeMillis() + 20000;
        while (!ServiceBot.instance().exists(bot_id)) {
            assertTrue(System.currentTimeMillis() < end, "bot not installed: " + bot_id);
            Thread.sleep(200);
        }
    }

    private static JSONObject ask(final String bot_id, final String text) throws Exception {
        // The sender id is made from the bot id, so each bot's conversation stays its own.
        final String request = new JSONObject().put("bot_id", bot_id).put("type", "text")
                .put("sender_id", "builder-" + bot_id).put("text", text).toString();
        return new JSONObject(ServerFixture.post("/hook/api/",
                Map.of("app_token", ServerFixture.TOKEN, "request", request)).body());
    }
}
