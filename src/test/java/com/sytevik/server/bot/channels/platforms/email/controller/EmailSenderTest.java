/*
 * Sends the account validation mail through EmailSender and reads it back from the test mail
 * server, checking recipient, sender, subject, content type and the confirm link.
 * ServerFixture.mail must run first so that the mail server is up. The method returns the address
 * it mailed, or an empty string when the account has none.
 */
package com.sytevik.server.bot.channels.platforms.email.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.deploy.config.ConfigHelper;
import com.sytevik.server.persistence.global.account.model.ModelAccount;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * The account validation mail goes out over SMTP (the test run's mail server, on the host and port of the
 * settings' mail.smtp) as the API sends it.
 */
class EmailSenderTest {

    @Test
    void sendsTheValidationLinkToTheAccountsEmailOnly() throws Exception {
        ServerFixture.mail();
        // The account has both a personal and a company address, so the test can show that only
        // the personal one is used.
        final ModelAccount account = new ModelAccount().lang("en").email("ann@example.org")
                .companyEmail("ann@corp.example.org");

        assertEquals("ann@example.org", EmailSender.sendEmailValidationLink(account));

        final MimeMessage[] received = ServerFixture.mailsTo("ann@example.org");
        assertEquals(1, received.length);
        // The company address gets nothing.
        assertEquals(0, ServerFixture.mailsTo("ann@corp.example.org").length);
        final MimeMessage mail = received[0];
        assertEquals(ConfigHelper.instance().mailStmp().infoFrom(), ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertEquals("Confirm your e-mail address", mail.getSubject());
        assertTrue(mail.getContentType().startsWith("text/html"), mail.getContentType());
        final String body = (String) mail.getContent();
        // The body must contain exactly the link that getUrlConfirmEmail builds for the account's
        // key.
        assertTrue(body.contains(EmailSender.getUrlConfirmEmail(account.key())), body);

        // no e-mail: nothing is sent
        assertEquals("", EmailSender.sendEmailValidationLink(new ModelAccount().lang("en")));
    }
}
