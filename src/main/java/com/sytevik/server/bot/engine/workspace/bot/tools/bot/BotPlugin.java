/*
 * Exposes the bot's attributes to scripts under the name "bot", fetching them from the owning bot
 * on every call.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.bot;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import org.taldaza.commons.util.JsonItem;

public class BotPlugin extends AbstractPlugin {
    public static final String NAME = "bot";

    public BotPlugin(final Bot bot) {
        super(bot);
    }

    @Override
    public String toString() {
        // Renders the attributes as text, so printing the plugin shows the bot's current attribute
        // values.
        return this.attributes().toString();
    }

    public JsonItem attributes() {
        return super.bot().attributes();
    }
}
