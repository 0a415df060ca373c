package com.sytevik.server.bot.channels.platforms.socket.driver;

import com.sytevik.server.bot.channels.drivers.AbstractDriver;
import com.sytevik.server.bot.channels.platforms.socket.driver.encoder.WebSocketEncoder;
import com.sytevik.server.bot.engine.messaging.SenderResponse;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;

import org.json.JSONObject;

/**
 * Driver para trabajar con elementos de platform web.
 *
 * WEB es el canal donde se puede visualizar la neurona y los estados.
 *
 * Es el driver donde se decide "empaquetar" el formato interno para su
 * visualización en una web
 *
 */
@SuppressWarnings("LoggerStringConcatenation")
public class WebSocketDriver extends AbstractDriver {

    // <editor-fold defaultstate="collapsed" desc="variables">
    public static final String CHANNEL = "channel_web";

    // </editor-fold >//
    // <editor-fold defaultstate="collapsed" desc="constructor">
    public WebSocketDriver() {
        super();
    }

    //</editor-fold>//
    // <editor-fold defaultstate="collapsed" desc="abstract">
    @Override
    public BotInMessage decode(Object in_message) throws Exception {
        // este driver (websockets) no descodifica mensajes de entrada
        return null;
    }

    /**
     * metodo abstracto 2:: encode
     *
     * es llamado desde el nucleo con un bot-out
     *
     * @param in_message
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject encode(BotOutMessage in_message) throws Exception {
        // ENCODER : cuando web lo usa
        // convertir elemento neutro a formato web
        JSONObject result = WebSocketEncoder.instance().encode(in_message);
        // Returns whatever the shared encoder produces, which is null for a disabled message that
        // is not a status.
        return result;
    }

    /**
     * This always returns null, so callers get no parsed response from this channel.
     */
    @Override
    public SenderResponse decodeRawResponse(byte[] raw_response) throws Exception {
        // recibir el raw desde la API para recuperar informacion especifica?
        return null;
    }

    // </editor-fold>//
    // <editor-fold defaultstate="collapsed" desc="typing">
    private String encodeStatus(String bot_status) {
        // --------------------------------------
        //      bot-status      => channel-status
        // --------------------------------------
        // text                 => typing
        // picture              => upload_photo
        // document             => upload_document
        if ("typing_on".equalsIgnoreCase(bot_status)) {
            // Matching is case-insensitive. Every "_off" status, "read" and any unknown status map
            // to the empty string.
            return "typing";
        }
        if ("typing_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        // document
        if ("document_on".equalsIgnoreCase(bot_status)) {
            return "upload_document";
        }
        if ("document_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        // location
        if ("location_on".equalsIgnoreCase(bot_status)) {
            return "find_location";
        }
        if ("location_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        // read
        if ("read".equalsIgnoreCase(bot_status)) {
            return "";
        }
        // image
        if ("image_upload_on".equalsIgnoreCase(bot_status)) {
            return "upload_photo";
        }
        if ("image_upload_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        // audio
        if ("audio_record_on".equalsIgnoreCase(bot_status)) {
            return "record_audio";
        }
        if ("audio_record_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        if ("audio_upload_on".equalsIgnoreCase(bot_status)) {
            return "upload_audio";
        }
        if ("audio_upload_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        // video
        if ("video_record_on".equalsIgnoreCase(bot_status)) {
            return "record_video";
        }
        if ("video_record_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        if ("video_upload_on".equalsIgnoreCase(bot_status)) {
            return "upload_video";
        }
        if ("video_upload_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        // ¿?
        return "";
    }

    /**
     * This reverses encodeStatus only for the "_on" statuses, so "upload_photo" gives
     * "image_upload_on", which encodes back to "upload_photo". Off states cannot be recovered
     * because they all encode to the empty string, and the empty string decodes to the empty
     * string.
     */
    private String decodeStatus(String channel_status) {
        // --------------------------------------
        //      bot-status      => channel-status
        // --------------------------------------
        // text                 => typing
        // picture              => upload_photo
        // document             => upload_document
        if ("typing".equalsIgnoreCase(channel_status)) {
            return "typing_on";
        }
        // location
        if ("find_location".equalsIgnoreCase(channel_status)) {
            return "location_on";
        }
        // AUDIO
        if ("record_audio".equalsIgnoreCase(channel_status)) {
            return "audio_record_on";
        }
        // video
        if ("record_video".equalsIgnoreCase(channel_status)) {
            return "video_record_on";
        }
        if ("upload_audio".equalsIgnoreCase(channel_status)) {
            return "audio_upload_on";
        }
        // media
        // document
        if ("upload_document".equalsIgnoreCase(channel_status)) {
            return "document_on";
        }
        // image
        if ("upload_photo".equalsIgnoreCase(channel_status)) {
            return "image_upload_on";
        }
        // video
        if ("upload_video".equalsIgnoreCase(channel_status)) {
            return "video_upload_on";
        }
        // ¿?
        return "";
    }
    // </editor-fold >//
}
