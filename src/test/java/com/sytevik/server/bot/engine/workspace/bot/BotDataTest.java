/*
 * Installs small bots for one registered account and sends them text through /hook/api/, checking
 * what their scripts get from datasources, datapipelines, model plugins and stats. start must run
 * first, because install puts the account key it stores into every bot model. install turns the
 * single quotes of .json files into double quotes and adds an empty config. ask posts one request
 * whose sender id is the bot id plus the user, and say reduces the reply to one text. Each test
 * installs its own bot under ID plus a suffix, so no test sees another's bot state.
 */
package com.sytevik.server.bot.engine.workspace.bot;

import com.sytevik.server.ServerFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What a bot author gets from the bot folders datasources/ and datapipelines/, from the plugins listed in
 * model.json and from the stats the bot keeps, asked through /hook/api/ on the running program.
 */
class BotDataTest {

    /**
     * The nanosecond time makes the bot keys, the account mail and the outside file name new on
     * every run, so data left in the store by an earlier run is not read back.
     */
    private static final String ID = "data" + System.nanoTime();
    private static String __account;

    @BeforeAll
    static void start() throws Exception {
        ServerFixture.start();
        __account = ServerFixture.register(ID + "@example.com").getString("_key");
    }

    @Test
    void datasourcesReadAFileTheStoreAndTheCartThroughTheirScripts() throws Exception {
        // a file outside the bot folder is not read
        Files.writeString(Path.of("outside" + ID + ".json"), "[{\"name\":\"secret\"}]");
        // The words of the text drive the script. "add name cat" upserts into the products
        // collection and adds the item to the cart. "source cat" sets a filter on that datasource
        // before reading. Any other text returns the next page of the named datasource joined by
        // commas, label before name.
        final String bot = install("_ds", null, Map.of("index.js", "var bot = {onText: function (r) { var t = r.text().split(' ');"
                        + " if (t[0] === 'add') { $db.connect('products').upsert({name: t[1], cat: t[2]}); $cart.add({uid: t[1], name: t[1]}); return {text: 'ok'}; }"
                        + " if (t[1]) { $datasources.filter(t[0], {and: {cat: t[1]}}); }"
                        + " return {text: JSON.parse($datasources.data(t[0]).toString()).map(function (d) { return d.label || d.name; }).join(',')}; }}; bot;",
                "data/dishes.json", "[{'name':'Pizza','price':8},{'name':'Pasta','price':7},{'name':'Soup','price':5}]",
                "datasources/menu.json", "{'type':'file','connection':'file://data/dishes.json','page_limit':2}",
                "datasources/menu.js", "var s = {onData: function (list) { return JSON.parse(list.toArray().toString())"
                        + ".map(function (d) { return {name: d.name, label: d.name + ' ' + d.price}; }); }}; s;",
                "datasources/stock.json", "{'type':'arango','connection':'products','page_limit':2}",
                "datasources/basket.json", "{'type':'cart','page_limit':5}",
                "datasources/outside.json", "{'type':'file','connection':'file://../../../../outside" + ID + ".json'}"));
        // The outside source points above the bot folder, so an empty list comes back and the
        // joined text is empty.
        assertEquals("", say(bot, "u1", "outside"));
        // With page_limit 2 the first read gives two dishes, labelled by menu.js, and the next
        // read by the same user gives the third.
        assertEquals("Pizza 8,Pasta 7", say(bot, "u1", "menu"));
        assertEquals("Soup 5", say(bot, "u1", "menu"));
        assertEquals("ok", say(bot, "u1", "add apple fruit"));
        assertEquals("ok", say(bot, "u1", "add leek veg"));
        assertEquals("ok", say(bot, "u1", "add pear fruit"));
        // stock also pages by 2, so of apple, leek and pear only the first two come.
        assertEquals("apple,leek", say(bot, "u1", "stock"));
        // u2 starts at its own first page, and the cat filter leaves apple and pear.
        assertEquals("apple,pear", say(bot, "u2", "stock fruit"));
        // basket reads the sender's cart with page_limit 5: all three of u1's items come back, and
        // none for u2.
        assertEquals("apple,leek,pear", say(bot, "u1", "basket"));
        assertEquals("", say(bot, "u2", "basket"));
    }

