/*
 * Records one run of a named task. Construction stamps a creation timestamp and date when absent.
 * setStart stores the start time in milliseconds and overwrites the date with it, and setEnd
 * stores the end time plus the elapsed time in whole seconds as text. setStart must therefore come
 * before setEnd, because the span is computed from both stored values. A nested "task" map
 * collects error strings, a response and a context through the LogTaskItem helpers.
 */
package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.ext.db.model.MapDocument;

public class ModelLogTask extends BaseModel {

    public static final String COLLECTION = "logs_task";

    ////// FIELDS:

    public static final String FLD_TIMESTAMP = "timestamp";
    public static final String FLD_NAME = "name";
    public static final String FLD_DATE = "date";
    public static final String FLD_TASK = "task";
    public static final String FLD_TIME_START = "time_start";
    public static final String FLD_TIME_END = "time_end";
    public static final String FLD_TIME_SPAN = "time_span";

    ////// TASK

    public static final String TASK_WEB_INDEXING = "web_indexig";

    public ModelLogTask() {
        super();
        init();
    }

    public ModelLogTask(final Map<String, Object> item) {
        super(item);
        init();
    }

    public ModelLogTask(final JSONObject item) {
        super(item);
        init();
    }

    public ModelLogTask(final String item) {
        super(item);
        init();
    }


    public String timestamp() {
        return super.getString(FLD_TIMESTAMP);
    }

    public MapDocument task(){ return super.getMap(FLD_TASK); }

    public String timeStart() {
        return super.getString(FLD_TIME_START);
    }

    public String timeEnd() {
        return super.getString(FLD_TIME_END);
    }

    public String timeSpan() {
        return super.getString(FLD_TIME_SPAN);
    }


    public String name() {
        return super.getString(FLD_NAME);
    }

    public ModelLogTask name(final String value) {
        super.put(FLD_NAME, value);
        return this;
    }


    //////////////////////////////// TASK PROPERTIES:

    public void taskAddError(final String error){
        // Errors accumulate: each call appends to the "error" list inside the task map.
        LogTaskItem.errors(task()).add(error);
    }

    public void taskAddResponse(final Object response){
        // Each call overwrites the stored response, so only the last one is kept; taskAddContext
        // behaves the same way for the context.
        LogTaskItem.response(task(), response);
    }

    public void taskAddContext(final Object context){
        LogTaskItem.context(task(), context);
    }

    // timing:

    public void setStart(){
        long timestamp = getTimestamp();
        super.put(FLD_TIME_START, timestamp);
        // The date field is moved from the creation time to the start time.
        setDateTime(timestamp);
    }

    public void setEnd(){
        long timestamp = getTimestamp();
        super.put(FLD_TIME_END, timestamp);
        long span_ms = getTimeSpan();
        // Integer division truncates the span, so 2500 ms is stored as "2s" and 999 ms as "0s".
        super.put(FLD_TIME_SPAN, (span_ms / 1000)+"s");
    }



    // ctor:

    private void init() {
        // The date is only set together with a new timestamp, so a loaded record keeps its stored
        // timestamp and date.
        if( !super.has(FLD_TIMESTAMP) ){
            long timestamp = getTimestamp();
            super.put(FLD_TIMESTAMP, timestamp);
            setDateTime(timestamp);
        }
    }

    private void setDateTime(final long timestamp){
        super.put(FLD_DATE, FormatUtils.formatDate(new Date(timestamp), "yyyyMMdd HH:mm:ss"));
    }

    private long getTimeSpan(){
        // Start and end are stored as longs but read back as strings and converted with
        // ConversionUtils.toLong before subtracting.
        long start = ConversionUtils.toLong(super.getString(FLD_TIME_START));
        long end = ConversionUtils.toLong(super.getString(FLD_TIME_END));
        return (end - start);
    }


    // /////////////////////////
    // STATIC:

    private static class LogTaskItem {
        /**
         * LogTaskItem reads and writes fixed keys inside the task map; the response and context
         * getters read through getString, even though the setters accept any object.
         */
        private static final String FLD_ERROR = "error";
        private static final String FLD_RESPONSE = "response";
        private static final String FLD_CONTEXT= "context";

        public static Collection<String> errors(MapDocument item){
            return item.getList(FLD_ERROR);
        }

        public static Object response(MapDocument item){
            return item.getString(FLD_RESPONSE);
        }

        public static void response(MapDocument item, Object value){
            item.put(FLD_RESPONSE, value);
        }

        public static Object context(MapDocument item){
            return item.getString(FLD_CONTEXT);
        }

        public static void context(MapDocument item, Object value){
            item.put(FLD_CONTEXT, value);
        }
    }

    private static long getTimestamp() {
        return DateUtils.now().getTime();
    }


}
