/*
 * Plugin that BotPluginController registers under the key NAME; it adds nothing beyond passing its
 * bot to the base class.
 */
package com.sytevik.server.bot.engine.workspace.plugins.db.mongo;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

public class PluginMongoDB extends AbstractPlugin {

    // region fields
    public static final String NAME = "mongodb";
    // endregion

    // region constructor
    public PluginMongoDB(final Bot bot) {
        super(bot);
    }
    // endregion
}
