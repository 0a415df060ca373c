/*
 * Holds scheduling state for one mail task record in the "task_sched_email" collection: the bot it
 * serves, a last-update stamp kept as text, a busy flag and an integer task mode. It has the same
 * fields and accessors as the indexer and program task models, but defines no named task-mode
 * values of its own.
 */
package com.sytevik.server.persistence.global.tasks.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.FormatUtils;

@SuppressWarnings("unused")
public class ModelTaskSchedMail extends BaseModel {

    // members
    public static final String COLL_NAME = "task_sched_email";
    public static final String FLD_BOT_ID = "bot_id";
    public static final String FLD_LAST_UPDATE = "last_update";
    public static final String FLD_BUSY = "busy";
    public static final String FLD_TASK_MODE = "task_mode";

    // constructor
    public ModelTaskSchedMail() {
    }

    public ModelTaskSchedMail(Map<String, Object> data) {
        super(data);
    }

    public ModelTaskSchedMail(JSONObject data) {
        super(data);
    }

    public ModelTaskSchedMail(String json) {
        super(json);
    }

    // public
    @Override
    public String key() {
        return super.getString("_key");
    }

    @Override
    public ModelTaskSchedMail key(String value) {
        super.put("_key", value);
        return this;
    }

    public String botId() {
        return super.getString(FLD_BOT_ID);
    }

    public ModelTaskSchedMail botId(String value) {
        super.put(FLD_BOT_ID, value);
        return this;
    }

    public String lastUpdate() {
        return super.getString(FLD_LAST_UPDATE);
    }

    public ModelTaskSchedMail lastUpdate(String value) {
        super.put(FLD_LAST_UPDATE, value);
        return this;
    }

    public int taskMode() {
        // The stored mode is read as an int. No values are defined here, so any int set through
        // taskMode(int) is kept as it is.
        return super.getInt(FLD_TASK_MODE);
    }

    public ModelTaskSchedMail taskMode(int value) {
        super.put(FLD_TASK_MODE, value);
        return this;
    }

    public void setLastUpdateNow() {
        // Stamps the current time as yyyyMMdd HH:mm:ss text, the same format the other scheduling
        // models use.
        lastUpdate(FormatUtils.formatDate(DateUtils.now(), "yyyyMMdd HH:mm:ss"));
    }

    public boolean busy(){
        return super.getBoolean( FLD_BUSY );
    }

    public ModelTaskSchedMail busy( boolean value ) {
        super.put( FLD_BUSY, value );
        return this;
    }
}
