/*
 * Builds a Bot straight from an empty ModelBot and a temporary folder, without the server, and
 * checks which block answers each text passed to its statements. All files are written before the
 * Bot is made, and close runs in finally.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.global.install.model.ModelBot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A text reaches a bot's statements as the program sends it (Bot.statements().eval): the text is
 * read as a BotUri, its root names a block, or the ontology (keywords, domains) names one, and a
 * domain match with a parameter goes back through eval as "block?param=value".
 */
class BotStatementsUriTest {

    @TempDir
    Path root;

    @Test
    void textsAreAnsweredThroughBlocksKeywordsAndDomains() throws IOException {
        write("config/config.json", "{}");
        write("blocks/hello.json", "[{\"text\":\"Hi there\"}]");
        write("blocks/lift_info.json", "[{\"text\":\"The lift is on the left\"}]");
        write("blocks/book_table.json", "[{\"text\":\"Booking a table\"}]");
        write("blocks/again.json", "[{\"text\":\"Again\"},\"again\"]");
        // The key elev* matches words starting with elev, such as elevator.
        write("ontologies/keywords/default.json",
                "[{\"keys\":[\"lift\",\"elev*\"],\"value\":\"lift_info\"}]");
        // The words that follow "book a table for" become the value of the people parameter.
        write("ontologies/domains/default/booking.json",
                "[{\"keys\":[\"book a table for\"],\"params\":\"people\",\"value\":\"book_table\"}]");

        final ModelBot model = new ModelBot();
        // The bot reads its blocks and ontologies from the temporary folder written above.
        final Bot bot = new Bot(model, root.toString());
        try {
            final BotStatements statements = bot.statements();
            // block named by the root: case and parameters do not change it
            assertEquals("Hi there", firstText(statements.eval("Hello")));
            assertEquals("Hi there", firstText(statements.eval("hello?ref=menu&page=2")));
            // keyword (wildcard) names the block
            assertEquals("The lift is on the left", firstText(statements.eval("Where is the elevator, please?")));
            // domain with a parameter: "book_table?people=4 people" is evaluated again
            assertEquals("Booking a table", firstText(statements.eval("Can I book a table for 4 people?")));
            // a block naming itself is followed a limited number of times
            final JSONArray again = (JSONArray) statements.eval("again");
            assertTrue(again.length() > 1 && again.length() <= 20, "answers: " + again.length());
        } finally {
            // close runs even when an assert fails.
            bot.close();
        }
    }

    private void write(final String name, final String content) throws IOException {
        final Path file = root.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    private static String firstText(final Object response) {
        assertNotNull(response);
        // eval returns Object; an answer that is not an array fails here with a
        // ClassCastException.
        final JSONArray array = (JSONArray) response;
        return array.getJSONObject(0).getString("text");
    }

}
