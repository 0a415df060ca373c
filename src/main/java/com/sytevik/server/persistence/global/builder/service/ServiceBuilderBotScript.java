/*
 * Gives per-bot access to bot script records, stored in a collection indexed on bot key. Lookups
 * and removal always filter on bot_key alone. Some methods return model collections and others
 * convert them into a JSONArray through the inherited toJSONArray. The service is a lazily created
 * singleton.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotScript;

import java.util.Collection;

import org.json.JSONArray;
import org.taldaza.commons.util.MapBuilder;

/**
 * Reached only through instance(), since the constructor is private.
 */
public class ServiceBuilderBotScript extends BaseService<ModelBuilderBotScript> {

    private static final String COLL_NAME = "builder_bot_scripts";
    private static final String FLD_BOT_KEY = "bot_key";

    private static ServiceBuilderBotScript __instance;

    // +------------------------------------------------------------------------------------------------------------+
    //	C O N S T R U C T O R
    // +------------------------------------------------------------------------------------------------------------+
    private ServiceBuilderBotScript() {
        super(DBController.instance().db(), COLL_NAME, ModelBuilderBotScript.class);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
    }

    // +------------------------------------------------------------------------------------------------------------+
    //	M E T H O D S
    // +------------------------------------------------------------------------------------------------------------+

    public JSONArray find(String bot_key) {
        // Same query as getByBotKey, but the results are converted to a JSONArray.
        final Collection<ModelBuilderBotScript> items = super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
        return super.toJSONArray(items);
    }

    public Collection<ModelBuilderBotScript> getByBotKey(String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
    }

    public JSONArray removeByBotkey(String bot_key) {
        // The collection returned by removeEqual is converted to JSON, so the caller gets back
        // whatever that call reports for the deleted records.
        final Collection<ModelBuilderBotScript> items = super.collection().removeEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
        return super.toJSONArray(items);
    }

    // +----------------------------------------------------------------------------------------------------------------+
    //	S I N G L E T O N
    // +----------------------------------------------------------------------------------------------------------------+

    public static ServiceBuilderBotScript instance() {
        if (null == __instance) {
            __instance = new ServiceBuilderBotScript();
        }
        return __instance;
    }
}
