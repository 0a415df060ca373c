package com.sytevik.server.persistence.global.tasks.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskFeed;

import java.util.Collection;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.util.MapBuilder;

/**
 * Singleton store over the task_feed collection, walked in timestamp order.
 */
public class ServiceTaskFeed extends BaseService<ModelTaskFeed> {


    // region fields

    private static final String COLL_NAME = "task_feed";


    private static final String FLD_BOT_ID = "bot_id";
    private static final String FLD_TIMESTAMP = "timestamp";

    private static ServiceTaskFeed __instance;


    // endregion

    // region constructors

    private ServiceTaskFeed() {
        super(DBController.instance().db(), COLL_NAME, ModelTaskFeed.class);
        // Non-unique, so one bot may own many feed records.
        super.collection().schema().addIndex(new String[]{FLD_BOT_ID, FLD_TIMESTAMP}, false);
        // Backs the ascending timestamp walk in forEach.
        super.collection().schema().addIndex(new String[]{FLD_TIMESTAMP}, false);
    }

    // endregion

    // region overrides

    public ModelTaskFeed getById(String id) {
        return super.collection().get(id);
    }

    // endregion

    // region public methods

    public void remove(ModelTaskFeed item) {
        removeById(item.key());
    }

    public void removeById(String id) {
        super.collection().remove(id);
    }

    /**
     * Visits records oldest timestamp first. A null callback does nothing. A callback that throws
     * counts as returning true, so later records are still visited.
     */
    public void forEach(Delegates.FunctionArg<ModelTaskFeed, Boolean> callback) {
        if (null != callback) {
            super.collection().forEachAsc(new String[]{FLD_TIMESTAMP}, map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                }
                return true;
            });
        }
    }

    /**
     * Returns every record with this bot_id. There may be several, since the bot index is not
     * unique.
     */
    public Collection<ModelTaskFeed> getByBotId(String bot_id) {
        return super.collection().findEqual(
                MapBuilder.createSO()
                        .put(FLD_BOT_ID, bot_id)
                        .toMap());
    }

    // endregion

    // region static

    public static ServiceTaskFeed instance() {
        // Created on first call. The constructor reads DBController and declares indexes, so the
        // database must be ready by then.
        if (null == __instance) {
            __instance = new ServiceTaskFeed();
        }
        return __instance;
    }

    // endregion

}
