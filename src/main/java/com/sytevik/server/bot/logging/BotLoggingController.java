/*
 * Routes log messages either to a per-bot service log or to the platform log. Each call to
 * instance builds a new controller holding the given bot id and its own BotPlatformLogger. Every
 * logging method then makes the same choice. If the id has text, according to StringUtils.hasText,
 * the message goes to ServiceLog for that bot. Otherwise it goes to the platform logger, and warn
 * is mapped to that logger's warning method.
 */
package com.sytevik.server.bot.logging;

import com.sytevik.server.persistence.storebot.service.ServiceLog;

import org.taldaza.commons.util.StringUtils;

public class BotLoggingController {

    private final String _bot_id;
    private final BotPlatformLogger _logger;

    private BotLoggingController(String bot_id) {
        _bot_id = bot_id;
        // The platform logger is created even when a bot id is present, so each controller
        // registers the platform log file name once.
        _logger = new BotPlatformLogger();
    }

    public void error(final String context, final Throwable error) {
        if (StringUtils.hasText(_bot_id)) {
            ServiceLog.instance(_bot_id).error(context, error);
        } else {
            _logger.error(context, error);
        }
    }

    public void error(final String context, final String error) {
        if (StringUtils.hasText(_bot_id)) {
            ServiceLog.instance(_bot_id).error(context, error);
        } else {
            _logger.error(context, error);
        }
    }

    public void warn(final String context, final String message) {
        if (StringUtils.hasText(_bot_id)) {
            ServiceLog.instance(_bot_id).warn(context, message);
        } else {
            _logger.warning(context, message);
        }
    }

    public void info(final String context, final String message) {
        if (StringUtils.hasText(_bot_id)) {
            ServiceLog.instance(_bot_id).info(context, message);
        } else {
            _logger.info(context, message);
        }
    }

    public void debug(final String context, final String message) {
        if (StringUtils.hasText(_bot_id)) {
            ServiceLog.instance(_bot_id).debug(context, message);
        } else {
            _logger.debug(context, message);
        }
    }

    // ------------------------------------------------------------------------
    //                      S T A T I C
    // ------------------------------------------------------------------------

    public static BotLoggingController instance(String bot_id) {
        // Nothing is cached, so two calls with the same id return separate controllers that write
        // to the same destinations.
        return new BotLoggingController(bot_id);
    }

}
