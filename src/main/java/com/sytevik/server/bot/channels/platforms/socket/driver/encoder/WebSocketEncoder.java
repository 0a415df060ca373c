/*
 * Converts a bot out-message into the JSON sent over the web socket through one lazily created
 * shared instance. A status message is checked first and becomes a typing-on or typing-off
 * payload. For an enabled message, the encoder tries text, then command, then media (split by the
 * media's type), then compound (split by message.type() and its element count). A compound that
 * matches no case is returned as the message's own JSON. Any other enabled message is sent as
 * text, and a disabled non-status message yields null.
 */
package com.sytevik.server.bot.channels.platforms.socket.driver.encoder;

import com.sytevik.server.bot.channels.drivers.IDriverEncoder;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebButtonList;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebCards;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebCommand;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebList;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebMediaAudio;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebMediaImage;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebMediaLink;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebMediaVideo;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebQuickButtons;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebText;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebTypeOff;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl.WebTypeOn;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;
import com.sytevik.server.bot.utils.MediaTypeUtils;

import org.json.JSONObject;

/**
 * Codificar el mensaje desde el formato interno al formato web
 */
public class WebSocketEncoder implements IDriverEncoder{
    //<editor-fold defaultstate="collapsed" desc="variables">
    public static final String MESSAGE_TYPE_TEXT="text";
    /**
     * The image, video and audio values are compared with the result of MediaTypeUtils.typeOf, not
     * with message.type(); all comparisons ignore case.
     */
    public static final String MESSAGE_TYPE_IMAGE="image";
    public static final String MESSAGE_TYPE_VIDEO="video";
    public static final String MESSAGE_TYPE_AUDIO="audio";
    /**
     * This is the singular "card", matched against a compound message's type.
     */
    public static final String MESSAGE_TYPE_CARD="card";
    public static final String MESSAGE_TYPE_LIST="list";
    public static final String MESSAGE_TYPE_QUICK_BUTTONS="quick_buttons";
    public static final String MESSAGE_TYPE_BUTTONS="buttons";

    /**
     * Filled on the first call to instance() and returned on every later call.
     */
    private static WebSocketEncoder __instance;
    //</editor-fold>//
    //<editor-fold defaultstate="collapsed" desc="constructor">
    private WebSocketEncoder() {
    }
    //</editor-fold>//
    //<editor-fold defaultstate="collapsed" desc="encode / decode">
    
    @Override
    public JSONObject encode(BotOutMessage message) {
        // Status is tested before enabled(), so a status message is encoded even when the message
        // is disabled.
        if (message.isStatus()) {
            // Only "typing_on" (in any case) turns typing on; every other status, for example
            // "document_on" or "read", produces a type-off payload.
            if(message.status().equalsIgnoreCase("typing_on")){
                return new WebTypeOn().json();
            }
            else {
                return new WebTypeOff().json();
            }
        } else if (message.enabled()) {
            // -------------
            //      TEXT
            // -------------
            if (message.isText()) {
                return new WebText(message.text()).json();
            }
            // -------------
            //      COMMAND
            // -------------
            else if (message.isCommand()) {
                return new WebCommand(message.text()).json();
            }
            // -------------
            //      MEDIA
            // -------------
            else if (message.isMedia()) {
                // A media type other than image, audio or video, for example "document", falls
                // through to a link payload.
                String type = MediaTypeUtils.typeOf(message.media());
                if (type.equalsIgnoreCase(MESSAGE_TYPE_IMAGE)) {
                    return new WebMediaImage(message.media()).json();
                } else if (type.equalsIgnoreCase(MESSAGE_TYPE_AUDIO)) {
                    return new WebMediaAudio(message.media()).json();
                } else if (type.equalsIgnoreCase(MESSAGE_TYPE_VIDEO)) {
                    return new WebMediaVideo(message.media()).json();
                } else {
                    return new WebMediaLink(message.media()).json();
                }
            }
            // -------------
            //      COMPOUND
            // -------------
            else if (message.isCompound()) {
                // Every compound branch that fails its element-count check falls through to the
                // raw JSON return below.
                String type = message.type();
                // cards
                if (type.equalsIgnoreCase(MESSAGE_TYPE_CARD)) {
                    BotOutElement[] elements = message.elements();
                    // Cards and lists need at least one element, and all of the elements are
                    // passed on.
                    if (elements.length > 0) {
                        return new WebCards(elements).json();
                    }
                }
                // list
                else if (type.equalsIgnoreCase(MESSAGE_TYPE_LIST)) {
                    BotOutElement[] elements = message.elements();
                    if (elements.length > 0) {
                        return new WebList(elements).json();
                    }
                }
                // quick-buttons
                else if (type.equalsIgnoreCase(MESSAGE_TYPE_QUICK_BUTTONS)) {
                    BotOutElement[] elements = message.elements();
                    // Quick buttons need exactly one element, which carries the buttons; with zero
                    // or two elements the raw message JSON is returned instead.
                    if (elements.length == 1) {
                        return new WebQuickButtons(elements[0]).json();
                    }
                }
                // buttons
                else if (type.equalsIgnoreCase(MESSAGE_TYPE_BUTTONS)) {
                    BotOutElement[] elements = message.elements();
                    // The same rule as quick buttons applies: exactly one element, otherwise fall
                    // through.
                    if (elements.length == 1) {
                        return new WebButtonList(elements[0]).json();
                    }
                }
                // This is the fallback for an unknown compound type or a wrong element count, and
                // it returns the message's own JSON unchanged.
                return message.json();
            }
        }
        if(message.enabled()){
            // This is reached only by an enabled message that is not text, command, media or
            // compound, and its text is sent as a plain text payload.
            return new WebText(message.text()).json();
        }
        // A disabled message that is not a status message produces null, so callers must handle a
        // missing payload.
        return null;
    }
    // </editor-fold>//
    //<editor-fold defaultstate="collapsed" desc="factory">

    public static WebSocketEncoder instance() {
        // The instance is created lazily on the first call, and every later call returns the same
        // encoder.
        if (null == __instance) {
            __instance = new WebSocketEncoder();
        }
        return __instance;
    }
    //</editor-fold>//
}
