/*
 * Turns the greeting text of the bot's messenger channel on or off. execute passes the bot's
 * welcome value when the parameter is "on" and null otherwise. greeting() then asks MessengerAPI
 * to set the text for a String or JSON array welcome, or to remove it for null. Other channels and
 * other welcome types get no API call. Each run writes exactly one line to the output buffer: the
 * API error message, a localized on/off confirmation, or a fixed fallback text.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl;

import com.sytevik.server.bot.channels.platforms.messenger.controller.MessengerAPI;
import com.sytevik.server.bot.commands.base.SysBaseCommand;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.i18n.GlobalDictionary;

import org.json.JSONArray;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class CmdGreeting extends SysBaseCommand {

    // region Fields

    public static final char SHORT_NAME = 'g';
    public static final String LONG_NAME = "greeting";

    // endregion


    // region Ctor

    public CmdGreeting() {
        super();
        super.shortName(SHORT_NAME);
        super.longName(LONG_NAME);
    }

    // endregion


    // region implementation

    @Override
    public void execute(final Bot bot) throws Exception {
        final String param = super.rawParams();
        // The match ignores case, so "ON" or "On" enable the greeting; every other value,
        // including empty text, removes it.
        if (param.equalsIgnoreCase("on")) {
            greeting(bot.uid(), bot.lang(), bot.channelName(), bot.welcome());
        } else {
            greeting(bot.uid(), bot.lang(), bot.channelName(), null);
        }
    }

    private void greeting(final String bot_uid, final String lang, final String channel, final Object welcome) throws Exception {
        JsonItem response;
        // Only the messenger channel is handled; any other channel leaves response null and ends
        // in the fallback line.
        if ("channel_messenger".equalsIgnoreCase(channel)) {
            if (null != welcome) {
                // The String check comes first; otherwise StringUtils.isJSONArray decides whether
                // the value can be cast for the JSONArray overload.
                if (welcome instanceof String) {
                    response = MessengerAPI.instance().setGreetingText(bot_uid, (String) welcome);
                } else if (StringUtils.isJSONArray(welcome)) {
                    response = MessengerAPI.instance().setGreetingText(bot_uid, (JSONArray) welcome);
                } else {
                    response = null;
                }
            } else {
                response = MessengerAPI.instance().removeGreetingText(bot_uid);
            }
        } else {
            response = null;
        }
        if (null != response) {
            // The error is read from the API's JSON response by the dotted path error.message;
            // empty text is treated as success.
            final String error = response.getString("error.message");
            if (StringUtils.hasText(error)) {
                super.outBuf().add(error);
            } else {
                // The on message receives welcome.toString() as its argument, so an array welcome
                // is shown as its JSON text.
                final String message = null != welcome ?
                        GlobalDictionary.instance().get(lang, "command_greeting_on", welcome.toString()) :
                        GlobalDictionary.instance().get(lang, "command_greeting_off");
                super.outBuf().add(message);
            }
        } else {
            super.outBuf().add("Unhandled channel or welcome message type.");
        }
    }

    // endregion

}
