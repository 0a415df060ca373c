/*
 * Forwards log output from the script program to a per-bot logging controller keyed by the owning
 * bot's id, tagging every entry as "javascript". handle() joins the values, resolves the bot id
 * through botId(), then picks the controller method by level. Without a usable id it writes to the
 * class's own logger instead.
 */
package com.sytevik.server.bot.engine.workspace.bot;

import com.sytevik.server.bot.logging.BotLoggingController;

import org.taldaza.commons.logging.Level;
import org.taldaza.commons.logging.util.LoggingUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.program.ProgramLogger;

@SuppressWarnings({"unused", "WeakerAccess", "StringConcatenationMissingWhitespace"})
public class BotLogger extends ProgramLogger {

    // -------------------------------------------------
    // F I E L D
    // -------------------------------------------------

    private final Bot _bot;

    // -------------------------------------------------
    // C O N S T R U C T O R
    // -------------------------------------------------

    public BotLogger(final Bot bot) {
        super();
        this._bot = bot;
    }

    // -------------------------------------------------
    // L O G G E R
    // -------------------------------------------------

    @Override
    protected void handle(final Level level, final Object... values) {
        // The values are joined with a tab separator, so ("a", 1) becomes "a\t1".
        final String message = StringUtils.toString(values, "\t");
        final String bot_id = this.botId();
        if (StringUtils.hasText(bot_id)) {
            // detect tag
            final String tag = "javascript";
            // SEVERE maps to error, WARNING to warn and INFO to info. Any other level, such as
            // FINE, goes to debug.
            if (Level.SEVERE.equals(level)) {
                BotLoggingController.instance(bot_id).error(tag, message);
            } else if (Level.WARNING.equals(level)) {
                BotLoggingController.instance(bot_id).warn(tag, message);
            } else if (Level.INFO.equals(level)) {
                BotLoggingController.instance(bot_id).info(tag, message);
            } else {
                BotLoggingController.instance(bot_id).debug(tag, message);
            }
        } else {
            // The fallback keeps the original level and adds a fixed prefix to the message.
            LoggingUtils.getLogger(this)
                    .log(level, "THIS MESSAGE SHOULD BE LOGGED INTO BOT LOGGING REPO: " + message);
        }

    }

    // -------------------------------------------------
    // P R I V A T E
    // -------------------------------------------------

    /**
     * get bot id
     *
     * @return string bot id
     */
    private String botId() {
        // Any throwable from id() yields "", which sends handle() to the fallback branch rather
        // than failing the log call.
        try {
            return this._bot.id();
        } catch (Throwable ignored) {
        }
        return "";
    }
}
