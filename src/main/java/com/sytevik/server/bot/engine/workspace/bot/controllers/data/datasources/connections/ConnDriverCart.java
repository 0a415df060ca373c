/*
 * Serves the current user's shopping cart as rows, one per cart item in its JSON form. getData
 * reloads the cart every time, stores it, and then filters and pages it in memory. count and
 * hasNextData read that stored cart, so they reflect the last getData call and give 0 and false
 * before the first one.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSession;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSessionFilter;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;
import com.sytevik.server.persistence.storebot.model.ModelUserCart;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnDriverCart extends AbstractConnDriver {

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    public final static String TYPE = "cart";
    private JSONArray _data;

    // ------------------------------------------------------------------------
    // c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public ConnDriverCart(BotDatasource ds, BotDataSession session_field) {
        super(ds, session_field);
        _data = new JSONArray();
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    @Override
    public BotDataList getData() {
        _data = getCart();
        return new BotDataList(getData(_data, super.skip(), super.limit(), super.filter()));
    }

    @Override
    public int count() {
        // This is the unfiltered cart size, so it can be larger than the number of rows a filtered
        // page can reach.
        return _data.length();
    }

    @Override
    public boolean hasNextData() {
        final int skip = super.skip();
        final int limit = super.limit();
        final int count = count();
        // For example, 8 items with limit 5 and skip 3 give true, while skip 8 or limit 8 gives
        // false.
        return (limit < count && skip < count);
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private JSONArray getCart() {
        JSONArray response = new JSONArray();
        // cart
        try {
            final Collection<ModelUserCart.ModelUserCartItem> list =
                    super.datasource().bot().userProfile().cart().getItems();
            for (ModelUserCart.ModelUserCartItem item : list) {
                response.put(item.json());
            }
        } catch (Throwable t) {
            // Any failure while reading the profile or its items is logged, and the rows added
            // before the failure are still returned.
            super.botLogger().error("ConnDriverCart [getCart]", t);
        }
        return response;
    }

    private JSONArray getData(final JSONArray data, final int skip, final int limit, BotDataSessionFilter filter) {
        final int len = data.length();
        // A cart that fits in one page is returned whole, with neither skip nor the filter
        // applied.
        if (limit < len) {
            JSONArray result = new JSONArray();
            int count = 0;
            int skipped = skip >= len
                    ? skip
                    : 0;
            // A skip at or past the end leaves nothing to skip, so the page starts at the first
            // match and the session skip becomes -1. For example, 6 items with skip 9 and limit 4
            // give the first four matches.
            if (skip > 0 && skipped == skip)
                super.skip(-1);
            for (int i = 0; i < data.length(); i++) {
                final JSONObject item = data.optJSONObject(i);
                if (null != item && filter.match(item)) {
                    if (skipped == skip) {
                        count++;
                        // Because the count rises before the item is added, the loop stops on the
                        // first match past the page, and the page still holds at most limit items.
                        if (count > limit)
                            break;
                        result.put(item);
                    } else {
                        skipped++;
                    }
                }
            }
            if (skipped < skip)
                super.skip(-1);
            return result;
        }
        return data;
    }

}
