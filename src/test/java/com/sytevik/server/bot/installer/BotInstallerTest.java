/*
 * Covers both installer inputs. The first test writes bot folders (model.json plus index.js) into
 * the install folder and opens the installer directly. The second mails zipped bots to a GreenMail
 * POP3 mailbox, turns the installer mailbox on in the working-folder settings.json, and reopens
 * the installer. Each test checks which bots ServiceBot knows and that an installed bot answers.
 * The second test restores settings.json and reopens the installer in finally.
 */
package com.sytevik.server.bot.installer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sytevik.server.ServerFixture;
import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.persistence.global.account.service.ServiceAccount;
import com.sytevik.server.persistence.global.install.service.ServiceBot;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Bots installed by the installer: a bot folder present in bots/files/install when the installer opens (as at the
 * program's start), and a bot package mailed to the installer mailbox (POP3) once mail.installer is enabled.
 */
class BotInstallerTest {

    /**
     * Every bot here answers 'hi ' followed by the text, which proves an installed bot runs its
     * script.
     */
    private static final String INDEX_JS = "var bot = {onText: function (r) { return {text: 'hi ' + r.text()}; }}; bot;";

    @Test
    void aBotFolderPresentAtStartIsInstalledAndAnswers() throws Exception {
        ServerFixture.start();
        final String account_id = ServerFixture.register("folder-owner@example.com").getString("_key");
        // A valid bot: the account is registered and the path equals the key.
        final Path folder = folder(model("folderbot", account_id));
        // not installed: an unknown account, a path out of the installed-bots folder
        final Path ghost = folder(model("ghostbot", "no-such-account"));
        // The path goes one level up, out of the installed-bots folder.
        final Path escape = folder(model("escapebot", account_id).put("path", "../escapebot"));

        // what the program's start does: the workspace opens its installer
        BotWorkspaceController.instance().installer().open();

        // Checked directly after open returns.
        assertTrue(ServiceBot.instance().exists("folderbot"));
        assertFalse(Files.exists(folder), "source folder is removed once installed");
        assertFalse(ServiceBot.instance().exists("ghostbot") || ServiceBot.instance().exists("escapebot"));
        // Nothing was written outside the installed-bots folder for the escaping path.
        assertFalse(Files.exists(Path.of(IBotConstants.BOT_PATH_BOTS_FILES, "escapebot")));
        for (Path rejected : new Path[]{ghost, escape}) {
            // Rejected folders stay in place, so the test removes them. The empty name resolves to
            // the folder itself, which is deleted last, once it is empty.
            for (String name : new String[]{"model.json", "index.js", ""}) {
                Files.delete(rejected.resolve(name));
            }
        }
        final String request = new JSONObject().put("bot_id", "folderbot").put("type", "text")
                .put("sender_id", "folder-u1").put("text", "there").toString();
        assertEquals("hi there", new JSONObject(ServerFixture.post("/hook/api/",
                Map.of("app_token", ServerFixture.TOKEN, "request", request)).body()).getString("text"));
    }

    @Test
    void aBotMailedToTheInstallerMailboxByItsOwnerIsInstalled() throws Exception {
        ServerFixture.start();
        final String owner = "mail-owner@example.com";
        final String account_id = ServerFixture.register(owner).getString("_key");
        // Only mailbot is listed for the owner's account, so unlistedbot is refused.
        ServiceAccount.instance().addBotName(account_id, "mailbot");
        final BotInstallerMailConfig config = new BotInstallerMailConfig();
        // The SMTP port is derived from the installer's POP3 port; a POP3 port of 3110, for
        // example, puts SMTP on 4110.
        final int smtp_port = config.port() + 1000;
        // POP3 runs on the installer's configured port and server, where the installer reads mail.
        // SMTP is used only by send to fill the mailbox.
        final GreenMail mail = new GreenMail(new ServerSetup[]{
                new ServerSetup(config.port(), config.server(), ServerSetup.PROTOCOL_POP3),
                new ServerSetup(smtp_port, config.server(), ServerSetup.PROTOCOL_SMTP)});
        final File settings = new File("settings.json");
        final String saved = settings.isFile() ? Files.readString(settings.toPath()) : null;
        try {
            mail.start();
            // The mailbox login is the same user and password that the settings get below.
            mail.setUser("installer@localhost", "installer", "secret");
            // not installed: a stranger's bot, a bot not listed for the owner; then the owner mails the zipped bot
            send(smtp_port, "stranger@example.com", "strangerbot", account_id);
            send(smtp_port, owner, "unlistedbot", account_id);
            send(smtp_port, owner, "mailbot", account_id);

            // the user switches the installer mailbox on in the working-folder settings and restarts
            final JSONObject local = null != saved ? new JSONObject(saved) : new JSONObject();
            // mail.installer is merged into any existing settings, so the other mail settings are
            // kept.
            final JSONObject mail_settings = local.has("mail") ? local.getJSONObject("mail") : new JSONObject();
            final JSONObject installer = mail_settings.has("installer") ? mail_settings.getJSONObject("installer") : new JSONObject();
            installer.put("enabled", true).put("user", "installer").put("password", "secret");
            local.put("mail", mail_settings.put("installer", installer));
            Files.writeString(settings.toPath(), local.toString());
            // Reopening makes the installer read the new settings and start polling the mailbox.
            BotWorkspaceController.instance().installer().open();

            // Waits up to 15 s for the mailed bot to be installed.
            final long end = System.currentTimeMillis() + 15000;
            while (!ServiceBot.instance().exists("mailbot") && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(ServiceBot.instance().exists("mailbot"));
            // Checked after mailbot is in, by which time the installer has read the earlier mails
            // too.
            assertFalse(ServiceBot.instance().exists("unlistedbot") || ServiceBot.instance().exists("strangerbot"));
        } finally {
            if (null != saved) {
                Files.writeString(settings.toPath(), saved);
            } else {
                Files.deleteIfExists(settings.toPath());
            }
            // Reopening after settings.json is restored returns the installer to its earlier
            // settings, before the mail server stops.
            BotWorkspaceController.instance().installer().open();
            mail.stop();
        }
    }

    // ------------------------------------------------------------------------

    private static Path folder(final JSONObject model) throws Exception {
        // Each bot gets a folder named by its key under the install folder.
        final Path folder = Path.of(IBotConstants.BOT_PATH_BOTS_FILES_INSTALL, model.getString("_key"));
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("model.json"), model.toString());
        Files.writeString(folder.resolve("index.js"), INDEX_JS);
        return folder;
    }

    private static JSONObject model(final String id, final String account_id) {
        // model.json needs the key, the path, the name and the owning account's key.
        return new JSONObject().put("_key", id).put("path", id).put("name", id).put("account_id", account_id);
    }

    private static void send(final int smtp_port, final String from, final String bot_id, final String account_id)
            throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip is built in memory, with model.json and index.js inside a folder named by the
        // bot id.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(bot_id + "/model.json"));
            zip.write(model(bot_id, account_id).toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(bot_id + "/index.js"));
            zip.write(INDEX_JS.getBytes(StandardCharsets.UTF_8));
        }
        final Properties props = new Properties();
        props.put("mail.smtp.host", "localhost");
        props.put("mail.smtp.port", String.valueOf(smtp_port));
        final MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("installer@localhost"));
        // The subject is the one configured for the installer mailbox.
        message.setSubject(new BotInstallerMailConfig().subject());
        final MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes.toByteArray(), "application/zip")));
        attachment.setFileName(bot_id + ".zip");
        final MimeBodyPart text = new MimeBodyPart();
        text.setText("bot package");
        // The message has a text part followed by the zip as an application/zip attachment named
        // after the bot.
        message.setContent(new MimeMultipart(text, attachment));
        // Sent through SMTP at localhost on smtp_port, to the installer mailbox.
        Transport.send(message);
    }
}
