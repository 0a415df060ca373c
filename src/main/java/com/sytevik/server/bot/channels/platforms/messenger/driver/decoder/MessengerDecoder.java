/*
 * Builds a BotInMessage from one webhook event, then replaces its text and payload with their
 * base64-decoded forms in place. The class is reached only through instance(), which creates one
 * shared decoder on first use.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder;

import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.InMessaging;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;

import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.utils.Converter;

public class MessengerDecoder {

    /**
     * Private, so instance() is the only way to get a decoder.
     */
    private MessengerDecoder() {
    }

    //------------------------------------------------------------------------------------------------------------------
    //  decode
    //------------------------------------------------------------------------------------------------------------------

    public BotInMessage decode(InMessaging value) {
        // The message is built straight from the event. At this point its text and payload still
        // hold the encoded form that the steps below decode.
        BotInMessage response = new BotInMessage(value);

        //////////////////////////////////////////////////////
        // text   -- the content is encoded as base64
        //////////////////////////////////////////////////////
        if (StringUtils.hasText(response.text())) {
            // Only text with content is decoded, so missing or empty text is left exactly as
            // BotInMessage produced it.
            response.text(Converter.fromBase64(response.text()));
        }
        //////////////////////////////////////////////////////
        // payload     -- the content is encoded as base64
        //////////////////////////////////////////////////////
        if (response.hasPayload()) {
            // The payload is decoded only when hasPayload reports one, so messages without a
            // payload keep whatever value BotInMessage gave them.
            response.payload(Converter.fromBase64(response.payload()));
        }


        return response;
    }

    //------------------------------------------------------------------------------------------------------------------
    //  singleton
    //------------------------------------------------------------------------------------------------------------------

    public static MessengerDecoder instance() {
        // The decoder is created on the first call, and every later call returns that same object.
        if (null == __instance) {
            __instance = new MessengerDecoder();
        }
        return __instance;
    }

    private static MessengerDecoder __instance;
}
