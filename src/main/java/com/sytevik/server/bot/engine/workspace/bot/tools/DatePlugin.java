/*
 * Date helper for bot scripts. It returns the current time as epoch milliseconds text, formatted
 * with a caller's pattern, or formatted for the bot's locale.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import java.util.Locale;

import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.StringUtils;

public class DatePlugin extends AbstractPlugin {

    // region Fields

    public final static String NAME = "date";

    // endregion

    // region Constructors

    public DatePlugin(final Bot bot) {
        super(bot);
    }

    // endregion

    // region IPlugin

    public String now() {
        // Concatenating with "" turns the long millisecond value from Date.getTime into its
        // decimal string.
        return DateUtils.now().getTime()+"";
    }

    public String nowFmt(final Object pattern) {
        // Only a String with text is used as a pattern. Null, blank text or any other type, such
        // as a number passed from a script, falls back to "yyyyMMdd".
        if(pattern instanceof String && StringUtils.hasText((String)pattern)){
            return FormatUtils.formatDate(DateUtils.now(), (String)pattern);
        }
        return FormatUtils.formatDate(DateUtils.now(), "yyyyMMdd");
    }

    public String nowLocale(){
        final Locale locale = super.bot().locale();
        // The locale is taken from the bot on each call, so output follows the bot's current
        // locale.
        return FormatUtils.formatDate(DateUtils.now(), locale);
    }

    // endregion

}