    @Test
    void pipelinePassesADatasourcePageThroughItsScriptIntoADataBlock() throws Exception {
        // The pipeline cheap takes the dishes page and passes it to the cheap function of
        // datapipelines/shop.js. The data block then names the pipeline as its datasource, so of
        // prices 8, 7 and 5 only Pasta and Soup stay, one element each.
        final String bot = install("_dp", null, Map.of("index.js", "var bot = {}; bot;",
                "datasources/dishes.json", "{'type':'internal','page_limit':5,'data':[{'name':'Pizza','price':8},"
                        + "{'name':'Pasta','price':7},{'name':'Soup','price':5}]}",
                "datapipelines/cheap.json", "{'datasource':'dishes','action':'shop.cheap'}",
                "datapipelines/shop.js", "var s = {cheap: function (list) { return JSON.parse(list.toArray().toString())"
                        + ".filter(function (d) { return d.price < 8; }); }}; s;",
                "blocks_data/cheap_list.json", "{'datasource':'cheap','repeat':'elements','template':{'elements':"
                        + "[{'title':'{{name}}','text':'{{price}} euro'}]}}"));
        final JSONArray elements = new JSONObject(ask(bot, "u1", "cheap_list")).getJSONArray("elements");
        assertEquals(2, elements.length());
        assertEquals("Pasta", elements.getJSONObject(0).getString("title"));
        assertEquals("5 euro", elements.getJSONObject(1).getString("text"));
    }

    @Test
    void pluginListedInTheModelIsGivenToTheScript() throws Exception {
        final String bot = install("_pl", new JSONArray().put("mongodb").put("nosuch"), Map.of("index.js",
                "var bot = {onText: function (r) { return {text: typeof $mongodb + ' ' + typeof $nosuch}; }}; bot;"));
        // a listed plugin is put in the script under its name; an unknown one is left out
        assertEquals("object undefined", say(bot, "u1", "hi"));
    }

    @Test
    void statsCountTheUsersAndSubscribersOfTheBot() throws Exception {
        // "sub" enables the sender's subscription and tags it news; any text counts the sender as
        // a user.
        final String bot = install("_an", null, Map.of("index.js", "var bot = {onText: function (r) {"
                + " if (r.text() === 'sub') { $subscription.setEnabled(true); $subscription.addTag('news'); } return {text: 'ok'}; }}; bot;"));
        assertEquals("ok", say(bot, "u1", "hi"));
        assertEquals("ok", say(bot, "u2", "sub"));
        // ##stats answers with three texts: u1 and u2 make 2 users, and only u2 is a subscriber,
        // under the tag news.
        final JSONArray stats = new JSONArray(ask(bot, "u1", "##stats"));
        assertEquals("Total Users: 2", stats.getJSONObject(0).getString("text"));
        assertEquals("Max Subscribers (Active and Inactive): 1", stats.getJSONObject(1).getString("text"));
        assertEquals("Total Active Subscribers per Channel:\nnews: 1", stats.getJSONObject(2).getString("text"));
    }

    private static String install(final String suffix, final JSONArray plugins, final Map<String, String> files) throws Exception {
        final String id = ID + suffix;
        final Map<String, String> all = new HashMap<>(files);
        // Every single quote in a .json file becomes a double quote, so these JSON texts can hold
        // no apostrophe; scripts are left as written.
        all.replaceAll((name, content) -> name.endsWith(".json") ? content.replace('\'', '"') : content);
        all.putIfAbsent("config/config.json", "{}");
        // A null plugin list becomes an empty array in the model.
        ServerFixture.installBot(new JSONObject().put("_key", id).put("path", id).put("name", id)
                .put("account_id", __account).put("session_timeout", 60000).put("plugins", null != plugins ? plugins : new JSONArray()), all);
        return id;
    }

    private static String ask(final String bot, final String user, final String text) throws Exception {
        return ServerFixture.post("/hook/api/", Map.of("app_token", ServerFixture.TOKEN, "request",
                new JSONObject().put("bot_id", bot).put("sender_id", bot + "." + user).put("type", "text").put("text", text)
                        .toString())).body();
    }

    private static String say(final String bot, final String user, final String text) throws Exception {
        final String body = ask(bot, user, text);
        // The body is either an array of answers or one answer; only the first is kept.
        final JSONObject answer = body.startsWith("[") ? new JSONArray(body).getJSONObject(0) : new JSONObject(body);
        // A card gives the text of its first element; an answer without text gives the whole body.
        return answer.has("elements") ? answer.getJSONArray("elements").getJSONObject(0).getString("text") : answer.optString("text", body);
    }
}
