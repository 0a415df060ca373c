/*
 * Adapts one messaging channel to the bot engine, and the engine works through its three
 * overrides. decode hands incoming webhook events to the shared decoder, and encode hands outgoing
 * bot messages to the shared encoder. decodeRawResponse turns the send call's reply body into a
 * SenderResponse. If encoding fails, the failure is logged under the bot's model id and a
 * typing-off transport is returned instead, so encode never propagates an encoder failure. The
 * decoder and encoder are both reached through their lazily created single instances, so this
 * driver holds no state of its own.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver;

import com.sytevik.server.bot.channels.drivers.AbstractDriver;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.MessengerDecoder;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.InMessaging;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.MessengerEncoder;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.MessengerOutTransport;
import com.sytevik.server.bot.engine.messaging.SenderResponse;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.logging.BotLoggingController;
import com.sytevik.server.persistence.global.install.service.ServiceIndex;

import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

/**
 * @see com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.InMessaging
 */
public class MessengerDriver extends AbstractDriver {

    /**
     * Public key naming this channel; other code that selects drivers by channel must use this
     * exact literal.
     */
    public static final String CHANNEL = "channel_messenger";

    private static final int LIMIT_BUTTONS = 3;

    //------------------------------------------------------------------------------------------------------------------
    //	communication
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public BotInMessage decode(Object in_message) throws Exception {
        // Any other input type yields null instead of an exception. This includes null, because
        // instanceof is false for null.
        if (in_message instanceof InMessaging) {
            return MessengerDecoder.instance().decode((InMessaging) in_message);
        }
        return null;
    }

    @Override
    public MessengerOutTransport encode(BotOutMessage out_message) {
        try {
            return MessengerEncoder.instance().encode(out_message);
        } catch (Throwable t) {
            // Catching Throwable also covers Errors from the encoder. The log is keyed by the bot
            // model id resolved from the message, not by the raw bot id.
            BotLoggingController.instance(
                    botId(out_message)
            ).error("encode", t);
            // The fallback is addressed to the same recipient as the failed message, so the caller
            // still has a transport to send.
            return MessengerOutTransport.buildTypingOff(out_message.recipientId());
        }
    }

    @Override
    public SenderResponse decodeRawResponse(byte[] raw_response) throws Exception {
        // The result is returned in every case and rawContent is always filled. The error fields
        // are set only when the body is a non-empty JSON object with an "error" key.
        final SenderResponse result = new SenderResponse();
        // {
        //      "recipient_id":"<RECIPIENT_ID>",
        //      "message_id":"<MESSAGE_ID>"
        // }
        final String s_response = new String(raw_response);
        result.rawContent(s_response);
        // A body that is not a JSON object, or an empty object, leaves only rawContent set on the
        // result.
        if (StringUtils.isJSONObject(s_response)) {
            final JsonItem response = new JsonItem(s_response);
            if (!response.isEmpty()) {
                if (response.has("error")) {
                    // "error":{
                    //      "message":"Can't send message to linked account",
                    //      "type":"OAuthException",
                    //      "code":100,
                    //      "error_data":{
                    //         "messaging_type":"STANDARD"
                    //      },
                    //      "error_subcode":2018286,
                    //      "fbtrace_id":"<TRACE_ID>"
                    // }
                    final String error_code = response.getString("error.code");
                    // The dotted keys address fields inside the nested "error" object shown in the
                    // sample above. The code is read as a string even though the sample carries a
                    // number.
                    final String error_message = response.getString("error.message");
                    final String error_type = response.getString("error.type");
                    final String error_trace = response.getString("error.fbtrace_id");
                    // A successful reply like the recipient/message id sample has no "error" key,
                    // so these four setters are skipped and the error fields stay unset.
                    result.errorCode(error_code);
                    result.errorMessage(error_message);
                    result.errorType(error_type);
                    result.errorTrace(error_trace);
                }
            }
        }
        return result;
    }

    //------------------------------------------------------------------------------------------------------------------
    //	helpers
    //------------------------------------------------------------------------------------------------------------------

    private String botId(BotOutMessage out_message) {
        // Maps the message's bot id to its model id through the service index. The result is used
        // here only to choose which bot logger receives the encode error.
        return ServiceIndex.instance().getBotModelId(out_message.botId());
    }


}
