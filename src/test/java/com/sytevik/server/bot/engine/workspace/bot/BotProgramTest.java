/*
 * Installs small bots with ServerFixture.installBot and talks to them through /hook/api/, checking
 * each reply in turn. Steps within a test depend on the steps before them, since session, form,
 * store and language state carry over between requests. install turns single quotes into double
 * quotes in .json files and adds an empty config. ask tags a request with the bot id and a sender
 * id per bot and always returns an array. say sends text and returns the first answer's text
 * through first. All bots belong to one account registered in start.
 */
package com.sytevik.server.bot.engine.workspace.bot;

import com.sytevik.server.ServerFixture;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Small bots as their authors write them (index.js with handlers and plugins, forms, blocks, data blocks, i18n),
 * installed into the running program and asked through /hook/api/, one request at a time, as a user would.
 */
class BotProgramTest {

    /**
     * The key of the author's account, set once in start and used as account_id for every
     * installed bot.
     */
    private static String __account;

    @BeforeAll
    static void start() throws Exception {
        ServerFixture.start();
        __account = ServerFixture.register("engine-author@example.com").getString("_key");
    }

    @Test
    void formAsksFieldByFieldValidatesConfirmsAndHandsItsDataToOnFormComplete() throws Exception {
        install("author_form", Map.of("index.js", "var bot = {onText: function (r) { return {text: 'no form: ' + r.text()}; },"
                        + " onFormData: function (r, id, name, value) { return value > 120 ? 'Too old' : null; },"
                        + " onFormComplete: function (r, id, data) { return {text: id + ' done: ' + data.getString('name') + ', '"
                        + " + data.getString('age') + ', in profile: ' + ($profile.toString().indexOf('\"age\":\"42\"') > 0)}; }}; bot;",
                "forms/signup.json", "{'id':'signup','fields':[{'uid':'name','text':'Your name?','caption':'Name'},"
                        + "{'uid':'age','text':'Your age?','caption':'Age','validation':'integer','error':'Not a number'},"
                        + "{'uid':'_confirm_','text':'All right?','ok':'Yes','cancel':'No'}]}"));
        assertEquals("Your name?", say("author_form", "u1", "signup"));
        assertEquals("Your age?", say("author_form", "u1", "Ann"));
        // A non-integer age gives the field's error and then its question again; 130 passes the
        // integer check, but the text returned by onFormData is shown the same way.
        assertEquals("Not a number\nYour age?", say("author_form", "u1", "old"));
        assertEquals("Too old\nYour age?", say("author_form", "u1", "130"));
        // After the last answer, the confirm field lists each caption with its answer, then a
        // blank line, then its own text.
        assertEquals("Name: Ann\nAge: 42\n\nAll right?", say("author_form", "u1", "42"));
        // Confirming with _OK_ calls onFormComplete with the form id and its data; the profile
        // already holds age 42 at that point.
        assertEquals("signup done: Ann, 42, in profile: true", first(ask("author_form", "u1", payload("_OK_"))));
        // With the form closed, plain text reaches onText again.
        assertEquals("no form: hello", say("author_form", "u1", "hello"));
    }

    @Test
    void formTakesDecimalsPlacesNothingOnNoAndClosesWithItsFinishText() throws Exception {
        // onText reads document o from orders and onFormComplete writes it, so "no order" or
        // "ordered" shows whether the form was completed.
        install("author_order", Map.of("index.js", "var bot = {onText: function (r) { var o = $db.connect('orders').findOne('o');"
                        + " return {text: (o ? 'ordered ' + JSON.parse(o).kilos : 'no order') + ': ' + r.text()}; },"
                        + " onFormComplete: function (r, id, data) {"
                        + "   $db.connect('orders').upsert({_key: 'o', kilos: data.getString('kilos')}); return null; }}; bot;",
                "forms/order.json", "{'id':'order','finish':'Thanks','fields':[{'uid':'kilos','text':'Kilos?','caption':'Kilos',"
                        + "'validation':'number','error':'Not a number'},{'uid':'_confirm_','text':'Order?','ok':'Yes','cancel':'No'}]}"));
        assertEquals("Kilos?", say("author_order", "u1", "order"));
        assertEquals("Kilos: 7.5\n\nOrder?", say("author_order", "u1", "7.5"));
        // Cancelling at the confirm step stores nothing: the next text still finds no order.
        ask("author_order", "u1", payload("_CANCEL_"));
        assertEquals("no order: hello", say("author_order", "u1", "hello"));

        assertEquals("Kilos?", say("author_order", "u1", "order"));
        // "7,5" is taken as 7.5, so the number check accepts a comma as the decimal mark.
        assertEquals("Kilos: 7.5\n\nOrder?", say("author_order", "u1", "7,5"));
        // onFormComplete returns null, so the answer is the form's finish text.
        assertEquals("Thanks", first(ask("author_order", "u1", payload("_OK_"))));
        assertEquals("ordered 7.5: hello", say("author_order", "u1", "hello"));
    }

