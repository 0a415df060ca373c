package com.sytevik.server.persistence.global.tasks.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskBroadcast;

import org.taldaza.commons.Delegates;

/**
 * Singleton store over the task_broadcast collection. Records are only looked up by key, so no
 * index is declared.
 */
public class ServiceTaskBroadcast extends BaseService<ModelTaskBroadcast> {

    // region fields

    private static final String COLL_NAME = "task_broadcast";


    private static ServiceTaskBroadcast __instance;


    // endregion

    // region constructors

    private ServiceTaskBroadcast() {
        super(DBController.instance().db(), COLL_NAME, ModelTaskBroadcast.class);
    }

    // endregion

    // region overrides

    public ModelTaskBroadcast getById(String id) {
        return super.collection().get(id);
    }

    // endregion

    // region public methods

    public void remove(ModelTaskBroadcast item) {
        removeById(item.key());
    }

    public void removeById(String id) {
        super.collection().remove(id);
    }

    /**
     * A null callback does nothing. A callback that throws is treated as if it returned true, so
     * one failing record does not end the walk.
     */
    public void forEach(Delegates.FunctionArg<ModelTaskBroadcast, Boolean> callback) {
        if (null != callback) {
            super.collection().forEach(map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                }
                return true;
            });
        }
    }

    // endregion

    // region static

    public static ServiceTaskBroadcast instance() {
        // Created on first call. The constructor reads DBController, so that must be ready before
        // this is first called.
        if (null == __instance) {
            __instance = new ServiceTaskBroadcast();
        }
        return __instance;
    }

    // endregion

}
