package com.sytevik.server.persistence.global.tasks.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskSchedProgram;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.util.MapBuilder;

/**
 * Singleton scheduler index over task_sched_program, with at most one record per bot holding a
 * busy flag and a task mode.
 */
public class ServiceTaskSchedProgram extends BaseService<ModelTaskSchedProgram> {

    // region fields

    private static final String COLL_NAME = "task_sched_program";

    private static final String FLD_BOT_ID = "bot_id";
    private static final String FLD_BUSY = "busy";
    private static final String FLD_TASK_MODE = "task_mode";
    private static ServiceTaskSchedProgram __instance;


    // endregion

    // region constructors

    private ServiceTaskSchedProgram() {
        super(DBController.instance().db(), COLL_NAME, ModelTaskSchedProgram.class);
        // Unique, so each bot appears once. addBot keeps this by returning any existing record
        // before creating one.
        super.collection().schema().addIndex(new String[]{FLD_BOT_ID}, true);
        // Serves forEachNotBusy, which matches on both fields at once.
        super.collection().schema().addIndex(new String[]{FLD_BUSY, FLD_TASK_MODE}, false);
    }

    // endregion

    // region overrides

    public ModelTaskSchedProgram getById(String id) {
        return super.collection().get(id);
    }

    /**
     * A single match is enough because bot_id is indexed as unique.
     */
    public ModelTaskSchedProgram getByBotId(String bot_id) {
        return super.collection().findOneEqual(
                MapBuilder
                        .createSO()
                        .put(FLD_BOT_ID, bot_id)
                        .toMap());
    }

    // endregion

    // region public methods

    public void remove(ModelTaskSchedProgram item) {
        removeById(item.key());
    }

    public void removeById(String id) {
        super.collection().remove(id);
    }

    public void forEach(Delegates.FunctionArg<ModelTaskSchedProgram, Boolean> callback) {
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
    public void forEachNotBusyModeBasic(Delegates.FunctionArg<ModelTaskSchedProgram, Boolean> callback) {
        this.forEachNotBusy(60, callback);
    }

    /**
     * Itera por todos los bots que no estan ocupados, en modo premium
     */
    public void forEachNotBusyModePremium(Delegates.FunctionArg<ModelTaskSchedProgram, Boolean> callback) {
        this.forEachNotBusy(30, callback);
    }

    /**
     * Itera por todos los bots que no estan ocupados, en modo instant
     */
    public void forEachNotBusyModeInstant(Delegates.FunctionArg<ModelTaskSchedProgram, Boolean> callback) {
        this.forEachNotBusy(3, callback);
    }

    /**
     * Visits only records with busy false and task_mode equal to mode. For example,
     * forEachNotBusyModeInstant passes 3 and sees only records stored with task_mode 3. Callback
     * exceptions count as true.
     */
    public void forEachNotBusy(int mode, Delegates.FunctionArg<ModelTaskSchedProgram, Boolean> callback) {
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
     * Idempotent. If the bot already has a record, it is returned unchanged and task_mode is not
     * applied. New records use the bot id as key, so getById(bot_id) also finds them, and they
     * start not busy.
     */
    public ModelTaskSchedProgram addBot(String bot_id, int task_mode) {
        ModelTaskSchedProgram item = this.getByBotId(bot_id);
        if (null != item) return item;
        item = new ModelTaskSchedProgram();
        item.key(bot_id);
        item.botId(bot_id);
        item.setLastUpdateNow();
        item.busy(false);
        item.taskMode(task_mode);
        return this.upsert(item);
    }

    public void removeBot(String bot_id) {
        ModelTaskSchedProgram item = this.getByBotId(bot_id);
        if (null != item) {
            this.remove(item.key());
        }
    }

    /**
     * Takes the record key, not a bot id. The two are equal for records made by addBot. An unknown
     * key is silently ignored.
     */
    public void setBusy(String key, boolean value) {
        ModelTaskSchedProgram item = this.getById(key);
        if (null != item) {
            item.busy(value);
            this.upsert(item);
        }
    }

    // endregion

    // region static

    public static ServiceTaskSchedProgram instance() {
        // Created on first call. The constructor reads DBController and declares indexes, so the
        // database must be ready by then.
        if (null == __instance) {
            __instance = new ServiceTaskSchedProgram();
        }
        return __instance;
    }

    // endregion
}
