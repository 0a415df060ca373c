/*
 * Stores two curated knowledge entries for a bot whose script only echoes, then sends questions
 * from one sender to check which answers come from knowledge and which from the script. The
 * asserts rely on order: each question depends on the entity and argument left in the context by
 * the one before. store builds one entry with a keyword, a document text and a 'colour' argument.
 * ask posts a text and returns the reply.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.ontologies;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;
import com.sytevik.server.persistence.storebot.service.ServiceAiKnowledgeBase;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Curated knowledge answers through the bot, and the conversation context carries the last entity and argument.
 */
class BotOntologyKnowledgeTest {

    private static final String BOT = "ontologybot";

    @Test
    void knowledgeEntriesAnswerAndFollowUpQuestionsUseTheContext() throws Exception {
        ServerFixture.start();
        final JSONObject account = ServerFixture.register("ontology-owner@example.com");
        // The script answers every text with 'echo: ' and the text, so any reply without that
        // prefix came from the knowledge base.
        ServerFixture.installBot(new JSONObject().put("_key", BOT).put("path", BOT).put("name", "Onto")
                        .put("account_id", account.getString("_key")).put("session_timeout", 60000),
                Map.of("index.js", "var bot = {onText: function (r) { return {text: 'echo: ' + r.text()}; }}; bot;"));
        store("rose", "A red flower", "red");
        store("tulip", "A spring flower", "yellow");

        // The entity's keyword inside a longer question returns the entity's document text.
        assertEquals("A red flower", ask("tell me about the rose"));
        // The bare argument word, with no entity named, is resolved against the rose left in the
        // context.
        assertEquals("red", ask("colour"));             // follow-up on the entity in the context
        assertEquals("yellow", ask("tulip colour"));
        assertEquals("yellow", ask("tulip"));           // the same entity again: its last argument
        // An unmatched text falls through to the script and clears the context, so the next bare
        // 'colour' is echoed as well.
        assertEquals("echo: nothing", ask("nothing"));  // no match forgets the context
        assertEquals("echo: colour", ask("colour"));
    }

    private static void store(final String name, final String text, final String colour) {
        // built the way the knowledge importer builds a row
        final ModelAiKnowledgeBase entity = new ModelAiKnowledgeBase().name(name).lang("en").source("knowledge");
        // The keyword weight is 100.0, and the argument answers to the single trigger word
        // 'colour'.
        entity.addKeyword(name, 100.0);
        entity.document().text(text);
        entity.addArgument("colour", new String[]{"colour"}, colour);
        // calculateUid runs only after name, language, keyword, document and argument are set, and
        // upsert stores the entity under that key.
        entity.key(entity.calculateUid());
        ServiceAiKnowledgeBase.instance(BOT).upsert(entity);
    }

    private static String ask(final String text) throws Exception {
        final String request = new JSONObject().put("bot_id", BOT).put("type", "text")
                .put("sender_id", BOT + ".o1").put("text", text).toString();
        // optString returns an empty string when the reply has no text, so a missing answer fails
        // as a mismatch and does not throw.
        return new JSONObject(ServerFixture.post("/hook/api/",
                Map.of("app_token", ServerFixture.TOKEN, "request", request)).body()).optString("text");
    }
}