    @Test
    void formIsLeftBySkipAndStartedAgainByRestart() throws Exception {
        install("author_form2", Map.of("index.js", "var bot = {onText: function (r) { return {text: 'no form: ' + r.text()}; }}; bot;",
                "blocks/bye.json", "[{'text':'Left the form'}]",
                "forms/contact.json", "{'id':'contact','title':'Contact','start':'Hi','skip':'Stop','skip_payload':'bye',"
                        + "'restart':'Again','fields':[{'uid':'mail','text':'Mail?','validation':'email','error':'Bad mail'},"
                        + "{'uid':'day','text':'Day?'}]}"));
        // The opening message puts the start text before the first question and carries buttons:
        // the first sends the skip payload, and the second is used below as the restart.
        final JSONArray opening = ask("author_form2", "u1", new JSONObject().put("type", "text").put("text", "contact"));
        assertEquals("Hi\nMail?", first(opening));
        final JSONArray buttons = opening.getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONArray("buttons");
        assertEquals("bye", buttons.getJSONObject(0).getString("payload"));
        assertEquals("Day?", say("author_form2", "u1", "a@b.com"));
        // The restart button takes the form back to its start text and first question, even after
        // the mail was answered.
        assertEquals("Hi\nMail?", first(ask("author_form2", "u1", payload(buttons.getJSONObject(1).getString("payload")))));
        assertEquals("Bad mail\nMail?", say("author_form2", "u1", "nope"));
        // The skip payload names the block bye, which answers and leaves the form; the next text
        // goes to onText.
        assertEquals("Left the form", first(ask("author_form2", "u1", payload("bye"))));
        assertEquals("no form: a@b.com", say("author_form2", "u1", "a@b.com"));
    }

    @Test
    void replyOfOnFormDataToTheLastAnswerIsShownAndTheFormCloses() throws Exception {
        install("author_form3", Map.of("index.js", "var bot = {onText: function (r) { return {text: 'no form: ' + r.text()}; },"
                        + " onFormData: function (r, id, name, value) { return name === 'age' ? {text: 'noted ' + value} : null; }}; bot;",
                "forms/ages.json", "{'id':'ages','finish':'Thanks','fields':[{'uid':'name','text':'Your name?'},"
                        + "{'uid':'age','text':'Your age?'}]}"));
        assertEquals("Your name?", say("author_form3", "u1", "ages"));
        assertEquals("Your age?", say("author_form3", "u1", "Ann"));
        // onFormData's reply to the last field is shown instead of the finish text "Thanks", and
        // the form is closed after it.
        assertEquals("noted 42", say("author_form3", "u1", "42"));
        assertEquals("no form: hello", say("author_form3", "u1", "hello"));
    }

    @Test
    void buttonsOfABlockAreAnsweredThroughOnPayload() throws Exception {
        install("author_pay", Map.of("index.js", "var bot = {onPayload: function (r) { return {text: 'you chose ' + r.payload()}; }}; bot;",
                "blocks/menu.json", "[{'elements':'dishes'}]",
                "blocks/dishes.json", "[{'text':'Pick one','buttons':[{'text':'Pizza','payload':'PIZZA'},{'text':'Pasta','payload':'PASTA'}]}]"));
        // the elements named by another block are put in the message
        final JSONObject menu = ask("author_pay", "u1", new JSONObject().put("type", "text").put("text", "menu")).getJSONObject(0);
        // The second button of the first element of the dishes block, shown inside the menu
        // message.
        final JSONObject pasta = menu.getJSONArray("elements").getJSONObject(0).getJSONArray("buttons").getJSONObject(1);
        assertEquals("Pasta", pasta.getString("text"));
        // PASTA names no block, so the payload goes to onPayload.
        assertEquals("you chose PASTA", first(ask("author_pay", "u1", payload(pasta.getString("payload")))));
        // a payload naming a block is answered by the block, before onPayload
        assertEquals("Pick one", first(ask("author_pay", "u1", payload("menu"))));
    }

