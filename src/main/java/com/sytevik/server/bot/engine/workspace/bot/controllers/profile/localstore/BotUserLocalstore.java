/*
 * Exposes a per-user key-value store for a bot, kept through ServiceUserLocalstore and keyed by
 * the profile's user key. Reads fetch the whole store as a JSONObject through getModel each time
 * and convert it to a Map; writes and removals go straight to the service and run only when
 * isReady finds a user key with text. parseAction applies a BotUriAction's parameters as a bulk
 * set, remove or reset. The keys _status and _randomizer hold serialized helper items, which
 * status() and randomizer() rebuild from their stored JSON strings.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotUserProfile;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.items.ItemRandomizer;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.items.ItemStatus;
import com.sytevik.server.persistence.storebot.service.ServiceUserLocalstore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.StringUtils;

public class BotUserLocalstore {

    // region fields

    private final static String[] SPECIAL_FIELDS = new String[]{
            "_status",
            "_randomizer"
    };
    private final BotUserProfile _profile;
    private final Bot _bot;

    // endregion

    // region constructors

    public BotUserLocalstore(Bot bot, BotUserProfile profile) {
        _bot = bot;
        _profile = profile;
    }

    // endregion

    // region overrides

    @Override
    public String toString() {
        final JSONObject model = this.getModel();
        return (null != model)
                ? model.toString()
                : new JSONObject().toString();
    }

    // endregion

    // region public methods

    public Map<String, Object> model() {
        final JSONObject json = this.getModel();
        return JsonWrapper.toMap(json);
    }

    public Map<String, Object> model(boolean exclude_special_fields) {
        final JSONObject json = this.getModel(exclude_special_fields);
        return JsonWrapper.toMap(json);
    }

    public boolean isEmpty() {
        try {
            final Map<String, Object> model = this.model();
            // Counts the helper keys too, since model() keeps them.
            return model.isEmpty();
        } catch (Throwable t) {
            _bot.programLogger().error(getClass().getName() + "isEmpty", t);
            return false;
        }
    }

    public boolean isReady() {
        // Ready only when the profile yields a user key with text; writes and removals are skipped
        // otherwise.
        return StringUtils.hasText(this.userId());
    }

    public void clear() {
        if (this.isReady()) {
            try {
                service().resetLocalstore(this.userId());
            } catch (Throwable t) {
                _bot.programLogger().error(getClass().getName() + "clear", t);
            }
        }
    }

    public int size() {
        try {
            final Map<String, Object> model = this.model();
            return model.size();
        } catch (Throwable t) {
            _bot.programLogger().error(getClass().getName() + "size", t);
            return 0;
        }
    }

    public boolean contains(String key) {
        try {
            final Map<String, Object> model = this.model();
            return model.containsKey(key);
        } catch (Throwable t) {
            _bot.programLogger().error(getClass().getName() + "contains", t);
            return false;
        }
    }

    public Object getItem(String key) {
        try {
            final Map<String, Object> items = this.items(false);
            // Looks up with helper keys kept, and returns Boolean false rather than null for a
            // missing key, so a stored false and an absent key read alike.
            return items.containsKey(key)
                    ? items.get(key)
                    : false;
        } catch (Throwable t) {
            _bot.programLogger().error(getClass().getName() + "getItem", t);
            return false;
        }
    }

    public Object removeItem(String key) {
        if (this.isReady()) {
            try {
                return service().removeLocalstoreKey(this.userId(), key);
            } catch (Throwable t) {
                _bot.programLogger().error(getClass().getName() + "removeItem", t);
            }
        }
        // false is returned when not ready or when the service call throws.
        return false;
    }

    public void setItem(String key, Object value) {
        // Keys without text and null values are dropped without a service call, so storing null
        // does not delete a key; removeItem does that.
        if (this.isReady() && StringUtils.hasText(key) && (null != value)) {
            try {
                service().setLocalstoreValue(userId(), key, value);
            } catch (Throwable t) {
                _bot.programLogger().error(getClass().getName() + "#setItem", t);
            }
        }
    }

    public Map<String, Object> items(boolean exclude_special_fields) {
        try {
            return this.model(exclude_special_fields);
        } catch (Throwable t) {
            _bot.programLogger().error(getClass().getName() + "items", t);
            return new HashMap<>();
        }
    }

    public void parseAction(final BotUriAction action) {
        if (action.isActionLocalstore()) {
            final Map<String, Object> args = action.params();
            // Reset runs before the parameters are applied, so a reset action with {a: 1} empties
            // the store and then sets only a; in off mode each parameter name is removed and its
            // value ignored.
            if (action.isModeReset()) this.clear();
            final Set<String> keys = args.keySet();
            for (final String key : keys) {
                if (action.isModeOff()) {
                    this.removeItem(key);
                } else {
                    this.setItem(key, args.get(key));
                }
            }
        }
    }

    public ItemRandomizer randomizer() {

        final String key = "_randomizer";
        final JSONObject model = this.getModel();
        // A new ItemRandomizer is put into the local JSON copy only so the next line can parse it
        // back; nothing is written to the store here.
        final JSONObject localstore = (null != model) ? model : new JSONObject();
        if (!localstore.has(key)) {
            localstore.put(key, (new ItemRandomizer(this)).toString());
        }
        return new ItemRandomizer(this, new JSONObject(localstore.getString(key)));
    }

    public ItemStatus status() {
        try {
            final String key = ItemStatus.KEY;
            final JSONObject localstore = this.getModel();
            // If getModel returned null this line throws and the catch returns an empty status
            // still bound to this store.
            if (!localstore.has(key)) {
                localstore.put(key, (new ItemStatus(this)).toString());
            }
            final String sitem = localstore.getString(key);
            return new ItemStatus(this, new JSONObject(sitem));
        } catch (Throwable t) {
            return new ItemStatus(this, new JSONObject());
        }
    }

    // endregion

    // region private methods

    private ServiceUserLocalstore service() {
        final String bot_id = _bot.id();
        return ServiceUserLocalstore.instance(bot_id);
    }

    private String userId() {
        // Returns an empty string rather than null with no profile, so StringUtils.hasText rejects
        // it in isReady.
        return (null != _profile) && (null != _profile.profile())
                ? _profile.profile().key()
                : "";
    }

    private JSONObject getModel() {
        return this.getModel(false);
    }

    /**
     * Returns null only without a profile or when the service throws; a user with no stored data
     * gets an empty JSONObject.
     */
    private JSONObject getModel(boolean exclude_special_fields) {
        try {
            if (null == _profile) return null;
            final String user_id = userId();
            JSONObject response = service().getLocalstore(user_id);
            if (null == response) {
                response = new JSONObject();
            } else {
                if (exclude_special_fields) {
                    // _status and _randomizer are stripped only from a fetched object and only on
                    // the returned instance, so listings show just user-set values.
                    for (String field : SPECIAL_FIELDS) {
                        try {
                            response.remove(field);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            return response;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // endregion

}
