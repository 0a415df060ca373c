/*
 * Turns JSON requests that arrive over a web socket session into bot inbound messages, and writes
 * bot replies back to a session. notifyRequest wraps the payload in a WebRequest, whose
 * constructor fills in defaults for language, type and sender. It then stamps the request with the
 * session's address and forwards it to PlatformWeb only when an address is known and the payload's
 * uid maps to a bot. sendResponse goes the other way, writing an outbound message's JSON to the
 * session named by uid. Both this controller and the session registry are reached through lazily
 * created singletons.
 */
package com.sytevik.server.app.webserver.controllers;

import com.sytevik.server.bot.channels.platforms.socket.PlatformWeb;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;

import org.json.JSONObject;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.websocket.impl.sessions.SessionClientController;

public class SocketController extends AbstractLogEmitter {

    // === static ===

    private static final String CHANNEL = "channel_web";
    /**
     * Request type values; of these, only text gets special handling in notifyRequest, where it
     * causes the message field to be copied as the inbound text.
     */
    private static final String REQ_TYPE_TEXT = "text";
    private static final String REQ_TYPE_GEO = "geo";
    private static final String REQ_TYPE_IMAGE = "image";
    private static final String REQ_TYPE_VIDEO = "video";
    private static final String REQ_TYPE_AUDIO = "audio";
    private static final String REQ_TYPE_FILE = "file";

    // === static ===

    /**
     * The static instance of this singleton class.
     */
    private static SocketController __instance;

    /**
     * The private constructor of this singleton class.
     */
    private SocketController() {

    }

    /**
     * The uid parameter is the socket session id, not the bot id: it locates the client address
     * and is stored as channel data, while the payload's own uid field names the bot channel. A
     * payload that is not a JSONObject is ignored without logging.
     */
    public void notifyRequest(String uid, Object data) {
        try {
            if (data instanceof JSONObject) {
                WebRequest request = new WebRequest((JSONObject) data);
                // Set after construction, so the address from the session registry overwrites any
                // address field the client sent.
                request.address(SessionClientController.instance().addressOf(uid));
                // Both gates must pass; a session with no known address, or a uid with no bot
                // mapping, drops the request silently.
                if (StringUtils.hasText(request.address()) && exists(request.uid())) {
                    // notify
                    BotInMessage in = new BotInMessage();
                    in.channel(CHANNEL);
                    // The payload uid serves as both the bot id and the recipient id of the
                    // inbound message.
                    in.botId(request.uid());
                    in.lang(request.lang());
                    in.recipientId(request.uid());
                    in.senderId(request.sender());
                    in.type(request.type());
                    in.channelData(uid);
                    // Type is never empty here because WebRequest.init defaults it to text, so an
                    // untyped request is handled as text; the comparison ignores case.
                    if (request.type().equalsIgnoreCase(REQ_TYPE_TEXT)) {
                        in.text(request.message().toString());
                    }
                    PlatformWeb.instance().handle(in.json());
                }
            }
        } catch (Throwable t) {
            // Any failure while building or dispatching is logged and the request is dropped;
            // nothing is rethrown to the socket layer.
            super.error("notifyRequest", t);
        }
    }

    public void sendResponse(String uid, BotOutMessage message) {
        SessionClientController.instance().open(uid).write(message.json());
    }

    // === private ===

    private boolean exists(String channel_id) {
        String bot_id = BotWorkspaceController.instance().repository().getBotIdByChannelId(channel_id);
        return StringUtils.hasText(bot_id);
    }

    // === static ===

    /**
     * Gets the static singleton instance of this class.
     *
     * @return The static singleton instance of this class.
     */
    public static SocketController instance() {
        if (null == __instance) {
            __instance = new SocketController();
        }
        return __instance;
    }


    // === classes ===

    public static class WebRequest extends JsonItem {

        // === const ===

        private static final String SENDER_ANONYMOUS = "anonymous";
        private static final String FLD_ADDRESS = "address";
        private static final String FLD_UID = "uid";
        private static final String FLD_LANG = "lang";
        private static final String FLD_TYPE = "type";
        private static final String FLD_SENDER = "sender";
        private static final String FLD_MESSAGE = "message";

        // === init ===

        public WebRequest(JSONObject item) {
            super(item);
            init();
        }

        // === getters/setters ===

        public WebRequest address(String value) {
            super.put(FLD_ADDRESS, value);
            return this;
        }

        public String address() {
            return super.getString(FLD_ADDRESS);
        }

        public WebRequest uid(String value) {
            super.put(FLD_UID, value);
            return this;
        }

        public String uid() {
            return super.getString(FLD_UID);
        }

        public WebRequest lang(String value) {
            super.put(FLD_LANG, value);
            return this;
        }

        public String lang() {
            return super.getString(FLD_LANG);
        }

        public WebRequest type(String value) {
            super.put(FLD_TYPE, value);
            return this;
        }

        public String type() {
            return super.getString(FLD_TYPE);
        }

        public WebRequest sender(String value) {
            super.put(FLD_SENDER, value);
            return this;
        }

        public String sender() {
            return super.getString(FLD_SENDER);
        }

        public WebRequest message(Object value) {
            super.put(FLD_MESSAGE, value);
            return this;
        }

        public Object message() {
            return super.get(FLD_MESSAGE);
        }

        // === private ===

        private void init() {
            // Normalises lang through LocaleUtils first and checks afterwards, so both a missing
            // value and one that normalises to empty end up as en.
            lang(LocaleUtils.getLanguage(lang()));
            if (!StringUtils.hasText(lang())) {
                lang("en");
            }
            if (!StringUtils.hasText(type())) {
                type(REQ_TYPE_TEXT);
            }
            // Requests without a sender are attributed to the fixed anonymous sender.
            if (!StringUtils.hasText(sender())) {
                sender(SENDER_ANONYMOUS);
            }
        }
    }
}
