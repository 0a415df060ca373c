/*
 * Keeps per-bot synonym records in their own collection, indexed on bot key, with lookup, removal
 * and lazy creation. Every query filters only on bot_key, so a bot's records are always read or
 * removed together. getByBotKeyArray can create a first record holding an empty synonyms object
 * when a bot has none, so callers get something to edit. The service is a lazily created
 * singleton.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotI18nSynonym;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.MapBuilder;

/**
 * Reached only through instance(), since the constructor is private.
 */
public class ServiceBuilderBotI18nSynonyms extends BaseService<ModelBuilderBotI18nSynonym> {

    private static final String COLL_NAME = "builder_bot_i18n_synonyms";
    private static final String FLD_BOT_KEY = "bot_key";

    private static ServiceBuilderBotI18nSynonyms __instance;

    // +------------------------------------------------------------------------------------------------------------+
    //	C O N S T R U C T O R
    // +------------------------------------------------------------------------------------------------------------+
    private ServiceBuilderBotI18nSynonyms() {
        super(DBController.instance().db(), COLL_NAME, ModelBuilderBotI18nSynonym.class);
        // The single bot_key index serves every query in this service.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
    }

    // +------------------------------------------------------------------------------------------------------------+
    //	M E T H O D S
    // +------------------------------------------------------------------------------------------------------------+

    public Collection<ModelBuilderBotI18nSynonym> getByBotKey(String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
    }

    /**
     * With autocreate false this is the same lookup as getByBotKey. With autocreate true and
     * nothing found, one record with an empty synonyms JSON object is upserted and the query runs
     * again, so the returned collection is what the store holds after that write.
     */
    public Collection<ModelBuilderBotI18nSynonym> getByBotKeyArray(String bot_key, boolean autocreate) {
        Collection<ModelBuilderBotI18nSynonym> items = super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
        if (CollectionUtils.isEmpty(items) && autocreate) {
            final ModelBuilderBotI18nSynonym item = new ModelBuilderBotI18nSynonym();
            item.botKey(bot_key);
            item.synonyms(new JSONObject());
            this.upsert(item);
            // recargar
            items = super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
        }
        return items;
    }

    /**
     * Deletes every synonym record of the bot and returns what removeEqual reports for that call.
     */
    public Collection<ModelBuilderBotI18nSynonym> removeByBotkey(String bot_id) {
        return super.collection().removeEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_id).toMap());
    }

    public Collection<ModelBuilderBotI18nSynonym> find(String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
    }

    // +----------------------------------------------------------------------------------------------------------------+
    //	H E L P E R
    // +----------------------------------------------------------------------------------------------------------------+

    private Collection<ModelBuilderBotI18nSynonym> deserialize(Collection<String> items) {
        final Collection<ModelBuilderBotI18nSynonym> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBotI18nSynonym(item));
            }
        }
        return response;
    }

    // +----------------------------------------------------------------------------------------------------------------+
    //	S I N G L E T O N
    // +----------------------------------------------------------------------------------------------------------------+

    public static ServiceBuilderBotI18nSynonyms instance() {
        if (null == __instance) {
            __instance = new ServiceBuilderBotI18nSynonyms();
        }
        return __instance;
    }


}
