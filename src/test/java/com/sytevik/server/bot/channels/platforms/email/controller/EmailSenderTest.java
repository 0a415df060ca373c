package com.sytevik.server.bot.channels.platforms.email.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.sytevik.server.deploy.config.ConfigHelper;
import com.sytevik.server.deploy.config.ConfigMailSmtp;
import com.sytevik.server.persistence.global.account.model.ModelAccount;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The account validation mail goes out over SMTP (a GreenMail server on the host and port of the settings'
 * mail.smtp) as the API sends it.
 */
class EmailSenderTest {

    private static final ConfigMailSmtp SMTP = ConfigHelper.instance().mailStmp();

    @RegisterExtension
    static final GreenMailExtension MAIL_SERVER = new GreenMailExtension(
            new ServerSetup(SMTP.connectionPort(), SMTP.connectionHost(), ServerSetup.PROTOCOL_SMTP));

    @Test
    void sendsTheValidationLinkOnlyToAnAccountWithACompanyEmail() throws Exception {
        final ModelAccount account = new ModelAccount().lang("en").companyEmail("ann@example.org");

        assertEquals("ann@example.org", EmailSender.sendEmailValidationLink(account));

        final MimeMessage[] received = MAIL_SERVER.getReceivedMessages();
        assertEquals(1, received.length);
        final MimeMessage mail = received[0];
        assertEquals("ann@example.org", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
        assertEquals(SMTP.infoFrom(), ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertEquals("Confirm your e-mail address", mail.getSubject());
        assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());
        final String body = (String) mail.getContent();
        assertTrue(body.contains(EmailSender.getUrlConfirmEmail(account.key())), body);

        // no company e-mail: nothing is sent
        assertEquals("", EmailSender.sendEmailValidationLink(new ModelAccount().lang("en")));
        assertEquals(1, MAIL_SERVER.getReceivedMessages().length);
    }
}
