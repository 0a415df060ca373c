/*
 * Sets or removes the Get Started button of the bot's messenger channel. Any non-blank parameter
 * other than "off" (any case) is taken as the block id for the button. A blank parameter or "off"
 * becomes an empty string, which means removal. The localized confirmation is written for every
 * channel, and MessengerAPI responses are not inspected.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl;

import com.sytevik.server.bot.channels.platforms.messenger.controller.MessengerAPI;
import com.sytevik.server.bot.commands.base.SysBaseCommand;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.i18n.GlobalDictionary;

import org.taldaza.commons.util.StringUtils;

public class CmdStartButton extends SysBaseCommand {

    // region Fields

    public static final char SHORT_NAME = 's';
    public static final String LONG_NAME = "start";

    // endregion


    // region Ctor

    public CmdStartButton() {
        super();
        super.shortName(SHORT_NAME);
        super.longName(LONG_NAME);
    }

    // endregion


    // region implementation

    @Override
    public void execute(final Bot bot) throws Exception {
        final String param = super.rawParams();
        // Example: "welcome_block" points the button at that block, while "OFF" and "" both remove
        // it.
        if (StringUtils.hasText(param)) {
            if (!param.equalsIgnoreCase("off")) {
                greeting(bot.uid(), bot.lang(), bot.channelName(), param);
            } else {
                greeting(bot.uid(), bot.lang(), bot.channelName(), "");
            }
        } else {
            greeting(bot.uid(), bot.lang(), bot.channelName(), "");
        }
    }

    private void greeting(final String bot_uid, final String lang, final String channel, final String block_id) throws Exception {
        if ("channel_messenger".equalsIgnoreCase(channel)) {
            if (StringUtils.hasText(block_id)) {
                MessengerAPI.instance().setGetStartedButton(bot_uid, block_id);
            } else {
                MessengerAPI.instance().removeGetStartedButton(bot_uid);
            }
        }
        // The same hasText test picks the message, and the block id is passed as the argument of
        // the on text.
        final String response = StringUtils.hasText(block_id) ?
                GlobalDictionary.instance().get(lang, "command_start_on", block_id) :
                GlobalDictionary.instance().get(lang, "command_start_off");
        super.outBuf().add(response);
    }

    // endregion

}
