/*
 * Lets bot logic send messages through the workspace broadcast task in three ways: to tagged
 * audiences (now or on a schedule), straight back to the sender of the current request, or
 * directly to a chosen recipient on a channel. send fills empty tag and channel arrays from the
 * current request and builds a ModelTaskBroadcast. It stores that model when a time or date is
 * given, and otherwise hands it to the broadcast controller at once. Null or empty messages are
 * dropped silently by all three sending methods.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.tasks.impl.broadcast.TaskBroadcastController;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskBroadcast;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskBroadcast;

import org.json.JSONArray;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * broadcasts a message
 */
public class BotBroadcast extends AbstractBotController {

    /**
     * Broadcast controller looked up once at construction; isActive only reports whether this
     * lookup returned one.
     */
    private final TaskBroadcastController _broadcast;

    public BotBroadcast(Bot bot) {
        super(bot);
        _broadcast = BotWorkspaceController.instance().broadcast();
    }

    public boolean isActive() {
        return null != _broadcast;
    }

    /**
     * tags and channels are changed in place when empty, so the caller's arrays hold the added
     * sender id or channel afterwards. Both arrays must be non-null because their length is read
     * directly.
     */
    public void send(JSONArray message, JSONArray tags, JSONArray channels, String sched_time, String sched_date) {
        if (null != message && message.length() > 0) {

            // check tags
            if (tags.length() == 0) {
                // With no tags, the broadcast is tagged with the current request's sender id. With
                // no request, or a blank sender, tags stays empty.
                String recipient_id = getSenderId();
                if (StringUtils.hasText(recipient_id)) {
                    tags.put(recipient_id);
                }
            }

            // check channels
            if (channels.length() == 0) {
                // With no channels, the current request's channel is added; nothing is added when
                // there is no request.
                String channel = getChannel();
                if (StringUtils.hasText(channel)) {
                    channels.put(channel);
                }
            }

            String bot_id = super.botId();
            String lang = super.lang();
            ModelTaskBroadcast model_message = new ModelTaskBroadcast();
            model_message.botId(bot_id);
            model_message.tags(tags);
            model_message.message(message);
            model_message.schedTime(sched_time);
            model_message.schedDate(sched_date);

            // A non-blank value in either field makes the broadcast scheduled. For example, a
            // sched_time with an empty sched_date is still stored rather than sent.
            if (StringUtils.hasText(sched_time) || StringUtils.hasText(sched_date)) {
                // a scheduled broadcast waits in the store until the broadcast task finds it due
                ServiceTaskBroadcast.instance().upsert(model_message);
            } else {
                // Unscheduled broadcasts go out immediately through the controller fetched again
                // from the workspace.
                BotWorkspaceController.instance().broadcast().sendBroadcast(model_message);
            }
        }
    }

    public void replyToSender(JSONArray message) {
        if (null != message && message.length() > 0) {
            // The reply reverses the inbound addressing: the request's recipient becomes the bot's
            // platform id and its sender becomes the recipient, on the same channel. Without a
            // request all three values are null and are passed on as is.
            String channel = super.getChannel();
            String bot_platform_id = super.getRecipientId();
            String recipient_id = super.getSenderId();
            String lang = super.lang();
            BotWorkspaceController.instance().broadcast().sendDirect(channel, bot_platform_id, recipient_id, lang, message);
        }
    }

    public void direct(String channel_bot_id, String channel, String recipient_id, String lang, JSONArray message) {
        if (null != message && message.length() > 0) {
            // eventually use model id
            String bot_platform_id = StringUtils.hasText(channel_bot_id)
                    ? channel_bot_id
                    : CollectionUtils.get(super.bot().model().uid(channel), 0);
            // bot_platform_id is channel_bot_id when it is given, otherwise the first uid the bot
            // model lists for the channel. When both are blank, the message is dropped without
            // error.
            if (StringUtils.hasText(bot_platform_id)) {
                BotWorkspaceController.instance().broadcast().sendDirect(channel, bot_platform_id, recipient_id, lang, message);
            }
        }
    }
}
