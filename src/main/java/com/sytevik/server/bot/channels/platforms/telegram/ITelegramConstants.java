/*
 * Holds the eight Telegram chat action names as string constants. TelegramDriver maps the bot's
 * generic status strings to these names and back, comparing them without regard to case.
 */
package com.sytevik.server.bot.channels.platforms.telegram;

public interface ITelegramConstants {


    public static final String CHAT_ACTION_TYPING = "typing";
    public static final String CHAT_ACTION_UPLOAD_PHOTO = "upload_photo";
    public static final String CHAT_ACTION_RECORD_VIDEO = "record_video";
    public static final String CHAT_ACTION_UPLOAD_VIDEO = "upload_video";
    public static final String CHAT_ACTION_RECORD_AUDIO = "record_audio";
    public static final String CHAT_ACTION_UPLOAD_AUDIO = "upload_audio";
    public static final String CHAT_ACTION_UPLOAD_DOCUMENT = "upload_document";
    public static final String CHAT_ACTION_FIND_LOCATION = "find_location";


}
