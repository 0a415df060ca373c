/*
 * Lets scripts post messages to the bot's channel group. A String argument is treated as a
 * statement id and evaluated, other values are converted straight to a JSON array, and the result
 * is handed to the channel's group send.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.channel;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.tools.profile.ProfilePlugin;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import org.json.JSONArray;
import org.taldaza.ext.script.utils.Converter;

public class ChannelPlugin extends AbstractPlugin {
    public static final String NAME = "channel";

    public ChannelPlugin(final Bot bot) {
        super(bot);
    }

    public String getName() {
        return super.bot().channel().name();
    }

    /**
     * Returns true after the channel accepts the messages. Returns false if evaluation, conversion
     * or sending throws, and the error is logged rather than rethrown.
     */
    public boolean send(Object message_or_statement) {
        try {
            JSONArray messages;
            if (message_or_statement instanceof String) {
                messages = Converter.toJsonArray(this.eval((String) message_or_statement));
            } else {
                messages = Converter.toJsonArray(message_or_statement);
            }
            super.bot().channel().sendGroup(messages);
            return true;
        } catch (Throwable t) {
            super.bot().programLogger().error("send", t);
            return false;
        }
    }

    //--------------------------------------------------------------------------
    // p r i v a t e
    //--------------------------------------------------------------------------

    private ProfilePlugin getProfilePlugin() {
        return (ProfilePlugin) super.bot().programContextObject("profile");
    }

    /**
     * Resolves a statement id through the bot's statements; send uses it for String arguments.
     */
    private Object eval(final String statement_id) {
        return super.bot().statements().eval(statement_id);
    }
}
