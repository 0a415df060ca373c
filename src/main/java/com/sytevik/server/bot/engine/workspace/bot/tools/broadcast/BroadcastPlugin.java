/*
 * Lets scripts send messages through the bot's broadcast service in three ways: to tags and
 * channels with an optional schedule, back to the sender, or to one named target. Each public
 * method first normalizes its message argument. A String is taken as a statement id and evaluated
 * through the bot's statements, and anything else is converted directly to a JSON array. Failures
 * are logged to the program logger and reported to the script as false instead of being thrown.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.broadcast;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.tools.profile.ProfilePlugin;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import org.json.JSONArray;
import org.taldaza.ext.script.utils.Converter;

public class BroadcastPlugin extends AbstractPlugin {
    public static final String NAME = "broadcast";

    public BroadcastPlugin(final Bot bot) {
        super(bot);
    }

    public String getName() {
        return super.bot().channel().name();
    }

    /**
     * Tags and channels are each converted to a JSON array when given and passed as null when
     * absent, while the schedule strings go through unchanged. Returns true once the broadcast
     * service accepts the call.
     */
    public boolean send(Object message_or_statement, Object tag_or_array, Object channel_or_array, String sched_time, String sched_date) {
        try {
            JSONArray messages;
            // A String is never sent literally: it names a statement whose evaluated result
            // becomes the message list.
            if (message_or_statement instanceof String) {
                messages = Converter.toJsonArray(this.eval((String) message_or_statement));
            } else {
                messages = Converter.toJsonArray(message_or_statement);
            }
            JSONArray tags;
            if (null != tag_or_array) {
                tags = Converter.toJsonArray(tag_or_array);
            } else {
                tags = null;
            }
            JSONArray channels;
            if (null != channel_or_array) {
                channels = Converter.toJsonArray(channel_or_array);
            } else {
                channels = null;
            }
            super.bot().broadcast().send(messages, tags, channels, sched_time, sched_date);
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

    private Object eval(final String statement_id) {
        return super.bot().statements().eval(statement_id);
    }

    /**
     * Replies to the sender through the broadcast service, with no tags, channels or schedule.
     */
    public boolean direct(Object message_or_statement) {
        try {
            JSONArray messages;
            if (message_or_statement instanceof String) {
                messages = Converter.toJsonArray(this.eval((String) message_or_statement));
            } else {
                messages = Converter.toJsonArray(message_or_statement);
            }
            super.bot().broadcast().replyToSender(messages);
            return true;
        } catch (Throwable t) {
            super.bot().programLogger().error("direct", t);
            return false;
        }
    }

    /**
     * Sends to one target on a given channel and channel bot, passing the language along
     * unchanged. It normalizes messages and handles errors the same way as the other methods.
     */
    public boolean direct(String channel_bot_id, String channel, String target_id, String lang, Object message_or_statement) {
        try {
            JSONArray messages;
            if (message_or_statement instanceof String) {
                messages = Converter.toJsonArray(this.eval((String) message_or_statement));
            } else {
                messages = Converter.toJsonArray(message_or_statement);
            }
            super.bot().broadcast().direct(channel_bot_id, channel, target_id, lang, messages);
            return true;
        } catch (Throwable t) {
            super.bot().programLogger().error("direct", t);
            return false;
        }
    }


}
