/*
 * Delivers outgoing bot messages according to their channel name. Messenger messages are encoded
 * by the Messenger driver and posted through MessengerAPI. The reply bytes are decoded into a
 * SenderResponse by the same driver, and an error reply becomes an exception that is emitted on
 * the MessageBus as BotEventErrorSendMessage. Web messages are encoded as JSON and written to the
 * websocket session named by the message's channel data. API messages are only logged in debug
 * mode, and telegram or unknown channels are not sent from here. A single instance is created
 * lazily through instance().
 */
package com.sytevik.server.bot.engine.messaging;

import com.sytevik.server.Launcher;
import com.sytevik.server.bot.bus.events.BotEventErrorSendMessage;
import com.sytevik.server.bot.channels.drivers.AbstractDriver;
import com.sytevik.server.bot.channels.drivers.DriverManager;
import com.sytevik.server.bot.channels.platforms.messenger.controller.MessengerAPI;
import com.sytevik.server.bot.channels.platforms.messenger.driver.MessengerDriver;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.MessengerOutTransport;
import com.sytevik.server.bot.channels.platforms.socket.driver.WebSocketDriver;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.persistence.global.install.model.ModelBot;
import com.sytevik.server.persistence.global.install.service.ServiceIndex;

import org.json.JSONObject;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.event.bus.MessageBus;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.ext.netty.client.web.temp.HttpTempClientResponse;
import org.taldaza.ext.netty.server.websocket.impl.sessions.SessionClientController;

public class Sender extends AbstractLogEmitter {

    private static Sender __instance;

    // -------------------------------------------------------------------------
    //               constructor
    // -------------------------------------------------------------------------

    private Sender() {
    }

    // -------------------------------------------------------------------------
    //               methods
    // -------------------------------------------------------------------------

    public void send(final BotOutMessage out_message) throws Exception {
        this.botId(out_message);
        // Channels are matched by exact name; a name not listed in this chain falls through
        // without sending anything or raising an error.
        if ("channel_messenger".equals(out_message.channel())) {
            // The callback is invoked from inside sendToMessenger. Decoding failures and error
            // replies are emitted on the MessageBus instead of being thrown, while a missing
            // driver or a failure inside MessengerAPI.send still propagates out of send.
            sendToMessenger(out_message, (b,d)->{
                try {
                    handleResponse(out_message, b, d);
                } catch (Throwable t) {
                    MessageBus
                            .getInstance()
                            .emit(BotEventErrorSendMessage.create(out_message, t));
                }
            });
        } else {
            if ("channel_telegram".equals(out_message.channel())) {
                // telegram messages are not sent from here
            } else {
                if ("channel_api".equals(out_message.channel())) {
                    // API channel messages are not delivered anywhere by this method; in debug
                    // mode their content is logged, otherwise nothing happens.
                    if (Launcher.isDebug()) {
                        super.info("send#" + out_message.channel(), out_message.toString());
                    }
                } else {
                    if ("channel_web".equals(out_message.channel())) {
                        sendToSocket(out_message);
                    }
                }
            }
        }
    }

    /**
     * Resolves the model id of the message's bot through ServiceIndex, using the bot id carried by
     * the message.
     */
    private String botId(BotOutMessage out_message){
        String bot_model_id = ServiceIndex
                .instance()
                .getBotModelId(out_message.botId());
        return bot_model_id;
    }

    /**
     * Encodes with the Messenger driver and posts the transport under the message's botId. A null
     * transport means nothing is sent and the handler is not called, and a null HTTP response or a
     * null handler skips response handling.
     */
    private static void sendToMessenger(BotOutMessage message, final Delegates.CallbackEntry<byte[], AbstractDriver> responseHandler) throws Exception {
        // ejecutar
        MessengerDriver driver = (MessengerDriver) DriverManager.instance().driver("channel_messenger");
        if (null != driver) {
            // encode convierte el mensaje de salida en el transporte de Messenger
            MessengerOutTransport outbound = driver.encode(message);
            if (null != outbound) {
                final HttpTempClientResponse tmp_resp = MessengerAPI.instance()
                        .send(message.botId(), outbound);
                if(null != tmp_resp && null != responseHandler) {
                    // handle response
                    responseHandler.handle(tmp_resp.content(), driver);
                }
            }
        }else{
            // Unlike a null encoding, which is skipped quietly, a missing Messenger driver is an
            // error that reaches send's caller.
            throw new Exception("Driver does not exists: channel_messenger");
        }
    }

    /**
     * The websocket session id is taken from channel data only when that data is a String,
     * otherwise null is passed on. Delivery happens only when SessionClientController reports the
     * session as existing, so messages for sessions it does not know are dropped without error.
     */
    private static void sendToSocket(BotOutMessage message) throws Exception {
        Object channel_data = message.channelData();
        if (null != channel_data) {
            final String session_id  = (channel_data instanceof String)? (String)channel_data:null;
            if (SessionClientController.instance().exists(session_id)) {
                // ejecutar
                WebSocketDriver driver = (WebSocketDriver) DriverManager.instance().driver("channel_web");
                if (null != driver) {
                    JSONObject outbound = driver.encode(message);
                    if (null != outbound) {
                        SessionClientController
                                .instance()
                                .open(session_id)
                                .write(outbound);
                    }
                }else{
                    throw new Exception("Driver does not exists: channel_web");
                }
            }
        }
    }

    /**
     * Only a non-empty reply with a known driver is inspected. The driver decides how raw bytes
     * map to a SenderResponse, and isError is true only when it set an error code.
     */
    private static void handleResponse(BotOutMessage out_message, byte[] raw_response, final AbstractDriver driver) throws Exception {
        if(null != driver && null != raw_response && raw_response.length > 0){
            SenderResponse response = driver.decodeRawResponse(raw_response);
            if(response.isError()){
                // lanza una excepcion devido a que ocurrio un error en la respuesta del api
                String channel = out_message.channel();
                String bot_platform_id = out_message.senderId();
                String recipient_id = out_message.recipientId();
                // Finds the bot configuration by the sender id, which is the bot's id on the
                // platform, so the exception can name the bot by its key.
                ModelBot bot_model = BotWorkspaceController
                        .instance()
                        .repository()
                        .getBotConfigByChannelId(bot_platform_id);
                // The message carries channel, platform id, bot key, recipient and the API's error
                // code and message; send's callback catches it and turns it into a
                // BotEventErrorSendMessage.
                throw new Exception(
                        FormatUtils.format("[Sender.handleResponse] Error sending message to channel '%s' with id '%s' from bot '%s' to recipient '%s': Code=%s, Message=%s",
                                channel,
                                bot_platform_id,
                                bot_model.key(),
                                recipient_id,
                                response.errorCode(),
                                response.errorMessage()));
            }
        }
    }

    // -------------------------------------------------------------------------
    //               instance
    // -------------------------------------------------------------------------

    public static Sender instance() {
        // The constructor is private, so this lazy accessor is the only way to obtain a Sender.
        if (null == __instance) {
            __instance = new Sender();
        }
        return __instance;
    }
}
