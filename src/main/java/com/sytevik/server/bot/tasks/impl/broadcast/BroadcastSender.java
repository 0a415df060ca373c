/*
 * Delivers broadcast message arrays to bot users off the calling thread. One path takes a stored
 * broadcast item, loads the bot's config, walks its subscribers and sends to each enabled one
 * whose tags match. The other path sends directly to a single recipient. Both paths build an
 * inbound request of type broadcast, let BotInstanceManager supply a Bot for it, issue the
 * request, and push the messages through the bot's channel in the response callback. Failures are
 * logged through the emitter and are not thrown to callers.
 */
package com.sytevik.server.bot.tasks.impl.broadcast;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.global.install.model.ModelBot;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskBroadcast;
import com.sytevik.server.persistence.storebot.model.ModelSubscriber;
import com.sytevik.server.persistence.storebot.service.ServiceSubscriber;

import org.json.JSONArray;
import org.taldaza.commons.async.Async;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.StringUtils;

public class BroadcastSender extends AbstractLogEmitter {

    // ------------------------------------------------------------------------
    //                      p u b l i c   m e t h o d s
    // ------------------------------------------------------------------------

    public void send(final ModelTaskBroadcast item) {
        if (null != item) {
            // The work is handed to Async so the caller returns at once; a null item is ignored
            // without logging.
            Async.invoke(args -> sendMessage(item));
        }
    }

    public void send(String channel, String platform_bot_id, String recipient_id, String lang, JSONArray messages) {
        // All four identifiers must have text, otherwise nothing is sent and nothing is logged;
        // the messages array is not checked here.
        if (StringUtils.hasText(channel) && StringUtils.hasText(platform_bot_id) && StringUtils.hasText(recipient_id) && StringUtils.hasText(lang)) {
            Async.invoke(args -> {
                try {
                    final BotInMessage request = buildBroadcastRequest(channel, platform_bot_id, lang, recipient_id);
                    if (null == request) {
                        throw new Exception(FormatUtils.format(
                                "NULL BROADCAST REQUEST. Channel='%s', Platform='%s', Lang='%s', Recipient='%s'",
                                channel, platform_bot_id, lang, recipient_id));
                    }
                    // send
                    sendMessageAsync(null, request, messages);
                } catch (Throwable t) {
                    // Any failure while building or dispatching the direct request is logged under
                    // send and goes no further.
                    super.error("send", t);
                }
            });
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e  m e t h o d s
    // ------------------------------------------------------------------------

    /**
     * Envia uma mensagem usando a persistencia indicada no parametro item
     */
    private void sendMessage(final ModelTaskBroadcast item) {
        try {
            final String bot_id = item.botId();
            if (StringUtils.hasText(bot_id)) {
                // If the bot has no stored config or the item has no bot id, the item is skipped
                // without logging.
                ModelBot bot_model = BotWorkspaceController.instance().repository().getBotConfig(bot_id);
                if (null != bot_model) {
                    ServiceSubscriber.instance(bot_id).forEach(subscriber -> {
                        // Each subscriber is filtered by matchTag against the item's tags before
                        // any send is attempted.
                        if (subscriber.matchTag(item.tags())) {
                            sendMessage(bot_model, subscriber, item);
                        }
                        return null;
                    });
                }
            }
        } catch (Throwable t) {
            super.error("sendMessage", t);
        }
    }

    private void sendMessage(final ModelBot bot_model, final ModelSubscriber subscriber, final ModelTaskBroadcast item) {
        // Disabled subscribers are skipped without logging.
        if (!subscriber.enabled()) return;
        try {
            final String platform_bot_id = subscriber.platformBotId();
            final String user_id = subscriber.userId();
            final String lang = subscriber.lang();
            final String sender_id = platform_bot_id;

            String channel;
            String recipient_id;
            // The channel is chosen by whether the bot's uid lists this platform bot id under a
            // channel key. For example, an id found under channel_telegram gives channel
            // channel_telegram and the subscriber's channelId as the recipient. Any id found under
            // neither key gives an empty channel and the user id.
            if (bot_model.uid().contains("channel_messenger", platform_bot_id)) {
                channel = "channel_messenger";
                recipient_id = subscriber.channelId();
            } else if (bot_model.uid().contains("channel_telegram", platform_bot_id)) {
                channel = "channel_telegram";
                recipient_id = subscriber.channelId();
            } else {
                channel = "";
                recipient_id = user_id;
            }
            // An empty recipient aborts only this subscriber, because the exception is caught and
            // logged below, so the loop continues with the next subscriber.
            if (!StringUtils.hasText(recipient_id)) {
                throw new Exception(FormatUtils.format("Missing 'recipient_id': lang='%s', sender_id='%s', channel='%s', platform_bot_id='%s', user_id='%s'",
                        lang, sender_id, channel, platform_bot_id, user_id));
            }

            final BotInMessage request = buildBroadcastRequest(channel, platform_bot_id, lang, recipient_id);
            if (null == request) {
                throw new Exception("NULL bot from model: " + bot_model.toString());
            }
            // send
            sendMessageAsync(subscriber, request, item.messageArray());
        } catch (Throwable t) {
            // Errors are caught per subscriber, so one bad subscriber does not stop the forEach
            // over the others.
            super.error("sendMessage", t);
        }
    }


    private BotInMessage buildBroadcastRequest(String channel, String platform_bot_id, String lang, String recipient_id) {
        // The request is built as if the recipient had sent it to the bot. The recipientId field
        // holds the platform bot id and the senderId field holds the user or channel id.
        final BotInMessage request = new BotInMessage();
        request.channel(channel);
        request.botId(platform_bot_id);
        request.lang(lang);
        request.recipientId(platform_bot_id);
        request.senderId(recipient_id);
        request.type("broadcast");
        return request;
    }

    private void sendMessageAsync(final ModelSubscriber subscriber, final BotInMessage broadcast_request, final JSONArray messages) {
        // This is a second Async hop, so each subscriber's send runs apart from the loop that
        // found it.
        Async.invoke(args -> {
            try {
                // BotInstanceManager resolves a Bot from the request; a null result becomes an
                // exception that is logged, and nothing is sent.
                Bot bot = BotInstanceManager.instance().get(broadcast_request);
                if (null == bot) {
                    throw new Exception("Unable to create a bot from request: " + broadcast_request.toString());
                }
                // The messages go out only inside the request's response callback, after the bot
                // has handled the broadcast request, and the responses passed in are not used.
                bot.request(broadcast_request, responses -> {
                    try {
                        bot.channel().sendGroup(messages);
                    } catch (Throwable t1) {
                        super.error("sendMessageAsync", FormatUtils.format("Problem sending broadcast message (may be user removed bot from channel): %s", t1));
                        // A channel send failure is logged and then passed on with the subscriber,
                        // which is null on the direct send path.
                        parseSendError(subscriber, broadcast_request, t1);
                    }
                });
            } catch (Throwable t) {
                super.error("sendMessageAsync", FormatUtils.format("Unable to send broadcast message: %s", t));
            }
        });
    }

    private void parseSendError(final ModelSubscriber subscriber, final BotInMessage broadcast_request, final Throwable t) {
        final String message = t.getMessage();
        if (StringUtils.hasText(message) && null != subscriber) {
        }
    }

}
