/*
 * Keeps a lookup from a channel id to the bot that serves it, in the "indexes" collection. The
 * channel id is the record key and the bot id sits in the "bot_id" field. upsert writes one such
 * pair, removeByBotId drops every channel that points at a bot, and getBotModelId and modelBotId
 * resolve a channel back to its bot id. Both resolvers turn a missing record or any thrown error
 * into an empty string.
 */
package com.sytevik.server.persistence.global.install.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.install.model.ModelIndex;

import org.taldaza.commons.util.MapBuilder;

@SuppressWarnings("unused")
public class ServiceIndex extends BaseService<ModelIndex> {

    // members
    private static final String COLL_NAME = "indexes";
    private static final String FLD_BOT_ID = "bot_id";
    private static ServiceIndex __instance;
    // constructor
    private ServiceIndex() {
        super( DBController.instance().db(), COLL_NAME, ModelIndex.class );
    }

    // -------------------------------------------------------------------------
    //			p u b l i c
    // -------------------------------------------------------------------------
    public ModelIndex getById(String channel_id){
        return collection().get( channel_id );
    }

    /**
     * The channel id becomes the key before the inherited upsert stores the record, so the channel
     * alone identifies it.
     */
    public ModelIndex upsert(String channel_id, String bot_id){
        final ModelIndex item = new ModelIndex();
        item.key( channel_id );
        item.botId( bot_id );
        return upsert( item );
    }

    public void removeByBotId(String bot_id) {
        // Matches on bot_id rather than on key, so one call can delete many channel records.
        collection().removeEqual( MapBuilder.createSO().put( FLD_BOT_ID, bot_id).toMap());
    }

    public String getBotModelId(String channel_id) {
        try {
            // A missing record makes botId() fail on null, and the catch below turns that into the
            // empty-string result.
            return instance().getById( channel_id ).botId();
        } catch (Throwable ignored) {
        }
        return "";
    }

    // -------------------------------------------------------------------------
    //			s t a t i c
    // -------------------------------------------------------------------------

    public static ServiceIndex instance(){
        if ( null == __instance ) {
            __instance = new ServiceIndex();
        }
        return __instance;
    }

    public static String modelBotId(String lookup_id) {
        try {
            ModelIndex index = ServiceIndex.instance().getById(lookup_id);
            if ( null == index ) {
                return "";
            } else {
                return index.botId();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }
}
