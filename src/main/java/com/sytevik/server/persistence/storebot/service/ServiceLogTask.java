/*
 * Records task executions in a logs_task collection, one document per task key. getOrCreate loads
 * the document or inserts one with the key and name. taskStart and taskEnd then stamp start or end
 * time and attach context or a response, and the taskResponse and taskError variants attach a
 * payload or error text. Each of these reads, changes and upserts the whole document. Lookups by
 * name or by date return records ordered by timestamp or by name.
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelLogTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.MapBuilder;

public class ServiceLogTask extends BaseService<ModelLogTask> {

    // collection fields constants
    private static final String COLL_NAME = "logs_task";
    private static final String FLD_TIMESTAMP = "timestamp";
    private static final String FLD_NAME = "name";
    private static final String FLD_DATE = "date";


    /**
     * Indexes back the name, name-plus-timestamp and name-plus-date lookups used below.
     */
    private ServiceLogTask(String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelLogTask.class);
        // index
        super.collection().schema().addIndex(new String[]{FLD_TIMESTAMP}, false);
        super.collection().schema().addIndex(new String[]{FLD_NAME}, false);
        super.collection().schema().addIndex(new String[]{
                FLD_NAME,
                FLD_TIMESTAMP
        }, false);
        super.collection().schema().addIndex(new String[]{
                FLD_NAME,
                FLD_DATE
        }, false);
    }


    // region GET, INSERT, REMOVE, UPDATE

    public ModelLogTask getById(String id) {
        return super.collection().get(id);
    }

    public void forEach(Delegates.FunctionArg<ModelLogTask, Boolean> callback) {
        if (null != callback) {
            super.collection().forEach(map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                    return true;
                }
            });
        }
    }

    public ModelLogTask getOrCreate(String key, String task_id, String name) {
        // When the key is absent the new document gets only key and name, and the stored result is
        // wrapped in a fresh model.
        ModelLogTask item = super.collection().get(key);
        if (null == item) {
            final ModelLogTask entity = new ModelLogTask();
            entity.key(key);
            entity.name(name);
            return new ModelLogTask(super.collection().insert(entity));
        }
        return item;
    }

    /**
     * Calling taskStart before taskEnd with the same key gives the record its name; if taskEnd
     * runs first, the record is created with an empty name that taskStart does not replace,
     * because getOrCreate returns the existing document unchanged.
     */
    public ModelLogTask taskStart(String key, String task_id, String name, Object context) {
        final ModelLogTask entity = getOrCreate(key, task_id, name);
        // set timestamp start
        entity.setStart();
        // add context
        entity.taskAddContext(context);
        // upsert
        return upsert(entity);
    }

    public ModelLogTask taskEnd(String key, String task_id, Object response) {
        final ModelLogTask entity = getOrCreate(key, task_id, "");
        // set timestamp end
        entity.setEnd();
        // add response
        entity.taskAddResponse(response);
        // upsert
        return upsert(entity);
    }

    public ModelLogTask taskResponse(String task_group_id, String key, JSONObject response) {
        // The first argument, not the second, is the document key, so every response for a task
        // group lands on one record.
        final ModelLogTask entity = getOrCreate(task_group_id, key, "");
        // add response
        entity.taskAddResponse(response);
        // upsert
        return upsert(entity);
    }

    public ModelLogTask taskResponse(String task_group_id, String key, JSONArray response) {
        final ModelLogTask entity = getOrCreate(task_group_id, key, "");
        // add response
        entity.taskAddResponse(response);
        // upsert
        return upsert(entity);
    }

    public ModelLogTask taskResponse(String task_group_id, String key, String response) {
        final ModelLogTask entity = getOrCreate(task_group_id, key, "");
        // add response
        entity.taskAddResponse(response);
        // upsert
        return upsert(entity);
    }

    public ModelLogTask taskError(String task_group_id, String key, String error) {
        final ModelLogTask entity = getOrCreate(task_group_id, key, "");
        // add error
        entity.taskAddError(error);
        // upsert
        return upsert(entity);
    }

    /**
     * All records with that name, oldest first.
     */
    public Collection<ModelLogTask> getByName(String name) {
        return super.collection().findEqualAsc(MapBuilder
                        .createSO()
                        .put(FLD_NAME, name)
                        .toMap(),
                new String[]{FLD_TIMESTAMP});
    }

    public Collection<ModelLogTask> getByDateNow() {
        // The current time is formatted by FormatUtils.formatDate and must match the format stored
        // in the date field for any record to be found.
        final String date = FormatUtils.formatDate(DateUtils.now());
        return getByDate(date);
    }

    /**
     * Records for one date, sorted by name.
     */
    public Collection<ModelLogTask> getByDate(String date) {
        return super.collection().findEqualAsc(MapBuilder
                        .createSO()
                        .put(FLD_DATE, date)
                        .toMap(),
                new String[]{FLD_NAME});
    }


    // endregion


    // region Singleton
    private static final Map<String, ServiceLogTask> __instances = new HashMap<>();

    /**
     * One cached service per database name.
     */
    public static ServiceLogTask instance(String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceLogTask(db_name));
        }
        return __instances.get(db_name);
    }
    // endregion
}