    @Test
    void imageWithoutItsHandlerIsHandedToOnRequestOnce() throws Exception {
        install("author_media", Map.of("index.js", "var bot = {onText: function (r) { return {text: 'requests ' + $session.get('n')}; },"
                + " onRequest: function (r) { $session.put('n', ($session.has('n') ? $session.get('n') : 0) + 1); return null; }}; bot;"));
        // The answer isn't read; the image goes to onRequest, which counts it in the session, and
        // the next text answers "requests 1".
        ServerFixture.post("/hook/api/", Map.of("app_token", ServerFixture.TOKEN, "request", new JSONObject()
                .put("bot_id", "author_media").put("sender_id", "author_media.u1").put("type", "image").toString()));
        assertEquals("requests 1", say("author_media", "u1", "how many?"));
    }

    @Test
    void dataBlockShowsADatasourcePageByPage() throws Exception {
        // page_limit 2 over three records: the first page holds Pizza and Pasta, and the next
        // action shows Soup, whose price 5 gives "5 euro".
        install("author_data", Map.of("index.js", "var bot = {}; bot;",
                "datasources/dishes.json", "{'type':'internal','page_limit':2,'data':[{'name':'Pizza','price':8},"
                        + "{'name':'Pasta','price':7},{'name':'Soup','price':5}]}",
                "blocks_data/dishes_list.json", "{'datasource':'dishes','repeat':'elements','template':{'elements':"
                        + "[{'title':'{{name}}','text':'{{price}} euro','buttons':[{'text':'Order','payload':'order?item={{name}}'}]}]}}"));
        // The template's elements entry is repeated once per record on the page, with {{name}} and
        // {{price}} filled in from each.
        final JSONArray page = ask("author_data", "u1", new JSONObject().put("type", "text").put("text", "dishes_list"))
                .getJSONObject(0).getJSONArray("elements");
        assertEquals(2, page.length());
        assertEquals("Pasta", page.getJSONObject(1).getString("title"));
        assertEquals("order?item=Pasta", page.getJSONObject(1).getJSONArray("buttons").getJSONObject(0).getString("payload"));
        assertEquals("5 euro", first(ask("author_data", "u1", payload("dishes_list?action=next"))));
    }

    @Test
    void dbStoresAndFindsDocumentsAcrossRequests() throws Exception {
        install("author_db", Map.of("index.js", "var bot = {onText: function (r) { var db = $db.connect('notes'), t = r.text();"
                + " if (t === 'list') { return {text: JSON.parse(db.find('FOR n IN tb_notes FILTER n.user==@user SORT n.text asc RETURN n',"
                + " {user: r.senderId()})).map(function (n) { return n.text; }).join(',')}; }"
                + " if (t.indexOf('drop ') === 0) { db.removeEqual({text: t.substring(5)}); return {text: 'dropped'}; }"
                + " if (t === 'count') { var c = 0; db.forEach(function (n) { c++; }); return {text: 'count ' + c}; }"
                + " db.createIndex(['text'], true);"
                + " try { db.upsert({text: t, user: r.senderId()}); } catch (e) { return {text: 'already there'}; }"
                + " return {text: 'saved ' + JSON.parse(db.findEqual({text: t}))[0].user}; }}; bot;"));
        // The unique index on text spans all users, so u2's "milk" fails and is caught as "already
        // there". list filters by sender and sorts by text, giving u1 "bread,milk". After bread is
        // dropped, forEach counts the whole collection: milk and eggs, 2.
        assertEquals("saved author_db.u1", say("author_db", "u1", "milk"));
        assertEquals("saved author_db.u1", say("author_db", "u1", "bread"));
        assertEquals("saved author_db.u2", say("author_db", "u2", "eggs"));
        assertEquals("already there", say("author_db", "u2", "milk"));
        assertEquals("bread,milk", say("author_db", "u1", "list"));
        assertEquals("dropped", say("author_db", "u1", "drop bread"));
        assertEquals("milk", say("author_db", "u1", "list"));
        assertEquals("count 2", say("author_db", "u1", "count"));
    }

