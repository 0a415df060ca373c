/*
 * Shared string values that name the kinds of payload sent to the web channel. They range from
 * typing on and off through text, commands and media to cards, lists, quick replies and buttons.
 */
package com.sytevik.server.bot.channels.platforms.socket.driver;

/**
 *
 * Constantes
 *
 */
public interface IWebSocketConstants {

    // <editor-fold defaultstate="collapsed" desc="members">;
    /* types sent to the web */
    String TYPE_TYPE_ON = "type_on";

    String TYPE_TYPE_OFF = "type_off";

    String TYPE_ACTION = "action";

    String TYPE_TEXT = "text";

    String TYPE_COMMAND = "command";

    String TYPE_IMAGE = "image";

    String TYPE_VIDEO = "video";

    String TYPE_AUDIO = "audio";

    String TYPE_LINK = "link";

    String TYPE_CARDS = "cards";

    String TYPE_LIST = "list";

    String TYPE_QUICK = "quick";

    String TYPE_BUTTONS = "buttons";

    // </editor-fold>//
}
