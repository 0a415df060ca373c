/*
 * Sends plain-text email on a bot's behalf over SMTP, using the bot's mail configuration, which is
 * fetched on first use and then kept. Every send overload ends in sendEmailTo. sendEmailTo does
 * nothing when the send configuration is invalid, and otherwise builds one SmtpRequest per
 * recipient. Failures, including addresses rejected by the format check, go to the bot's program
 * logger and are never thrown to the caller.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.models.config.mail.BotConfigMail;
import com.sytevik.server.bot.engine.workspace.bot.models.config.mail.BotConfigMailSend;

import org.ly.ext.mail.SmtpRequest;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.RegExpUtils;
import org.taldaza.commons.util.StringUtils;

public class BotEmail extends AbstractBotController {

    private static final String FLD_OWNER = "owner";
    /**
     * The %s receives the bot id.
     */
    private static final String DEF_SUBJECT = "Email from bot: '%s'";

    /**
     * Stays null until config() fills it on first use.
     */
    private BotConfigMail __config;

    public BotEmail(Bot bot) {
        super(bot);
    }


    // --------------------------------------------------------------------------------
    //region PUBLIC
    // --------------------------------------------------------------------------------

    public BotConfigMail emails() {
        return config();
    }

    public void send(String message) {
        // The recipient is the first address configured under "owner". If it is not a valid
        // address, the failure only appears in the log.
        String recipient = config().first(FLD_OWNER);
        send(recipient, message);
    }

    public void send(String recipient, String message) {
        send(recipient, getDefaultSubject(), message);
    }

    public void send(String recipient, String subject, String message) {
        // An empty reply-to makes message() fall back to the SMTP username.
        sendEmailTo("", new String[]{recipient}, subject, message);
    }

    public void send(String from, String recipient, String subject, String message) {
        sendEmailTo(from, new String[]{recipient}, subject, message);
    }
    // endregion


    // --------------------------------------------------------------------------------
    //region PRIVATE
    // --------------------------------------------------------------------------------

    private BotConfigMail config() {
        if (null == __config) {
            __config = super.bot().config().mail();
        }
        return __config;
    }

    private String getDefaultSubject() {
        return FormatUtils.format(DEF_SUBJECT, super.bot().id());
    }

    private void sendEmailTo(String reply_to, String[] recipients, String subject, String message) {
        BotConfigMailSend config = config().send();
        // With an invalid configuration nothing is sent and nothing is logged.
        if (config.isValid()) {
            for (String recipient : recipients) {
                sendEmailTo(config, reply_to, recipient, subject, message);
            }
        }
    }

    private void sendEmailTo(BotConfigMailSend config, String reply_to, String recipient, String subject, String body) {
        try {
            if (!RegExpUtils.isValidEmail(recipient)) {
                // Thrown only to be caught below, so an invalid address only shows up as a logged
                // error.
                throw new Exception(
                        FormatUtils.format("EMAIL NOT SENT: '%s' is not a valid email address.", recipient));
            }
            SmtpRequest  message = message(config, reply_to);
            message.address(recipient);
            // An empty subject falls back to the default subject with the bot id.
            message.subject(StringUtils.hasText(subject) ? subject : getDefaultSubject());
            message.bodyText(body);
            message.send();
        } catch (Throwable t) {
            super.bot().programLogger().error("sendEmail", t);
        }
    }

    private org.ly.ext.mail.SmtpRequest  message(BotConfigMailSend config, String reply_to) {
        // A new request is built per recipient, so each message carries exactly one address.
        org.ly.ext.mail.SmtpRequest  message = new org.ly.ext.mail.SmtpRequest ();
        message.host(config.host());
        message.port(config.port());
        message.tls(config.isTLS());
        message.ssl(config.isSSL());
        message.user(config.username());
        message.password(config.password());
        // The sender is always the SMTP username; the from argument of the public send only
        // becomes the reply-to.
        message.from(config.username());
        message.replyTo(StringUtils.hasText(reply_to) ? reply_to : config.username());
        return message;
    }
    // endregion

}
