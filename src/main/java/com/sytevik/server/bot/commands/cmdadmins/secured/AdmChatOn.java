package com.sytevik.server.bot.commands.cmdadmins.secured;

import com.sytevik.server.bot.commands.base.AdmBaseCommand;
import com.sytevik.server.persistence.storebot.service.ServiceSettings;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FormatUtils;

/**
 * The secured "on" command, the counterpart of "off". When chat names are given, each one is
 * removed from the paused chats, logged with the acting user's name, and the reply lists them.
 * When none are given, the global pause is lifted and the reply shows "*".
 */
public class AdmChatOn extends AdmBaseCommand {

    public static final String NAME = "on";

    public AdmChatOn() {
        // True makes both the factory parse and execute require a bot administrator.
        super(NAME, true);
    }

    @Override
    public void command() throws Exception {
        this.enableChat(super.botId(), super.params());
    }

    /*
    abilita chat
     */
    private void enableChat(final String bot_id, final String[] chats) {
        final ServiceSettings srvc = ServiceSettings.instance(bot_id);
        // An empty parameter array, as produced by the factory for a bare "##on", means every
        // chat.
        if (chats.length > 0) {
            // abilita le chat specificate negli argomenti
            for (String chat : chats) {
                srvc.removePausedChat(chat);
                super.programLogger().info("enableChat",
                        FormatUtils.format("User '%s' enabled chat '%s'",
                                super.userFullName(),
                                chat));
            }
            super.outBuf().add("Chat enabled: " + CollectionUtils.toCommaDelimitedString(chats));
        } else {
            // Lifts the pause on all chats set by a bare "off".
            srvc.pauseAllChats(false);
            super.programLogger().info("enableChat",
                    FormatUtils.format("User '%s' enabled all chats",
                            super.userFullName()));
            super.outBuf().add("Chat enabled: *");
        }
    }
}