    @Test
    void sessionKeepsValuesUntilItExpiresAndLocalstoreKeepsThemLonger() throws Exception {
        // Sessions last 2000 ms here; the sleep of 4500 ms outlasts that, so u1's session ends and
        // onSessionExpired stores its content with n at 2.
        install("author_sess", 2000, Map.of("index.js", "var bot = {onText: function (r) {"
                + " var n = ($session.has('n') ? $session.get('n') : 0) + 1; $session.put('n', n);"
                + " var seen = $localstore.getItem('seen'); $localstore.setItem('seen', (seen ? seen + ',' : '') + r.text());"
                + " var ended = JSON.parse($db.connect('ended').findEqual({sid: r.senderId()}));"
                + " return {text: n + ' ' + $localstore.getItem('seen') + (ended.length ? ' ended at ' + JSON.parse(ended[0].content).n : '')}; },"
                + " onSessionExpired: function (id, content) { $db.connect('ended').upsert({sid: id, content: content}); }}; bot;"));
        assertEquals("1 a", say("author_sess", "u1", "a"));
        assertEquals("2 a,b", say("author_sess", "u1", "b"));
        // u2 gets its own counter and its own localstore, so both are kept per sender.
        assertEquals("1 z", say("author_sess", "u2", "z"));
        Thread.sleep(4500);
        // The counter starts again at 1, while localstore still holds a and b: it outlives the
        // session.
        assertEquals("1 a,b,c ended at 2", say("author_sess", "u1", "c"));
    }

    @Test
    void textsComeInTheLanguageOfTheUser() throws Exception {
        install("author_i18n", Map.of("index.js", "var bot = {onText: function (r) {"
                        + " if (r.text() === 'italiano') { $i18n.setLang('it'); } return {text: $i18n.get('bye')}; }}; bot;",
                "blocks/hello.json", "[{'text':'<%hello%>!'}]",
                "i18n/i18n.properties", "hello=Hello\nbye=Goodbye\n",
                "i18n/i18n_it.properties", "hello=Ciao\nbye=Arrivederci\n"));
        // With no language given, texts come from the default i18n.properties.
        assertEquals("Hello!", say("author_i18n", "u1", "hello"));
        assertEquals("Goodbye", say("author_i18n", "u1", "bye"));
        // A request carrying lang it picks i18n_it.properties for that user.
        assertEquals("Ciao!", first(ask("author_i18n", "u2", new JSONObject().put("type", "text").put("text", "hello").put("lang", "it"))));
        // the language chosen by the script is kept for the user's next requests
        assertEquals("Arrivederci", say("author_i18n", "u1", "italiano"));
        assertEquals("Ciao!", say("author_i18n", "u1", "hello"));
    }

    private static void install(final String id, final Map<String, String> files) throws Exception {
        // Bots here keep their sessions for 60000 ms unless a test passes its own timeout.
        install(id, 60000, files);
    }

    private static void install(final String id, final int session_ms, final Map<String, String> files) throws Exception {
        final Map<String, String> all = new HashMap<>(files);
        // Only .json contents are rewritten, so the single quotes in index.js and the .properties
        // files stay as written.
        all.replaceAll((name, content) -> name.endsWith(".json") ? content.replace('\'', '"') : content);
        // putIfAbsent leaves in place any config a test supplies itself.
        all.putIfAbsent("config/config.json", "{}");
        ServerFixture.installBot(new JSONObject().put("_key", id).put("path", id).put("name", id)
                .put("account_id", __account).put("session_timeout", session_ms), all);
    }

    private static JSONObject payload(final String payload) {
        // Button presses reach the bot as postback requests carrying the payload.
        return new JSONObject().put("type", "postback").put("payload", payload);
    }

    private static String say(final String bot, final String user, final String text) throws Exception {
        return first(ask(bot, user, new JSONObject().put("type", "text").put("text", text)));
    }

    /**
     * The answers to one request, always as an array.
     */
    private static JSONArray ask(final String bot, final String user, final JSONObject request) throws Exception {
        // sessions are keyed by the sender id alone: each bot here has users of its own
        request.put("bot_id", bot).put("sender_id", bot + "." + user);
        final String body = ServerFixture.post("/hook/api/",
                Map.of("app_token", ServerFixture.TOKEN, "request", request.toString())).body();
        // A single answer may come back as a plain object; wrapping it lets every caller index the
        // answers the same way.
        return body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
    }

    /**
     * The text of the first answer (of its first element for a card or buttons).
     */
    private static String first(final JSONArray answers) {
        final JSONObject answer = answers.getJSONObject(0);
        // An answer with neither elements nor text throws a JSONException here.
        return answer.has("elements") ? answer.getJSONArray("elements").getJSONObject(0).getString("text")
                : answer.getString("text");
    }
}
