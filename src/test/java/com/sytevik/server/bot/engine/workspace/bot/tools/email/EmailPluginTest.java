package com.sytevik.server.bot.engine.workspace.bot.tools.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.sytevik.server.ServerFixture;
import com.sytevik.server.deploy.config.ConfigHelper;
import com.sytevik.server.deploy.config.ConfigMailSmtp;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * A bot's script sends mail with $email.send over the SMTP connection of its config/config.json (a GreenMail
 * server on the host and port of the settings' mail.smtp).
 */
class EmailPluginTest {

    private static final ConfigMailSmtp SMTP = ConfigHelper.instance().mailStmp();

    @RegisterExtension
    static final GreenMailExtension MAIL_SERVER = new GreenMailExtension(
            new ServerSetup(SMTP.connectionPort(), SMTP.connectionHost(), ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("mailbot@example.com", "secret"));

    @Test
    void aBotScriptMailsItsOwnerOrTheGivenRecipient() throws Exception {
        ServerFixture.start();
        final JSONObject account = ServerFixture.register("emailplugin-owner@example.com");
        final JSONObject config = new JSONObject().put("mail", new JSONObject()
                .put("send", new JSONObject().put("host", SMTP.connectionHost()).put("port", SMTP.connectionPort())
                        .put("username", "mailbot@example.com").put("password", "secret"))
                .put("addresses", new JSONObject().put("owner", "owner@example.com")));
        ServerFixture.installBot(new JSONObject().put("_key", "emailpluginbot").put("path", "emailpluginbot")
                        .put("name", "Mail").put("account_id", account.getString("_key")),
                Map.of("config/config.json", config.toString(), "index.js", "var bot = {onText: function (r) {"
                        + " var sent = r.text() == 'plain' ? $email.send('plain body') : $email.send({text: r.text(),"
                        + " subject: 'Contact', recipient: 'sales@example.com', email: 'ann@example.org',"
                        + " first_name: 'Ann', last_name: 'Lee'}); return {text: 'sent: ' + sent}; }}; bot;"));

        for (String text : new String[]{"plain", "please call me"}) {
            final String request = new JSONObject().put("bot_id", "emailpluginbot").put("type", "text")
                    .put("sender_id", "mailer1").put("text", text).toString();
            assertEquals("sent: true", new JSONObject(ServerFixture.post("/hook/api/",
                    Map.of("app_token", ServerFixture.TOKEN, "request", request)).body()).getString("text"));
        }

        assertTrue(MAIL_SERVER.waitForIncomingEmail(5000, 2));
        final MimeMessage[] mails = MAIL_SERVER.getReceivedMessages();
        // a plain text goes to the config's owner, under the default subject, from the SMTP user
        assertEquals("owner@example.com", ((InternetAddress) mails[0].getAllRecipients()[0]).getAddress());
        assertEquals("mailbot@example.com", ((InternetAddress) mails[0].getFrom()[0]).getAddress());
        assertEquals("Email from bot: 'emailpluginbot'", mails[0].getSubject());
        assertTrue(((String) mails[0].getContent()).contains("Message: 'plain body'"), (String) mails[0].getContent());
        // an object names recipient and subject; the user's data given with it signs the mail and is its reply-to
        assertEquals("sales@example.com", ((InternetAddress) mails[1].getAllRecipients()[0]).getAddress());
        assertEquals("Contact", mails[1].getSubject());
        assertEquals("ann@example.org", ((InternetAddress) mails[1].getReplyTo()[0]).getAddress());
        final String body = (String) mails[1].getContent();
        assertTrue(body.contains("Message From: 'Ann Lee'") && body.contains("Message: 'please call me'"), body);
    }
}
