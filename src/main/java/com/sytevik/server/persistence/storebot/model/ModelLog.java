/*
 * Models one log entry with a level, a message, a numeric timestamp and a formatted date string.
 * It can be built empty or from a map, a JSON object or a string, with parsing left to BaseModel.
 * Every constructor then runs init, which fills only the missing fields: the current time, level
 * "info" and an empty message.
 */
package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.StringUtils;

public class ModelLog extends BaseModel {

    public static final String COLLECTION = "logs";

    ////// FIELDS:

    public static final String FLD_TIMESTAMP = "timestamp";

    public static final String FLD_LEVEL = "level";
    public static final String FLD_MESSAGE = "message";
    public static final String FLD_DATE_STRING = "date_string";

    ////// LEVELS:

    public static final String LEVEL_INFO = "info";
    public static final String LEVEL_ERROR = "error";
    public static final String LEVEL_WARN = "warn";
    public static final String LEVEL_DEBUG = "debug";

    public ModelLog(){
        super();
        init();
    }

    public ModelLog(final Map<String, Object> item){
        super(item);
        init();
    }

    public ModelLog(final JSONObject item){
        super(item);
        init();
    }

    public ModelLog(final String item){
        super(item);
        init();
    }


    /**
     * The timestamp is stored as a long but read back through getString, and init tests that
     * string for text.
     */
    public String timestamp(){
        return super.getString(FLD_TIMESTAMP);
    }

    public String dateString(){
        return super.getString(FLD_DATE_STRING);
    }

    public String level(){
        return super.getString(FLD_LEVEL);
    }

    public ModelLog level(final String value){
        super.put(FLD_LEVEL, value);
        return this;
    }

    public String message(){
        return super.getString(FLD_MESSAGE);
    }

    public ModelLog message(final String value){
        super.put(FLD_MESSAGE, value);
        return this;
    }



    // ctor:

    private void init() {
        // Runs for every constructor, including those given existing data. Timestamp, date, level
        // and message are only set when missing, so a loaded record keeps its stored values.
        if (!StringUtils.hasText(timestamp())) {
            // The date string is formatted from this same millisecond value, so the two fields
            // describe the same instant.
            long timestamp = getTimestamp();
            super.put(FLD_TIMESTAMP, timestamp);

            // The date string is only written together with a new timestamp, so a loaded record
            // that has a timestamp but no date_string stays without one.
            super.put(FLD_DATE_STRING, FormatUtils.formatDate(new Date(timestamp), "yyyyMMdd HH:mm:ss"));
        }
        if (!StringUtils.hasText(level())) {
            super.put(FLD_LEVEL, LEVEL_INFO);
        }
        if (!StringUtils.hasText(message())) {
            // The empty-string default means message() reads "" rather than an absent value once
            // construction finishes.
            super.put(FLD_MESSAGE, "");
        }
    }


    // /////////////////////////
    // STATIC:


    private static long getTimestamp() {
        return DateUtils.now().getTime();
    }


}
