/*
 * Installs a bot whose config/config.json points $email.send at the test mail server. The bot is
 * asked twice, once for each form of the call, and the messages that arrive are checked. A plain
 * string goes to the config's owner address with a default subject. An object names its own
 * recipient and subject and carries the user's address and name. Both calls must return true to
 * the script before any mail is read back.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.deploy.config.ConfigHelper;
import com.sytevik.server.deploy.config.ConfigMailSmtp;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A bot's script sends mail with $email.send over the SMTP connection of its config/config.json (the test run's
 * mail server, on the host and port of the settings' mail.smtp).
 */
class EmailPluginTest {

    /**
     * Read once. The bot config below points at its connection host and port, so the bot mails the
     * test server.
     */
    private static final ConfigMailSmtp SMTP = ConfigHelper.instance().mailStmp();

    @Test
    void aBotScriptMailsItsOwnerOrTheGivenRecipient() throws Exception {
        ServerFixture.start();
        // The mail server account matches the username and password in the bot config, so the
        // bot's SMTP login succeeds.
        ServerFixture.mail().setUser("mailbot@example.com", "secret");
        final JSONObject account = ServerFixture.register("emailplugin-owner@example.com");
        // mail.send holds the connection. addresses.owner is where a mail goes when the script
        // names no recipient.
        final JSONObject config = new JSONObject().put("mail", new JSONObject()
                .put("send", new JSONObject().put("host", SMTP.connectionHost()).put("port", SMTP.connectionPort())
                        .put("username", "mailbot@example.com").put("password", "secret"))
                .put("addresses", new JSONObject().put("owner", "plugin-boss@example.com")));
        // 'plain' sends the bare string. Any other text is sent as an object with a subject, a
        // recipient and the sender's address and names. The result of $email.send is echoed back.
        ServerFixture.installBot(new JSONObject().put("_key", "emailpluginbot").put("path", "emailpluginbot")
                        .put("name", "Mail").put("account_id", account.getString("_key")),
                Map.of("config/config.json", config.toString(), "index.js", "var bot = {onText: function (r) {"
                        + " var sent = r.text() == 'plain' ? $email.send('plain body') : $email.send({text: r.text(),"
                        + " subject: 'Contact', recipient: 'sales@example.com', email: 'ann@example.org',"
                        + " first_name: 'Ann', last_name: 'Lee'}); return {text: 'sent: ' + sent}; }}; bot;"));

        // Both requests come from one sender, and each reply must be 'sent: true'.
        for (String text : new String[]{"plain", "please call me"}) {
            final String request = new JSONObject().put("bot_id", "emailpluginbot").put("type", "text")
                    .put("sender_id", "mailer1").put("text", text).toString();
            assertEquals("sent: true", new JSONObject(ServerFixture.post("/hook/api/",
                    Map.of("app_token", ServerFixture.TOKEN, "request", request)).body()).getString("text"));
        }

        // Only the first mail held for each address is read.
        final MimeMessage[] mails = {ServerFixture.mailsTo("plugin-boss@example.com")[0],
                ServerFixture.mailsTo("sales@example.com")[0]};
        // a plain text goes to the config's owner, under the default subject, from the SMTP user
        assertEquals("plugin-boss@example.com", ((InternetAddress) mails[0].getAllRecipients()[0]).getAddress());
        // The From address is the SMTP username from the config.
        assertEquals("mailbot@example.com", ((InternetAddress) mails[0].getFrom()[0]).getAddress());
        assertEquals("Email from bot: 'emailpluginbot'", mails[0].getSubject());
        // The content is cast to String, so the body is plain text. The body is also the failure
        // message.
        assertTrue(((String) mails[0].getContent()).contains("Message: 'plain body'"), (String) mails[0].getContent());
        // an object names recipient and subject; the user's data given with it signs the mail and is its reply-to
        assertEquals("sales@example.com", ((InternetAddress) mails[1].getAllRecipients()[0]).getAddress());
        assertEquals("Contact", mails[1].getSubject());
        // The user's address from the object becomes Reply-To, not From.
        assertEquals("ann@example.org", ((InternetAddress) mails[1].getReplyTo()[0]).getAddress());
        final String body = (String) mails[1].getContent();
        assertTrue(body.contains("Message From: 'Ann Lee'") && body.contains("Message: 'please call me'"), body);
    }
}
