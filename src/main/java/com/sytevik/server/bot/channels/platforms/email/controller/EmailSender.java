package com.sytevik.server.bot.channels.platforms.email.controller;

import com.sytevik.server.app.templates.Templates;
import com.sytevik.server.deploy.config.ConfigHelper;
import com.sytevik.server.deploy.config.ConfigMailSmtp;
import com.sytevik.server.persistence.global.account.model.ModelAccount;

import java.util.HashMap;
import java.util.Map;

import org.ly.ext.mail.SmtpRequest;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.MapBuilder;
import org.taldaza.commons.util.RegExpUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * Sends HTML emails built from templates. SMTP settings are read once, when the class loads.
 */
public class EmailSender {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // statics
    ///////////////////////////////////////////////////////////////////////////////////////////

    // TEMPLATES
    public static final String TPL_CONFIRM_ACCOUNT = "emails/confirm_account";
    public static final String TPL_CONFIRM_ACCOUNT_COMPANY = "emails/confirm_account";

    private static final String HOST = "https://localhost:4000";
    public static final Map<String, String> PARAMS_CONFIRM_ACCOUNT = MapBuilder
            .createSS()
            .put("LINK", HOST.concat("/account/validate_company_email/:app_token/:key"))
            .toMap();

    public static final Map<String, String> PARAMS_CONFIRM_COMPANY_ACCOUNT = MapBuilder
            .createSS()
            .put("LINK", HOST.concat("/account/validate_company_email/:app_token/:key"))
            .toMap();


    ///////////////////////////////////////////////////////////////////////////////////////////
    // members
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static final ConfigMailSmtp _config = ConfigHelper.instance().mailStmp();

    ///////////////////////////////////////////////////////////////////////////////////////////
    // static
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * invia l'email di conferma account
     */
    public static String sendEmailValidationLink(final ModelAccount item) {
        // A null account falls back to "en" and an empty address, so nothing is sent and "" is
        // returned.
        final String lang = (null != item) ? item.lang() : "en";
        final String email = (null != item) ? item.email() : "";
        // Returns the address the mail went to, or "" when the account has no email.
        if (StringUtils.hasText(email)) {
            final Map<String, String> params = MapBuilder
                    .createSS()
                    .put("LINK", getUrlConfirmEmail(item.key()))
                    .toMap();
            sendTemplate(TPL_CONFIRM_ACCOUNT, lang, email, params);
            return email;
        }
        return "";
    }

    /**
     * Same flow as above, to the company e-mail, with the link to the company validation endpoint.
     */
    public static String sendCompanyEmailValidationLink(final ModelAccount item) {
        final String lang = (null != item) ? item.lang() : "en";
        final String email = (null != item) ? item.companyEmail() : "";
        if (StringUtils.hasText(email)) {
            final Map<String, String> params = MapBuilder
                    .createSS()
                    .put("LINK", getUrlConfirmCompanyEmail(item.key()))
                    .toMap();
            sendTemplate(TPL_CONFIRM_ACCOUNT, lang, email, params);
            return email;
        }
        return "";
    }

    /**
     * invia il template di email all'indirizzo specificato
     *
     * @param template nome del template
     * @param lang     linguaggio selezionato
     * @param email    destinatario
     */
    public static void sendTemplate(final String template, final String lang, final String email) {
        // Sends the template with no variables.
        sendTemplate(template, lang, email, new HashMap<>());
    }

    /**
     * invia il template di email all'indirizzo specificato
     *
     * @param template nome del template
     * @param lang     linguaggio selezionato
     * @param email    destinatario
     */
    public static void sendTemplate(final String template, final String lang, final String email, final Map<String, String> vars) {
        // An invalid address is skipped silently, with no exception and no return value to signal
        // it.
        if (RegExpUtils.isValidEmail(email)) {
            final String s = Templates.instance().getTemplateHTML(lang, template, vars);
            final String subject = Templates.instance().getSubject(lang, template, vars);
            // A template that renders to empty text is not sent.
            if (StringUtils.hasText(s)) {
                // An empty reply_to makes message() use the configured reply-to address.
                final SmtpRequest email_msg = message("");
                email_msg.subject(subject);
                email_msg.bodyHtml(s);
                email_msg.address(email);
                email_msg.send();
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////
    // URL BUILDERS
    /////////////////////////////////////////////////////////////////////////

    /**
     * url per l'api di conferma indirizzo email dopo la iscrizione
     */
    public static String getUrlConfirmEmail(final String account_key) {
        // Example: with account key "k1" this gives apiHost +
        // "/api/account/validate_email/%3CDEFAULT_TOKEN%3E/k1" (the URL-encoded "<DEFAULT_TOKEN>",
        // a token TokenController accepts).
        return FormatUtils.format("%s/api/account/validate_email/%s/%s",
                ConfigHelper.instance().apiHost(),
                "%3CDEFAULT_TOKEN%3E",
                account_key);
    }

    /**
     * Example: with account key "k1" this gives apiHost +
     * "/api/account/validate_company_email/%3CDEFAULT_TOKEN%3E/k1".
     */
    public static String getUrlConfirmCompanyEmail(final String account_key) {
        return FormatUtils.format("%s/api/account/validate_company_email/%s/%s",
                ConfigHelper.instance().apiHost(),
                "%3CDEFAULT_TOKEN%3E",
                account_key);
    }

    /**
     * crea una nuova email SMTP per il mittente
     *
     * @param reply_to rispondi a
     * @return SmtpRequest
     */
    private static SmtpRequest message(final String reply_to) {
        // Each call builds a new request from the shared SMTP config, so no request state carries
        // over between mails.
        final SmtpRequest message = new SmtpRequest();
        message.host(_config.connectionHost());
        message.port(_config.connectionPort());
        message.tls(_config.connectionIsTLS());
        message.ssl(_config.connectionIsSSLS());
        message.user(_config.connectionUsername());
        message.password(_config.connectionPassword());
        message.from(_config.infoFrom());
        message.replyTo(StringUtils.hasText(reply_to) ? reply_to : _config.infoReplyTo());
        return message;
    }


}
