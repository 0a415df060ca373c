/*
 * Holds one scheduled broadcast as a keyed document: the bot that sends it, the tags it targets, a
 * JSON array of message parts, and a schedule kept as separate date and time strings. The tag and
 * message adders append to the collections read back from the document rather than replacing them.
 * isExpired reads the two schedule strings to decide whether the broadcast's moment has passed.
 */
package com.sytevik.server.persistence.global.tasks.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.StringUtils;

@SuppressWarnings("unused")
public class ModelTaskBroadcast extends BaseModel {

    // members
    public static final String COLL_NAME 		        = "task_broadcast";
    public static final String FLD_BOT_ID		        = "bot_id";
    public static final String FLD_TAGS		            = "tags";
    public static final String FLD_MESSAGE		        = "message";
    public static final String FLD_SCHED_TIME           = "sched_time";
    public static final String FLD_SCHED_DATE           = "sched_date";


    // constructor
    public ModelTaskBroadcast() {}
    public ModelTaskBroadcast(final Map<String, Object> data) { super(data); }
    public ModelTaskBroadcast(final JSONObject data) { super(data); }
    public ModelTaskBroadcast(final String json) { super(json); }

    // public
    @Override
    public String key(){ return super.getString("_key"); }

    @Override
    public ModelTaskBroadcast key (String value) {
        super.put("_key", value);
        return this;
    }

    public String botId(){
        return super.getString(FLD_BOT_ID);
    }

    public ModelTaskBroadcast botId( String value ) {
        super.put(FLD_BOT_ID, value);
        return this;
    }

    public Collection<String> tagsList(){
        // Stores an empty JSONArray when the field is absent, so getList always has a tags field
        // to read and the tag adders below have a collection to append to.
        if (!super.has(FLD_TAGS)) {
            JSONArray tags = new JSONArray();
            super.put(FLD_TAGS, tags);
        }
        return getList(FLD_TAGS);
    }

    public String[] tags(){
        Collection<String> users = tagsList();
        return users.toArray(new String[users.size()]);
    }

    public ModelTaskBroadcast tags( JSONArray array ) {
        Collection<String> users = tagsList();
        // Non-string elements are skipped silently, and existing tags are kept while new ones are
        // appended.
        CollectionUtils.forEach(array, o -> {
            if ( o instanceof String) {
                users.add((String)o);
            }
        });
        return this;
    }

    public ModelTaskBroadcast tags(String[] array) {
        Collection<String> users = tagsList();
        // A null array makes Collections.addAll throw a NullPointerException.
        Collections.addAll(users, array);
        return this;
    }

    public Collection<BaseModel> messageList(){
        // Unlike tagsList, this does not create the field when it is missing.
        return super.getList(ModelTaskBroadcast.FLD_MESSAGE);
    }

    public JSONArray messageArray(){
        return super.getJSONArray(ModelTaskBroadcast.FLD_MESSAGE);
    }

    public ModelTaskBroadcast message( JSONArray array ) {
        Collection<BaseModel> message = messageList();
        // Each array element is wrapped in its own BaseModel before being appended.
        CollectionUtils.forEach(array, o -> message.add(new BaseModel(o)));
        return this;
    }

    public String schedTime(){
        return super.getString( ModelTaskBroadcast.FLD_SCHED_TIME );
    }

    public ModelTaskBroadcast schedTime( String value ) {
        super.put( ModelTaskBroadcast.FLD_SCHED_TIME, value );
        return this;
    }

    public String schedDate(){
        return super.getString( ModelTaskBroadcast.FLD_SCHED_DATE );
    }

    public ModelTaskBroadcast schedDate( String value ) {
        super.put( ModelTaskBroadcast.FLD_SCHED_DATE, value );
        return this;
    }

    public boolean isExpired() {
        try {
            final String time = schedTime();
            final String date = schedDate();
            // With neither string set, this branch is skipped and the method falls through to
            // return true, so an unscheduled broadcast counts as expired.
            if (StringUtils.hasText(time) || StringUtils.hasText(date)) {
                final Date now = DateUtils.now();
                // Sets a moment exactly one calendar day before now. A date that DateUtils already
                // reports as expired against that moment is treated as expired without looking at
                // the time.
                final Calendar yesterday = Calendar.getInstance();
                yesterday.setTime( now );
                yesterday.add( Calendar.DATE, -1 );
                if (StringUtils.hasText(date) && DateUtils.isExpiredDate( date, yesterday.getTime() )) {
                    return true;
                }
                // Otherwise both parts must have passed relative to now. A date that is expired
                // against now but not against yesterday still needs its time to have passed too.
                return DateUtils.isExpiredDate( date, now ) && DateUtils.isExpiredTime( time, now );
            }
        } catch (Throwable ignored) {}
        // Also reached when either DateUtils check throws, so an unreadable schedule counts as
        // expired.
        return true;
    }
}
