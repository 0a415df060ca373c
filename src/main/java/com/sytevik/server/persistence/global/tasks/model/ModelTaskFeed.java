/*
 * Holds one feed task as a keyed document: the bot, language and channel tag it belongs to, a type
 * naming the shape of its content, and the content itself as an untyped value. Both constructors
 * guarantee a timestamp field. They stamp the current time in milliseconds unless the source data
 * already carries one.
 */
package com.sytevik.server.persistence.global.tasks.model;

import com.sytevik.server.persistence.BaseModel;

import org.taldaza.commons.util.DateUtils;

public class ModelTaskFeed extends BaseModel {

    // members
    public static final String COLL_NAME 		    = "task_feed";
    public static final String FLD_TIMESTAMP        = "timestamp";
    public static final String FLD_BOT_ID		    = "bot_id";
    public static final String FLD_LANG		        = "lang";
    public static final String FLD_CHANNEL_TAG		= "channel_tag";
    public static final String FLD_TYPE             = "type";
    public static final String FLD_CONTENT          = "content";

    /**
     * These are the values meant for the type field, but the type setter does not check against
     * them, so any string can be stored.
     */
    public static final String TYPE_BLOCK_ARRAY     = "block_array";
    public static final String TYPE_BLOCK           = "block";
    public static final String TYPE_ELEMENT         = "element";

    // constructor
    public ModelTaskFeed() {
        super();
        put( ModelTaskFeed.FLD_TIMESTAMP, DateUtils.now().getTime() );
    }
    public ModelTaskFeed(final Object item) {
        super( item );
        // Keeps an existing timestamp, so wrapping stored data does not reset the time it was
        // first created.
        if ( !has( ModelTaskFeed.FLD_TIMESTAMP ) ) {
            put( ModelTaskFeed.FLD_TIMESTAMP, DateUtils.now().getTime() );
        }
    }

    // public
    @Override
    public String key(){ return super.getString("_key"); }

    @Override
    public ModelTaskFeed key( final String value) {
        super.put("_key", value);
        return this;
    }

    public String botId() {
        return super.getString(ModelTaskFeed.FLD_BOT_ID);
    }

    public ModelTaskFeed botId(final String value ) {
        super.put(ModelTaskFeed.FLD_BOT_ID, value );
        return this;
    }

    public String lang() {
        return super.getString(ModelTaskFeed.FLD_LANG);
    }

    public ModelTaskFeed lang( final String value) {
        super.put(ModelTaskFeed.FLD_LANG, value );
        return this;
    }

    public String channelTag() {
        return super.getString(ModelTaskFeed.FLD_CHANNEL_TAG);
    }

    public ModelTaskFeed channelTag( final String value) {
        super.put(ModelTaskFeed.FLD_CHANNEL_TAG, value );
        return this;
    }

    public String type() {
        return super.getString(ModelTaskFeed.FLD_TYPE);
    }

    public ModelTaskFeed type( final String value) {
        super.put(ModelTaskFeed.FLD_TYPE, value );
        return this;
    }

    public Object content() {
        // Returned exactly as stored. The caller decides how to treat it, for example by reading
        // type() first.
        return super.get(ModelTaskFeed.FLD_CONTENT);
    }

    public ModelTaskFeed content( final Object value ) {
        super.put(ModelTaskFeed.FLD_CONTENT, value);
        return this;
    }
}
