/*
 * Reads and queries users in a "users" collection held in a per-database instance. Users can be
 * looked up directly by id, by channel key, by profile picture or by email, and operators can be
 * listed with or without a language filter. The constructor declares indexes for these query
 * fields, including the operator-plus-language composite that the filtered operator search uses.
 * Instances are cached per database name through instance().
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.util.MapBuilder;

@SuppressWarnings("unused")
public class ServiceUser extends BaseService<ModelUser> {

    private static final String COLL_NAME = "users";

    private static final String FLD_IS_OPERATOR = "is_operator";
    private static final String FLD_LANG = "lang";
    private static final String FLD_PROFILE_PIC = "profile_pic";
    private static final String FLD_EMAIL = "email";


    private ServiceUser(final String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelUser.class);
        // indexes
        super.collection().schema().addIndex(new String[]{FLD_IS_OPERATOR}, false);
        super.collection().schema().addIndex(new String[]{FLD_IS_OPERATOR, FLD_LANG}, false);
        super.collection().schema().addIndex(new String[]{FLD_PROFILE_PIC}, false);
        super.collection().schema().addIndex(new String[]{FLD_EMAIL}, false);
    }

    public ModelUser getById(String id) {
        return super.collection().get(id);
    }

    /**
     * Builds the stored key from channel and channel id with ModelUser.buildKey, so a user is
     * found only if it was saved under that same composite key.
     */
    public ModelUser getByChannelId(String channel, String channel_id) {
        return this.get(ModelUser.buildKey(channel, channel_id));
    }

    public ModelUser getByProfilePic(String profile_pic) {
        return super.collection().findOneEqual(MapBuilder.createSO().put(FLD_PROFILE_PIC, profile_pic).toMap());
    }

    public ModelUser getByEmail(String email) {
        return super.collection().findOneEqual(MapBuilder.createSO().put(FLD_EMAIL, email).toMap());
    }

    /**
     * Tries some_id as a stored id first. On a miss it treats some_id as a channel id and tries
     * the key built for each entry of IBotConstants.CHANNELS in order, returning the first hit, or
     * null when every attempt misses.
     */
    public ModelUser lookUpById(String some_id) {
        ModelUser response = getById(some_id);
        if (null == response) {
            for (String channel : IBotConstants.CHANNELS) {
                response = this.get(ModelUser.buildKey(channel, some_id));
                if (null != response) {
                    return response;
                }
            }
        } else {
            return response;
        }
        return response;
    }

    public Collection<ModelUser> getOperators() {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_IS_OPERATOR, true).toMap());
    }

    /**
     * An exact language match wins, and only when no operator has that language does the search
     * fall back to operators marked "*". For lang "it" with two "it" operators and one "*"
     * operator, just the two are returned; with no "it" operator, the "*" one is returned.
     */
    public Collection<ModelUser> getOperators(String lang) {
        Collection<ModelUser> response = super.collection().findEqual(MapBuilder.createSO().put(FLD_IS_OPERATOR, true).put(FLD_LANG, lang).toMap());
        if (response.isEmpty()) {
            // let's try with * lang
            response = super.collection().findEqual(MapBuilder.createSO().put(FLD_IS_OPERATOR, true).put(FLD_LANG, "*").toMap());
        }
        return response;
    }

    /**
     * A null callback is ignored instead of being handed to the collection.
     */
    public void forEach(final Delegates.FunctionArg<ModelUser, Boolean> callback) {
        if (null != callback) {
            super.collection().forEach(callback);
        }
    }

    /* singleton */
    private static final Map<String, ServiceUser> __instances = new HashMap<>();

    public static ServiceUser instance(final String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceUser(db_name));
        }
        return __instances.get(db_name);
    }
}
