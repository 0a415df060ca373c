/*
 * Sends email on behalf of a script. send accepts plain text or an object with text, subject and
 * recipient fields, and sendEmail builds a message from the bot's user profile and hands it to the
 * bot's mail service. When no recipient is given, the first address configured under "owner" is
 * used. Errors are logged and reported as false.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.email;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.models.config.mail.BotConfigMail;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.utils.Converter;

public class EmailPlugin extends AbstractPlugin {
    public static final String NAME = "email";
    private static final String FLD_SUBJECT = "subject";
    private static final String FLD_TEXT = "text";
    private static final String FLD_EMAIL = "email";
    private static final String FLD_RECIPIENT = "recipient";
    private static final String TPL_MESSAGE = "Message From: '%s'\nEmail: '%s'\nDate:'%s'\nMessage: '%s'";

    public EmailPlugin(final Bot bot) {
        super(bot);
    }

    public BotConfigMail emails() {
        return super.bot().email().emails();
    }

    /**
     * A String becomes the text field alone, so no subject is set and the owner fallback supplies
     * the recipient.
     */
    public boolean send(final Object text_or_object) {
        try {
            if (text_or_object instanceof String) {
                final JsonItem params = new JsonItem().put(FLD_TEXT, text_or_object);
                this.sendEmail(params);
                return true;
            }
            final JsonItem params = Converter.toJsonItem(text_or_object);
            this.sendEmail(params);
            return true;
        } catch (Throwable t) {
            super.bot().programLogger().error("send", t);
            return false;
        }
    }

    private void sendEmail(final JsonItem params) {
        final String text = params.getString(FLD_TEXT);
        final String subject = params.getString(FLD_SUBJECT);
        final String recipient = params.has(FLD_RECIPIENT) ? params.getString(FLD_RECIPIENT) : this.emails().first("owner");
        // controlla il testo
        if (StringUtils.hasText(text)) {
            // This runs only when the text has content; otherwise nothing is sent, yet send still
            // returns true. The whole parameter object goes to the user profile's addData, and the
            // returned user supplies the sender address and name.
            final ModelUser user = super.bot().userProfile().addData(params.json());
            final String from_email = user.email();
            final String user_name = user.firstName() + " " + user.lastName();
            final String date = FormatUtils.formatDate(DateUtils.now());
            // Fills the template in the order name, address, date and text, with the date taken
            // from the current time.
            final String message = FormatUtils.format(TPL_MESSAGE, user_name, from_email, date, text);
            super.bot().email().send(from_email, recipient, subject, message);
        }
    }
}
