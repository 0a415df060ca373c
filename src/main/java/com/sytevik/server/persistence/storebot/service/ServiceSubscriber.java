/*
 * Manages subscription records of one bot database, keyed by an id built from the bot and user.
 * getOrCreate returns the stored record or stores a new enabled one. forEach streams all records.
 * countSubscriptions walks them, resolves each subscriber's user through ServiceUser, and tallies
 * tags per name while skipping the tags that name the user.
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelSubscriber;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.Delegates;

public class ServiceSubscriber extends BaseService<ModelSubscriber> {

    // ArangoDB / store customization
    private static final String COLL_NAME = "subscribers";
    private static final String FLD_USER_ID = "user_id";

    private ServiceSubscriber(String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelSubscriber.class);
    }

    // region GET, INSERT, REMOVE, UPDATE

    public ModelSubscriber getById(String id) {
        return super.collection().get(id);
    }

    public ModelSubscriber getOrCreate(String bot_id, String platform_bot_id, String user_id, String lang) {
        // The key depends only on bot and user, so a repeated call returns the first record
        // unchanged, keeping its original language and platform bot id.
        final String id = ModelSubscriber.buildId(bot_id, user_id);
        ModelSubscriber response = getById(id);
        if (null == response) {
            response = new ModelSubscriber();
            response.key(id);
            response.botId(bot_id);
            response.userId(user_id);
            response.lang(lang);
            response.platformBotId(platform_bot_id);
            // New subscribers start enabled, and the upserted record is returned.
            response.enabled(true);
            return upsert(response);
        }
        return response;
    }

    public void forEach(Delegates.FunctionArg<ModelSubscriber, Boolean> callback) {
        if (null != callback) {
            // Visits every record in collection order; a callback that throws is treated as if it
            // returned true.
            super.collection().forEach(map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                    return true;
                }
            });
        }
    }

    /**
     * ritorna il conteggio delle iscrizioni agli argomenti (escludendo gli argomenti corrispondenti all'utente iscritto)
     */
    public Map<String, Integer> countSubscriptions() {
        final Map<String, Integer> grouped = new HashMap<>();
        forEach(item -> {
            try {
                // The user is looked up in the database of the subscriber's bot; if that fails or
                // yields null, the exception is caught and the subscriber contributes nothing.
                final ModelUser user = ServiceUser.instance(item.botId()).getById(item.userId());
                final String[] tags = item.tags();
                for (String tag : tags) {
                    // A tag equal to the user's channel id or key, ignoring case, is left out. For
                    // key "u1", channel "c1" and tags [news, C1, sport], news and sport each gain
                    // 1.
                    final boolean is_self = user.channelId().equalsIgnoreCase(tag) ||
                            user.key().equalsIgnoreCase(tag);
                    if (!tag.equalsIgnoreCase(user.key()) && !is_self) {
                        if (!grouped.containsKey(tag)) {
                            grouped.put(tag, 0);
                        }
                        // A tag listed twice on one subscriber is counted twice.
                        grouped.put(tag, grouped.get(tag) + 1);
                    }
                }
            } catch (Throwable ignored) {
                return true;
            }
            return false;
        });

        return grouped;
    }

    // endregion


    // region Singleton
    private static final Map<String, ServiceSubscriber> __instances = new HashMap<>();

    /**
     * One cached service per database name.
     */
    public static ServiceSubscriber instance(String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceSubscriber(db_name));
        }
        return __instances.get(db_name);
    }
    // endregion

}
