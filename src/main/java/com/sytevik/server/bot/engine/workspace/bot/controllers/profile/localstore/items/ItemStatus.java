/*
 * Status helper item saved in the user's localstore under the fixed key _status, one of the fields
 * BotUserLocalstore can hide from listings; it adds only its key to the base item's map storage.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.items;

import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.BotUserLocalstore;

import java.util.Map;

import org.json.JSONObject;

public class ItemStatus extends AbstractLocalstoreItem {

    // region fields

    public final static String KEY = "_status";

    // endregion

    // region constructors

    public ItemStatus(BotUserLocalstore store,
                      String item) {
        super(store, item);
    }

    public ItemStatus(BotUserLocalstore store,
                      JSONObject item) {
        super(store, item);
    }

    public ItemStatus(BotUserLocalstore store,
                      Map<String, ?> map) {
        super(store, map);
    }

    public ItemStatus(BotUserLocalstore store) {
        super(store);
    }

    // endregion

    // region overrides

    @Override
    public String key() {
        // BotUserLocalstore.status() reads the stored JSON by this same constant, so saving and
        // loading use one key.
        return ItemStatus.KEY;
    }

    // endregion

}
