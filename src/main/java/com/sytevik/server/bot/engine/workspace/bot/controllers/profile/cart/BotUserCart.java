/*
 * Gives a bot user access to their shopping cart, stored through a ServiceUserCart looked up by
 * the bot id. Every public call goes through getModel, which loads the cart by the profile's user
 * key and, when asked, creates and saves an empty one on first use. Add and remove change the
 * loaded model and then upsert it, returning what the service stored. Most methods catch failures,
 * log them to the bot's program logger and return a neutral value (null, 0, false or an empty
 * collection) instead of throwing.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.cart;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotUserProfile;
import com.sytevik.server.persistence.storebot.model.ModelUserCart;
import com.sytevik.server.persistence.storebot.service.ServiceUserCart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;

public class BotUserCart {

    // region fields

    private final BotUserProfile _profile;
    private final Bot _bot;

    // endregion

    // region constructors

    public BotUserCart(Bot bot, BotUserProfile profile) {
        _bot = bot;
        _profile = profile;
    }

    // endregion

    // region overrides

    @Override
    public String toString() {
        // Passing false means printing a cart never creates one; with no stored cart it prints a
        // fresh empty model.
        final ModelUserCart model = this.getModel(false);
        return (null != model)
                ? model.toString()
                : new ModelUserCart().toString();
    }

    // endregion

    // region public methods

    public ModelUserCart model() {
        // Creates and saves an empty cart on first access, so this is null only when there is no
        // profile or loading failed.
        return this.getModel(true);
    }

    public boolean isEmpty() {
        try {
            final ModelUserCart model = this.model();
            // A null model or an error both give false, the same answer as a cart that holds
            // items.
            return (null != model) && model.isCartEmpty();
        } catch (Throwable t) {
            _bot.programLogger().error("isEmpty", t);
            return false;
        }
    }

    public int size() {
        try {
            final ModelUserCart model = this.model();
            return (null != model) ? model.cartSize() : 0;
        } catch (Throwable t) {
            _bot.programLogger().error("size", t);
            return 0;
        }
    }

    public ModelUserCart addItem(JSONObject item) {
        try {
            final ModelUserCart model = this.model();
            // A null result tells the caller the item was not added.
            if (null == model) return null;
            model.addToCart(new ModelUserCart.ModelUserCartItem(item));
            // The returned model is the one written back by upsert, not the local instance that
            // was edited.
            return service().upsert(model);
        } catch (Throwable t) {
            _bot.programLogger().error("addItem", t);
            return null;
        }
    }

    public ModelUserCart removeItem(String uid) {
        try {
            final ModelUserCart model = this.model();
            if (null == model) return null;
            model.removeFromCart(uid);
            return service().upsert(model);
        } catch (Throwable t) {
            _bot.programLogger().error("removeItem", t);
            return null;
        }
    }

    public Collection<ModelUserCart.ModelUserCartItem> getItems() {
        try {
            final ModelUserCart model = this.model();
            return (null != model)
                    ? model.items()
                    : new ArrayList<>();
        } catch (Throwable t) {
            _bot.programLogger().error("getItems", t);
            return new ArrayList<>();
        }
    }

    public Map<String, Collection<ModelUserCart.ModelUserCartItem>> getStoreItems() {
        try {
            final ModelUserCart model = this.model();
            return (null != model)
                    ? model.storeItems()
                    : new HashMap<>();
        } catch (Throwable t) {
            _bot.programLogger().error("getStoreItems", t);
            return new HashMap<>();
        }
    }

    public Set<String> getStores() {
        final HashSet<String> response = new HashSet<>();
        try {
            ModelUserCart model = this.model();
            // A missing model yields an empty set, and entries of stores() that are not strings
            // are skipped.
            JSONArray array = (null != model) ? model.stores() : new JSONArray();
            CollectionUtils.forEach(
                    array,
                    raw_item -> {
                        if (raw_item instanceof String) {
                            response.add((String) raw_item);
                        }
                    }
            );
        } catch (Throwable t) {
            _bot.programLogger().error("getStoreItems", t);
        }
        return response;
    }

    // endregion

    // region private methods

    private ServiceUserCart service() {
        // The service is looked up by bot id on each call rather than kept in a field.
        final String bot_id = _bot.id();
        return ServiceUserCart.instance(bot_id);
    }

    /**
     * Synchronized on this cart object so two concurrent first calls through it cannot both create
     * and save a new cart; it does not lock across separate BotUserCart objects for the same user.
     */
    private synchronized ModelUserCart getModel(boolean force_create) {
        try {
            if (null == _profile) return null;
            final String bot_id = _bot.id();
            final String user_id = _profile.profile().key();
            final String lang = _profile.profile().lang();
            ModelUserCart response = service().get(user_id);
            // Only a missing cart with force_create set is created; with force_create false a
            // missing cart stays null.
            if ((null == response) && (force_create)) {
                // The new cart uses the user key as both its storage key and its user id, and
                // clearCart empties it before the first upsert.
                response = new ModelUserCart();
                response.key(user_id);
                response.userId(user_id);
                response.clearCart();
                response = service().upsert(response);
            }
            return response;
        } catch (Throwable t) {
            _bot.programLogger().error(getClass().getSimpleName() + " [getModel]: ", t);
            return null;
        }
    }

    // endregion

}
