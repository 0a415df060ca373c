/*
 * Gives bot scripts a view of the current user's shopping cart. Every call goes through `cart()`,
 * which reads the cart from the bot's user profile each time, so nothing is cached here. Counts,
 * items and store groupings come straight from the cart. Totals come from the cart's model. `add`
 * and `remove` report success as a non-null return from the cart.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.profile;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.cart.BotUserCart;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;
import com.sytevik.server.persistence.storebot.model.ModelUserCart;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.taldaza.commons.util.JsonItem;
import org.taldaza.ext.script.utils.Converter;

public class CartPlugin
        extends AbstractPlugin {

    public static final String NAME = "cart";

    // CONSTRUCTOR
    public CartPlugin(final Bot bot) {
        super(bot);
    }

    // methods

    @Override
    public String toString() {
        return this.cart().toString();
    }

    public Map<String, Object> getInfo() {

        // Builds a summary map with the keys size, total_price, total_net_price,
        // total_discount_value, total_discount_perc and stores_count. Each entry comes from the
        // matching getter, and stores_count is the number of distinct stores in `getStores`.
        Map<String, Object> info = new HashMap<>();

        info.put("size", this.size());

        info.put("total_price", this.getTotalPrice());
        info.put("total_net_price", this.getTotalNetPrice());
        info.put("total_discount_value", this.getTotalDiscountValue());
        info.put("total_discount_perc", this.getTotalDiscountPerc());

        info.put("stores_count", this.getStores().size());

        return info;
    }


    public boolean isEmpty() {
        return this.cart().isEmpty();
    }

    public int size() {
        return this.cart().size();
    }

    public Collection<ModelUserCart.ModelUserCartItem> getItems() {
        return this.cart().getItems();
    }

    public Set<String> getStores() {
        return this.cart().getStores();
    }

    public Map<String, Collection<ModelUserCart.ModelUserCartItem>> getStoreItems() {
        return this.cart().getStoreItems();
    }

    public boolean add(final Object item) {
        // A null item, or one that `Converter` cannot turn into a `JsonItem`, gives false without
        // touching the cart. Otherwise the item's JSON is added, and the result is true only if
        // the cart returns a non-null value.
        if (null != item) {
            JsonItem jitem = Converter.toJsonItem(item);
            if (null != jitem) {
                return null != this.cart().addItem(jitem.json());
            }
        }
        return false;
    }

    public boolean remove(final String uid) {
        // Returns true only when the cart returns a non-null value for the given uid.
        return null != this.cart().removeItem(uid);
    }

    public double getTotalPrice() {
        // The four totals are read from the cart's model on each call, so they reflect the cart's
        // contents at the moment of the call.
        return this.cart().model().totalPrice();
    }

    public double getTotalNetPrice() {
        return this.cart().model().totalNetPrice();
    }

    public double getTotalDiscountValue() {
        return this.cart().model().totalDiscountValue();
    }

    public double getTotalDiscountPerc() {
        return this.cart().model().totalDiscountPerc();
    }

    // - private

    private boolean ready() {
        return null != this.cart();
    }

    private BotUserCart cart() {
        return super.bot().userProfile().cart();
    }

}
