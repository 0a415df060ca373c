/*
 * Builds a knowledge packet zip with config.json and data.csv, and drops it into the bots' import
 * folder. The test then polls the bot's knowledge base until the monitor has imported the packet
 * or 30 s have passed, and checks the single imported entity and that the zip was removed. The
 * config names the target bot, the language and the CSV separator, and getBySource queries by that
 * language and the 'knowledge' source.
 */
package com.sytevik.server.bot.importer;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;
import com.sytevik.server.persistence.storebot.service.ServiceAiKnowledgeBase;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A knowledge-base packet (config.json + CSV) dropped in bots/files/import is imported into the bot's knowledge base.
 */
class ImporterMonitorTest {

    @Test
    void aDroppedKnowledgePacketIsImported() throws Exception {
        ServerFixture.start();
        final Path folder = Path.of(IBotConstants.BOT_PATH_BOTS_FILES_IMPORT);
        Files.createDirectories(folder);
        // The zip is written beside the import folder and moved in only when complete, so the
        // monitor never sees a half-written file.
        final Path tmp = folder.resolveSibling("kb.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp.toFile()))) {
            zip.putNextEntry(new ZipEntry("config.json"));
            zip.write(new JSONObject().put("type", "kb").put("lang", "en").put("bot_id", "kbbot")
                    .put("csv_separator", ";").toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("data.csv"));
            // Header, then one valid row. The row with an empty uid is expected to be skipped,
            // which is why the size check expects 1.
            zip.write("uid;title;description;colour\nRose;Rose;A red flower;red\n;no uid;skipped;x\n"
                    .getBytes(StandardCharsets.UTF_8));
        }
        Files.move(tmp, folder.resolve("kb.zip"));

        // the monitor looks at the folder every 15 s (15 s after its last look ended)
        final long end = System.currentTimeMillis() + 30000;
        Collection<ModelAiKnowledgeBase> found = ServiceAiKnowledgeBase.instance("kbbot").getBySource("en", "knowledge");
        // 30 s covers two 15 s monitor periods. The loop stops as soon as anything is found.
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            found = ServiceAiKnowledgeBase.instance("kbbot").getBySource("en", "knowledge");
        }
        assertEquals(1, found.size());
        final ModelAiKnowledgeBase item = found.iterator().next();
        // The uid 'Rose' is stored as the lower-case name 'rose'.
        assertEquals("rose", item.name());
        assertEquals("A red flower", item.document().text());
        assertFalse(Files.exists(folder.resolve("kb.zip")), "packet removed once imported");
    }
}
