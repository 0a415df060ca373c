/*
 * Lets bot scripts read and write the current user's key/value local store. Every call goes
 * through `localstore()`, which fetches the store from the bot's user profile. Values written from
 * scripts are converted to JSON-compatible form first. JSON values read back are turned into maps
 * or lists of maps so that scripts receive plain collections.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.profile;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.BotUserLocalstore;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.items.ItemStatus;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.BeanUtils;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.ext.script.utils.Converter;

public class LocalstorePlugin
        extends AbstractPlugin {

    public static final String NAME = "localstore";


    // CONSTRUCTOR
    public LocalstorePlugin(final Bot bot) {
        super(bot);
    }

    // methods


    @Override
    public String toString() {
        return this.localstore().toString();
    }

    public boolean isEmpty() {
        return this.localstore().isEmpty();
    }

    public int size() {
        return this.localstore().size();
    }

    public boolean contains(String key) {
        return this.localstore().contains(key);
    }

    public Object getItem(String key) {
        Object response = this.localstore().getItem(key);
        // Null and primitive values are returned as they are. A `JSONObject` becomes a `Map` and a
        // `JSONArray` becomes a list of maps. Any other type is returned unchanged.
        if ((null == response)
                || (BeanUtils.isPrimitiveClass(response))
                || (BeanUtils.PrimitiveClasses.isPrimitive(response.getClass()))) {
            return response;
        } else if (response instanceof JSONObject) {
            return JsonWrapper.toMap((JSONObject) response);
        } else if (response instanceof JSONArray) {
            return JsonWrapper.toListOfMaps((JSONArray) response);
        }
        return response;
    }

    public void setItem(String key, Object value) {
        // Script values such as mirrors or beans are converted to JSON-compatible form before they
        // are stored, so the store holds only JSON-friendly data.
        final Object conv_value = Converter.toJsonCompatible(value);
        this.localstore().setItem(key, conv_value);
    }

    public Map<String, Object> getItems() {
        try {
            // Asks the store for its items with the flag set to true. Any exception or error gives
            // an empty map, so callers never get a throw from this method.
            return this.localstore().items(true);
        } catch (Throwable e) {
            return new HashMap<>();
        }
    }

    public ItemStatus getStatus() {
        return this.localstore().status();
    }

    // -- private

    private boolean ready() {
        return null != this.localstore();
    }

    private BotUserLocalstore localstore() {
        return super.bot().userProfile().localstore();
    }


}
