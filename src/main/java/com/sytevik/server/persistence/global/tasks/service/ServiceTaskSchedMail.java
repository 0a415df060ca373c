package com.sytevik.server.persistence.global.tasks.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskSchedMail;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.util.MapBuilder;

/**
 * Singleton scheduler index over task_sched_email, with at most one record per bot holding a busy
 * flag and a task mode.
 */
public class ServiceTaskSchedMail extends BaseService<ModelTaskSchedMail> {

    // region fields

    private static final String COLL_NAME = "task_sched_email";

    private static final String FLD_BOT_ID = "bot_id";
    private static final String FLD_BUSY = "busy";
    private static final String FLD_TASK_MODE = "task_mode";
    private static ServiceTaskSchedMail __instance;


    // endregion

    // region constructors

    private ServiceTaskSchedMail() {
        super(DBController.instance().db(), COLL_NAME, ModelTaskSchedMail.class);
        // Unique, so each bot appears once. addBot keeps this by returning any existing record
        // first.
        super.collection().schema().addIndex(new String[]{FLD_BOT_ID}, true);
        // Serves forEachNotBusy, which matches on both fields together.
        super.collection().schema().addIndex(new String[]{FLD_BUSY, FLD_TASK_MODE}, false);
    }

    // endregion

    // region overrides

    public ModelTaskSchedMail getById(String id) {
        return super.collection().get(id);
    }

    /**
     * A single match is enough because bot_id is indexed as unique.
     */
    public ModelTaskSchedMail getByBotId(String bot_id) {
        return super.collection().findOneEqual(
                MapBuilder
                        .createSO()
                        .put(FLD_BOT_ID, bot_id)
                        .toMap());
    }

    // endregion

    // region public methods

    public void remove(ModelTaskSchedMail item) {
        removeById(item.key());
    }

    public void removeById(String id) {
        super.collection().remove(id);
    }

    public void forEach(Delegates.FunctionArg<ModelTaskSchedMail, Boolean> callback) {
        if (null != callback) {
            // A callback that throws counts as returning true. A null callback does nothing.
            super.collection().forEach(map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                }
                return true;
            });
        }
    }

    /**
     * Itera por todos los bots que no estan ocupados, en modo basic
     */
    public void forEachNotBusyModeBasic(Delegates.FunctionArg<ModelTaskSchedMail, Boolean> callback) {
        this.forEachNotBusy(60, callback);
    }

    /**
     * Itera por todos los bots que no estan ocupados, en modo premium
     */
    public void forEachNotBusyModePremium(Delegates.FunctionArg<ModelTaskSchedMail, Boolean> callback) {
        this.forEachNotBusy(30, callback);
    }

    /**
     * Itera por todos los bots que no estan ocupados, en modo instant
     */
    public void forEachNotBusyModeInstant(Delegates.FunctionArg<ModelTaskSchedMail, Boolean> callback) {
        this.forEachNotBusy(3, callback);
    }

    /**
     * Visits only records with busy false and task_mode equal to mode. For example,
     * forEachNotBusyModeBasic passes 60 and sees only records stored with task_mode 60. Callback
     * exceptions count as true.
     */
    public void forEachNotBusy(int mode, Delegates.FunctionArg<ModelTaskSchedMail, Boolean> callback) {
        if (null != callback) {
            super.collection().forEachEqual(
                    MapBuilder
                            .createSO()
                            .put(FLD_BUSY, false)
                            .put(FLD_TASK_MODE, mode)
                            .toMap(),
                    map_item -> {
                        try {
                            return callback.call(map_item);
                        } catch (Throwable ignored) {
                        }
                        return true;
                    });
        }
    }

    /**
     * Idempotent. An existing record for the bot is returned unchanged, ignoring task_mode. New
     * records are keyed by the bot id and start not busy.
     */
    public ModelTaskSchedMail addBot(String bot_id, int task_mode) {
        ModelTaskSchedMail item = this.getByBotId(bot_id);
        if (null != item) return item;
        item = new ModelTaskSchedMail();
        item.key(bot_id);
        item.botId(bot_id);
        item.setLastUpdateNow();
        item.busy(false);
        item.taskMode(task_mode);
        return this.upsert(item);
    }

    public void removeBot(String bot_id) {
        ModelTaskSchedMail item = this.getByBotId(bot_id);
        if (null != item) {
            this.remove(item.key());
        }
    }

    /**
     * Takes the record key, which equals the bot id only for records made by addBot. An unknown
     * key is silently ignored.
     */
    public void setBusy(String key, boolean value) {
        ModelTaskSchedMail item = this.getById(key);
        if (null != item) {
            item.busy(value);
            this.upsert(item);
        }
    }

    // endregion

    // region static

    public static ServiceTaskSchedMail instance() {
        // Created on first call. The constructor reads DBController and declares indexes, so the
        // database must be ready by then.
        if (null == __instance) {
            __instance = new ServiceTaskSchedMail();
        }
        return __instance;
    }

    // endregion
}
