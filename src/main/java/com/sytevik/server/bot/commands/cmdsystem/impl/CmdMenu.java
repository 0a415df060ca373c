/*
 * Sets or removes the persistent menu of the bot's messenger channel. execute passes the bot's
 * menu value for the parameter "on" (any case) and null otherwise. action turns a JSON array of
 * entries into a PersistentMenu and sends it with setPersistentMenu, or calls removePersistentMenu
 * when no menu is built. Because isPayedAccount returns true for every bot, an empty list never
 * falls back to PersistentMenu.initDefault() and always removes the menu. An API error message
 * ends the run; otherwise a localized on/off confirmation is written.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl;

import com.sytevik.server.bot.channels.platforms.messenger.controller.MessengerAPI;
import com.sytevik.server.bot.channels.platforms.messenger.controller.setting.PersistentMenu;
import com.sytevik.server.bot.commands.base.SysBaseCommand;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.i18n.GlobalDictionary;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class CmdMenu extends SysBaseCommand {

    // region Fields

    public static final char SHORT_NAME = 'm';
    public static final String LONG_NAME = "menu";

    // endregion


    // region Ctor

    public CmdMenu() {
        super();
        super.shortName(SHORT_NAME);
        super.longName(LONG_NAME);
    }

    // endregion


    // region implementation

    @Override
    public void execute(final Bot bot) throws Exception {
        final String param = super.rawParams();
        if (param.equalsIgnoreCase("on")) {
            action(bot.id(), bot.uid(), bot.lang(), bot.channelName(), bot.menu());
        } else {
            action(bot.id(), bot.uid(), bot.lang(), bot.channelName(), null);
        }
    }

    private void action(final String bot_id, final String bot_uid, final String lang, final String channel, final Object raw_menu) throws Exception {
        final boolean is_payed_account = isPayedAccount(bot_id);
        JsonItem response;
        if ("channel_messenger".equalsIgnoreCase(channel)) {
            // Anything that is not a JSONArray, including null in the off case, is treated as an
            // empty list.
            JSONArray items = raw_menu instanceof JSONArray ? (JSONArray) raw_menu : new JSONArray();
            // Example: with 3 entries a new empty menu is built and then filled. With 0 entries
            // and a paid account, menu is null and the menu is removed. With 0 entries and an
            // unpaid account, the default menu is sent as is.
            final PersistentMenu menu = items.length() > 0 ? new PersistentMenu() :
                    is_payed_account ? null : PersistentMenu.initDefault();

            if (null != menu) {
                // Only JSONObject entries become menu items and others are skipped, so an array
                // holding only strings still sends a menu with no items.
                CollectionUtils.forEach(items, (item, index, key) -> {
                    if (item instanceof JSONObject) {
                        final PersistentMenu.MenuItem m_item = new PersistentMenu.MenuItem(item);
                        menu.addMenuItem(m_item);
                    }
                });
            }

            // se il menù è null (nessun item e account a pagamento), allora
            // usiamo l'API di cancellazione del menù persistente
            response = null == menu ?
                    MessengerAPI.instance().removePersistentMenu(bot_uid) :
                    MessengerAPI.instance().setPersistentMenu(bot_uid, menu);

            // A null API response is not treated as an error; control falls through to the
            // confirmation text.
            if (null != response) {
                String message = response.getString("error.message");
                if (StringUtils.hasText(message)) {
                    super.outBuf().add(message);
                    return;
                }
            }
        }
        // The text depends on raw_menu, not on whether an API call was made. A non-messenger
        // channel still gets the on/off line, and "on" with a null bot menu shows the off text.
        final String response_text = null != raw_menu ?
                GlobalDictionary.instance().get(lang, "command_menu_on") :
                GlobalDictionary.instance().get(lang, "command_menu_off");
        super.outBuf().add(response_text);
    }

    /**
     * The bot_id argument is not read.
     */
    private boolean isPayedAccount(final String bot_id) {
        // ogni account è considerato a pagamento
        return true;
    }

    // endregion

}
