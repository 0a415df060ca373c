/*
 * Holds scheduling state for one indexing task record: the bot it serves, a last-update stamp kept
 * as formatted text, a busy flag and an integer task mode. Setters return the model so calls can
 * be chained. setLastUpdateNow writes the current time into the same last_update field that
 * lastUpdate() reads back.
 */
package com.sytevik.server.persistence.global.tasks.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.FormatUtils;

@SuppressWarnings("unused")
public class ModelTaskSchedIndexer extends BaseModel {

    // members
    public static final String COLL_NAME = "task_sched_indexer";
    public static final String FLD_BOT_ID = "bot_id";
    public static final String FLD_LAST_UPDATE = "last_update";
    public static final String FLD_BUSY = "busy";
    public static final String FLD_TASK_MODE = "task_mode";

    /**
     * These are named values for the task_mode field, but the taskMode setter accepts any int, not
     * only these.
     */
    public static final int TASKS_MODE_BASIC = 60;
    public static final int TASKS_MODE_PREMIUM = 30;
    public static final int TASKS_MODE_INSTANT = 3;

    // constructor
    public ModelTaskSchedIndexer() {
    }

    public ModelTaskSchedIndexer(Map<String, Object> data) {
        super(data);
    }

    public ModelTaskSchedIndexer(JSONObject data) {
        super(data);
    }

    public ModelTaskSchedIndexer(String json) {
        super(json);
    }

    // public
    @Override
    public String key() {
        return super.getString("_key");
    }

    @Override
    public ModelTaskSchedIndexer key(String value) {
        super.put("_key", value);
        return this;
    }

    public String botId() {
        return super.getString(FLD_BOT_ID);
    }

    public ModelTaskSchedIndexer botId(String value) {
        super.put(FLD_BOT_ID, value);
        return this;
    }

    public String lastUpdate() {
        return super.getString(FLD_LAST_UPDATE);
    }

    public ModelTaskSchedIndexer lastUpdate(String value) {
        super.put(FLD_LAST_UPDATE, value);
        return this;
    }

    public int taskMode() {
        return super.getInt(FLD_TASK_MODE);
    }

    public ModelTaskSchedIndexer taskMode(int value) {
        super.put(FLD_TASK_MODE, value);
        return this;
    }

    public void setLastUpdateNow() {
        // The pattern gives fixed-width, zero-padded text on a 24-hour clock, so two stamps
        // compare as strings in the same order as in time.
        lastUpdate(FormatUtils.formatDate(DateUtils.now(), "yyyyMMdd HH:mm:ss"));
    }

    public boolean busy(){
        // Only busy(boolean) writes this field in this class, so setting and clearing the flag is
        // up to the caller.
        return super.getBoolean( FLD_BUSY );
    }

    public ModelTaskSchedIndexer busy( boolean value ) {
        super.put( FLD_BUSY, value );
        return this;
    }
}
