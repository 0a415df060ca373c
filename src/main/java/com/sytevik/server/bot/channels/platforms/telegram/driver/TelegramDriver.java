/*
 * Telegram channel driver built on AbstractDriver, declaring the channel_telegram channel name.
 * Beside the IO overrides it keeps two private mappings between the bot's generic status strings
 * and Telegram chat action names: encodeStatus turns a bot status into a chat action, and
 * decodeStatus does the reverse. Both compare case-insensitively, test candidates in a fixed order
 * and fall back to an empty string. For each of the eight "_on" statuses that encodeStatus maps,
 * decodeStatus turns the result back into the same status in lower case, so the two stay inverse
 * for those values.
 */
package com.sytevik.server.bot.channels.platforms.telegram.driver;

import com.sytevik.server.bot.channels.drivers.AbstractDriver;
import com.sytevik.server.bot.channels.platforms.telegram.ITelegramConstants;
import com.sytevik.server.bot.engine.messaging.SenderResponse;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;

public class TelegramDriver extends AbstractDriver {

    // ---------------------------------------------------------------------
    //  CONSTANTS
    // ---------------------------------------------------------------------

    public static final String CHANNEL = "channel_telegram";


    // ---------------------------------------------------------------------
    //  OVERRIDERS
    // ---------------------------------------------------------------------


    //region IO

    @Override
    public BotInMessage decode(Object in_message) throws Exception {
        return null;
    }

    @Override
    public Object encode(BotOutMessage in_message) throws Exception {
        return null;
    }

    @Override
    public SenderResponse decodeRawResponse(byte[] raw_response) throws Exception {
        return null;
    }

    //endregion

    // BOT status --> channel
    private String encodeStatus(final String bot_status) {
        // Each "_on" status becomes one chat action. For example, "Image_Upload_On" matches its
        // check below case-insensitively and yields "upload_photo".
        if ("typing_on".equalsIgnoreCase(bot_status)) {
            return ITelegramConstants.CHAT_ACTION_TYPING;
        }
        if ("typing_off".equalsIgnoreCase(bot_status)) {
            // Every "_off" status yields an empty string, since ITelegramConstants defines no
            // action for ending an activity.
            return "";
        }
        if ("document_on".equalsIgnoreCase(bot_status)) {
            return ITelegramConstants.CHAT_ACTION_UPLOAD_DOCUMENT;
        }
        if ("document_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        if ("location_on".equalsIgnoreCase(bot_status)) {
            return ITelegramConstants.CHAT_ACTION_FIND_LOCATION;
        }
        if ("location_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        // "read" has no matching chat action either, so it also yields an empty string.
        if ("read".equalsIgnoreCase(bot_status)) {
            return "";
        }
        if ("image_upload_on".equalsIgnoreCase(bot_status)) {
            return ITelegramConstants.CHAT_ACTION_UPLOAD_PHOTO;
        }
        if ("image_upload_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        if ("audio_record_on".equalsIgnoreCase(bot_status)) {
            return ITelegramConstants.CHAT_ACTION_RECORD_AUDIO;
        }
        if ("audio_record_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        if ("audio_upload_on".equalsIgnoreCase(bot_status)) {
            return ITelegramConstants.CHAT_ACTION_UPLOAD_AUDIO;
        }
        if ("audio_upload_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        if ("video_record_on".equalsIgnoreCase(bot_status)) {
            return ITelegramConstants.CHAT_ACTION_RECORD_VIDEO;
        }
        if ("video_record_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        if ("video_upload_on".equalsIgnoreCase(bot_status)) {
            return ITelegramConstants.CHAT_ACTION_UPLOAD_VIDEO;
        }
        if ("video_upload_off".equalsIgnoreCase(bot_status)) {
            return "";
        }
        // Null or any unlisted status also reaches this line, because equalsIgnoreCase returns
        // false for a null argument. Callers therefore get an empty string rather than null.
        return "";
    }


    // channel --> bot status
    private String decodeStatus(final String channel_status) {
        // --- telegram --
        if (ITelegramConstants.CHAT_ACTION_TYPING.equalsIgnoreCase(channel_status)) {
            return "typing_on";
        }
        if (ITelegramConstants.CHAT_ACTION_FIND_LOCATION.equalsIgnoreCase(channel_status)) {
            return "location_on";
        }
        if (ITelegramConstants.CHAT_ACTION_RECORD_AUDIO.equalsIgnoreCase(channel_status)) {
            return "audio_record_on";
        }
        if (ITelegramConstants.CHAT_ACTION_RECORD_VIDEO.equalsIgnoreCase(channel_status)) {
            return "video_record_on";
        }
        if (ITelegramConstants.CHAT_ACTION_UPLOAD_AUDIO.equalsIgnoreCase(channel_status)) {
            return "audio_upload_on";
        }
        if (ITelegramConstants.CHAT_ACTION_UPLOAD_DOCUMENT.equalsIgnoreCase(channel_status)) {
            return "document_on";
        }
        if (ITelegramConstants.CHAT_ACTION_UPLOAD_PHOTO.equalsIgnoreCase(channel_status)) {
            // "UPLOAD_PHOTO" matches here regardless of case and maps to "image_upload_on", the
            // same status that encodeStatus turns into this action.
            return "image_upload_on";
        }
        if (ITelegramConstants.CHAT_ACTION_UPLOAD_VIDEO.equalsIgnoreCase(channel_status)) {
            return "video_upload_on";
        }
        // A null, empty or unknown channel status returns an empty string. This method never
        // produces an "_off" status.
        return "";
    }

}
