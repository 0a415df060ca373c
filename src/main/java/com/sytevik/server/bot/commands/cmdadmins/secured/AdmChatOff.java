/*
 * The secured "off" command, which pauses chats in the settings of the bot it runs for. When chat
 * names are given, each one is added to the paused chats, logged with the acting user's name, and
 * the reply lists them. When none are given, all chats are paused and the reply shows "*".
 */
package com.sytevik.server.bot.commands.cmdadmins.secured;

import com.sytevik.server.bot.commands.base.AdmBaseCommand;
import com.sytevik.server.persistence.storebot.service.ServiceSettings;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FormatUtils;

public class AdmChatOff extends AdmBaseCommand {

    public static final String NAME = "off";

    public AdmChatOff() {
        // True makes both the factory parse and execute require a bot administrator.
        super(NAME, true);
    }

    @Override
    public void command() throws Exception {
        this.disableChat(super.botId(), super.params());
    }

    /*
    disabilita chat
     */
    private void disableChat(final String bot_id, final String[] chats) {
        final ServiceSettings srvc = ServiceSettings.instance(bot_id);
        // Parameters set by the factory parse are never null; an empty array means every chat.
        if (chats.length > 0) {
            // disabilita le chat specificate negli argomenti
            for (String chat : chats) {
                srvc.addPausedChat(chat);
                super.programLogger().info("enableChat",
                        FormatUtils.format("User '%s' disabled chat '%s'",
                                super.userFullName(),
                                chat));
            }
            super.outBuf().add("Chat paused: " + CollectionUtils.toCommaDelimitedString(chats));
        } else {
            // Pauses all chats at once instead of adding names one by one.
            srvc.pauseAllChats(true);
            super.programLogger().info("enableChat",
                    FormatUtils.format("User '%s' disabled all chats",
                            super.userFullName()));
            super.outBuf().add("Chat paused: *");
        }
    }
}
