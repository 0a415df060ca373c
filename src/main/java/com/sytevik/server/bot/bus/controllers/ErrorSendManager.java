/*
 * Reacts to failed outgoing messages reported through BotEventErrorSendMessage. If the error text
 * contains the Facebook user-not-available code, the recipient's user record is flagged as removed
 * and the matching subscription loses its tags. Any other error that has text is written to the
 * bot's logger when ServiceIndex resolves a bot id. Events missing the message or the error, and
 * errors without a message, change nothing. Any exception during handling is swallowed by the
 * public handle.
 */
package com.sytevik.server.bot.bus.controllers;

import com.sytevik.server.bot.bus.events.BotEventErrorSendMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.logging.BotLoggingController;
import com.sytevik.server.persistence.global.install.service.ServiceIndex;
import com.sytevik.server.persistence.storebot.model.ModelSubscriber;
import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storebot.service.ServiceSubscriber;
import com.sytevik.server.persistence.storebot.service.ServiceUser;

import org.taldaza.commons.util.StringUtils;

/**
 * Gestore degli errori nell'invio dei messaggi.
 * <p>
 */
public class ErrorSendManager {

    // Facebook error codes
    private static final String FB_USER_NOT_AVAILABLE = "#200";

    /**
     * Public entry point: unpacks the message and the error from the event and delegates to the
     * private overload.
     */
    public static void handle(final BotEventErrorSendMessage event) {
        try {
            final Throwable error = event.error();
            final BotOutMessage message = event.message();
            handle(message, error);
        } catch (Throwable ignored) {
        }
    }

    // --------------------------------------------------------------------
    //  private
    // --------------------------------------------------------------------

    private static void handle(final BotOutMessage message, final Throwable error) {
        // esci se i parametri sono vuoti
        if (null == message || null == error) return;
        // ottieni il messaggio di errore
        final String error_message = error.getMessage();
        // verifica se l'errore e' gestibile
        if (StringUtils.hasText(error_message)) {
            // ---------------------------------------------------------------
            // FACEBOOK
            // ---------------------------------------------------------------
            if (error_message.contains(FB_USER_NOT_AVAILABLE)) {
                // Matching is a substring test on the exception message, so the code may appear
                // anywhere in the text.
                handleUserNotAvailable(message);
            }
            // ---------------------------------------------------------------
            // ALTRI ERRORI
            // ---------------------------------------------------------------
            else {
                // per l'errore in logging : ottieni il bot id
                final String bot_id = ServiceIndex.modelBotId(message.botId());
                // verifica se trovato
                if (StringUtils.hasText(bot_id)) {
                    // --------------------------------------------------------------------
                    // logging : ottieni il logger speculare e registra l'errore
                    // --------------------------------------------------------------------
                    BotLoggingController.instance(bot_id)
                            .error("", error);
                }
            }
        }
    }

    /**
     * Finds the user from the message's own botId, channel and recipient id. The ServiceIndex
     * mapping used for logging is not applied on this path.
     */
    private static void handleUserNotAvailable(final BotOutMessage message) {
        final String bot_id = message.botId();
        final String channel = message.channel();
        final String profile_id = message.recipientId();

        // ----------------------------------------------------------------
        // AGGIORNA L'UTENTE
        // indica che l'utente e' stato rimosso dai contatti del bot.
        // ----------------------------------------------------------------
        final ModelUser user = ServiceUser.instance(bot_id).getByChannelId(channel, profile_id);
        // When no user matches the channel and recipient, nothing is updated, including the
        // subscription.
        if (null != user) {
            user.isRemoved(true);
            ServiceUser.instance(bot_id).upsert(user);
            final String user_id = user.key();
            // The subscription is looked up by an id built from the bot id and the user's stored
            // key, not from the profile id.
            final String subscription_id = ModelSubscriber.buildId(bot_id, user_id);
            // ----------------------------------------------------------------
            // AGGIORNA LA SOTTOSCRIZIONE
            // rimuovi le indicazioni sui tag nella collezione delle subscription
            // ----------------------------------------------------------------
            final ModelSubscriber subscriber = ServiceSubscriber.instance(bot_id).getById(subscription_id);
            // A user without a subscription keeps only the removed flag.
            if (null != subscriber) {
                subscriber.resetTags();
                ServiceSubscriber.instance(bot_id).upsert(subscriber);
            }
        }
    }

}
