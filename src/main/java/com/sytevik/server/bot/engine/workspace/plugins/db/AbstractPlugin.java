/*
 * Base class for plugins that keeps the bot a plugin was built for and lets subclasses read the
 * bot, its id, and whether one is present.
 */
package com.sytevik.server.bot.engine.workspace.plugins.db;

import com.sytevik.server.bot.engine.workspace.bot.Bot;

public abstract class AbstractPlugin {

    // region fields
    private final Bot _bot;
    // endregion

    // region constructor
    public AbstractPlugin(final Bot bot) {
        _bot = bot;
    }
    // endregion

    // region protected methods
    protected Bot bot() {
        return _bot;
    }

    protected String botId() {
        // A null bot gives an empty id instead of failing.
        return null != _bot ? _bot.id() : "";
    }

    protected boolean hasBot() {
        return null != _bot;
    }
    // endregion


}
