/*
 * Sends system commands and admin commands as plain text to one bot and checks the replies. The
 * bot is installed once for the class under a name unique to each run. A reply can be a single
 * JSON object or an array of them, and text flattens either into one string. Every test uses its
 * own sender ids but all share the bot, so the admin test resumes each chat it pauses before it
 * ends.
 */
package com.sytevik.server.bot.commands;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.bot.i18n.GlobalDictionary;

import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * System ("/cmd ...") and admin ("##...") commands, sent as text messages to a bot through /hook/api/.
 */
class CommandsTest {

    private static final String BOT = "cmd" + System.nanoTime();
    /**
     * Prefix for commands that must pass the auth step first; the command itself follows after the
     * trailing space.
     */
    private static final String AUTH = "/cmd -a <AUTH_TOKEN> ";

    @BeforeAll
    static void installBot() throws Exception {
        ServerFixture.start();
        final JSONObject account = ServerFixture.register(BOT + "@example.com");
        // The bot gets an empty config object and a script that echoes every text.
        ServerFixture.installBot(new JSONObject().put("_key", BOT).put("path", BOT).put("name", "Cmd")
                        .put("account_id", account.getString("_key")),
                Map.of("config/config.json", "{}", "index.js", "var bot = {onText: function (r) { return {text: 'echo: ' + r.text()}; }}; bot;"));
    }

    @Test
    void systemCommandRunsOnlyBehindTheAuthCommand() throws Exception {
        // The reply's lang selects the dictionary entry, so the expected text follows whatever
        // language the bot answered in.
        final JSONObject answer = new JSONObject(send("s1", AUTH + "-s welcome"));
        assertEquals(GlobalDictionary.instance().get(answer.getString("lang"), "command_start_on", "welcome"),
                answer.getString("text"));
        // Without the auth prefix, or with a wrong token, the command does not run and the reply
        // names the error type.
        assertTrue(text("s1", "/cmd -s welcome").contains("TYPE='AuthCommandNotFirst'"));
        assertTrue(text("s1", "/cmd -a wrong -s welcome").contains("TYPE='AuthCommandException'"));
    }

    @Test
    void securedAdminCommandIsRefusedForANonAdminAndRunForAnAdmin() throws Exception {
        // Before s1... before a1 is authorized, ##off is not taken as a command and reaches the
        // script as plain text.
        assertEquals("echo: ##off", text("a1", "##off"));
        assertTrue(text("a1", AUTH + "-x adminbot,auth,current,on").endsWith("authorized to admin the bot."));
        // The chat to pause is named by its user key, channel_api_ plus the sender id.
        assertEquals("Chat paused: channel_api_a2", text("a1", "##off channel_api_a2"));
        // The paused chat gets an empty text, while the admin's own chat is still answered.
        assertEquals("", text("a2", "hello"));
        assertEquals("echo: hello", text("a1", "hello"));
        assertEquals("Chat enabled: channel_api_a2", text("a1", "##on channel_api_a2"));
        // Without an argument the pause covers every chat, shown as *, including the admin's own.
        assertEquals("Chat paused: *", text("a1", "##off"));
        assertEquals("", text("a1", "hello"));
        assertEquals("Chat enabled: *", text("a1", "##on"));
        assertEquals("echo: hello", text("a2", "hello"));
    }

    @Test
    void unsecuredAdminCommandsRunForAnyUser() throws Exception {
        // These run without any auth: operator login reports the operator count, and the switch
        // request then reaches that one operator.
        assertEquals("Done operator login. Lang=en. Total operators: 1", text("o1", "##operator on en"));
        assertEquals("Request sent to 1 operators.\nPlease wait.", text("o1", "##switch on"));
        assertEquals("Switch closed.", text("o1", "##switch off"));
        assertTrue(text("o1", "##stats").startsWith("Total Users: "));
    }

    @Test
    void extendedCommandsManageClientsSubscriptionsAndTemplates() throws Exception {
        final String email = BOT + "-client@example.com";
        // A client is added, read and removed by e-mail; after removal a get reports it as not
        // found.
        assertEquals("Added new Client '" + email + "'.", text("x1", AUTH + "-x client,add," + email));
        assertTrue(text("x1", AUTH + "-x client,get," + email).contains("\"email\":\"" + email + "\""));
        assertEquals("Removed: '" + email + "'", text("x1", AUTH + "-x client,remove," + email));
        assertEquals("Client not found: '" + email + "'.", text("x1", AUTH + "-x client,get," + email));

        // broadcast,unsubscribe switches off the subscription of x1, which the local store's
        // subscriber list then shows as enabled false for channel_api_x1.
        assertTrue(text("x1", AUTH + "-x broadcast,unsubscribe").endsWith("unsubscribed."));
        final String subscribers = text("x1", AUTH + "-x localstore,list,subscribers");
        assertTrue(subscribers.contains("\"user_id\":\"channel_api_x1\"") && subscribers.contains("\"enabled\":false"));

        // The template key is tpl_ plus the bot's key, which ApiBuilderTest relies on when
        // cloning.
        assertEquals("Created or Updated template 'tpl' with key='tpl_" + BOT + "'",
                text("x1", AUTH + "-x builder,import,tpl,desc"));
    }

    // ----| helpers |---------------------------------------------------------------------------------------------------

    private static String send(final String user, final String text) throws Exception {
        final String request = new JSONObject().put("bot_id", BOT).put("type", "text")
                .put("sender_id", user).put("text", text).toString();
        return ServerFixture.post("/hook/api/", Map.of("app_token", ServerFixture.TOKEN, "request", request)).body();
    }

    /** The text of the answer, several messages joined with a new line. */
    private static String text(final String user, final String text) throws Exception {
        final String body = send(user, text);
        // A reply with several messages is a JSON array; any other body is parsed as one object.
        if (!body.startsWith("[")) {
            // optString gives an empty string for a reply without text, which is how a paused chat
            // reads as "" in the tests.
            return new JSONObject(body).optString("text");
        }
        final StringJoiner joined = new StringJoiner("\n");
        // Texts are joined with new lines, and a message without text adds an empty line.
        new JSONArray(body).forEach(item -> joined.add(((JSONObject) item).optString("text")));
        return joined.toString();
    }
}
