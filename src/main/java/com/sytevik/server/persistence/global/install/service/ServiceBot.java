/*
 * Gives the rest of the server one shared access point to the "bots" collection, for reading and
 * deleting ModelBot records by their key. The private constructor binds the inherited base service
 * to the database that DBController hands out, so DBController must be ready before the first call
 * to instance().
 */
package com.sytevik.server.persistence.global.install.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.install.model.ModelBot;

import org.taldaza.commons.util.MapBuilder;

@SuppressWarnings("unused")
public class ServiceBot extends BaseService<ModelBot> {

    // members
    private static final String COLL_NAME = "bots";
    private static ServiceBot __instance;
    // constructor
    private ServiceBot() {
        super( DBController.instance().db(), COLL_NAME, ModelBot.class );
    }

    // -------------------------------------------------------------------------
    //			p u b l i c
    // -------------------------------------------------------------------------
    public ModelBot getById( String id){
        return collection().get( id );
    }

    public ModelBot removeById( String id ) {
        // Deletes by matching the stored "_key" field against the id, which is the same record
        // getById reads, and returns what the collection reports as removed.
        return collection().removeOneEqual( MapBuilder.createSO().put("_key", id).toMap());
    }

    // -------------------------------------------------------------------------
    //			s t a t i c
    // -------------------------------------------------------------------------

    public static ServiceBot instance(){
        if ( null == __instance ) {
            __instance = new ServiceBot();
        }
        return __instance;
    }
}
