/*
 * Stores data pipeline records for builder bots in builder_bot_datapipelines, each tied to a bot
 * by bot_key. Records are listed or removed in bulk by bot key. One lazily built instance declares
 * the non-unique bot_key index that these filters use.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotDataPipeline;

import java.util.Collection;
import java.util.LinkedList;

import org.taldaza.commons.util.MapBuilder;

/**
 * bot data pipelines
 */
public class ServiceBuilderBotDataPipeline extends BaseService<ModelBuilderBotDataPipeline> {

    //region Fields
    private static final String COLL_NAME = "builder_bot_datapipelines";
    private static final String FLD_BOT_KEY = "bot_key";
    private static ServiceBuilderBotDataPipeline __instance;
    //endregion

    //region Constructor
    private ServiceBuilderBotDataPipeline() {
        super(DBController.instance().db(),
                COLL_NAME,
                ModelBuilderBotDataPipeline.class);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
    }
    //endregion

    //region Methods



    public Collection<ModelBuilderBotDataPipeline> getByBotKey(final String bot_key) {
        // Same bot_key equality filter as find, with no sort fields.
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    public Collection<ModelBuilderBotDataPipeline> removeByBotkey(final String bot_id) {
        // Removes all pipelines of the bot at once; the bot_id argument is matched against
        // bot_key.
        return super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .toMap());
    }

    public Collection<ModelBuilderBotDataPipeline> find(final String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    private Collection<ModelBuilderBotDataPipeline> deserialize(final Collection<String> items) {
        // Rebuilds models from raw strings; a null collection yields an empty list rather than
        // null.
        Collection<ModelBuilderBotDataPipeline> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBotDataPipeline(item));
            }
        }
        return response;
    }
    //endregion

    //region Getters & Setters
    public static ServiceBuilderBotDataPipeline instance() {
        // Built on the first call, which is when the index is declared; later calls reuse it.
        if (null == __instance) {
            __instance = new ServiceBuilderBotDataPipeline();
        }
        return __instance;
    }
    //endregion

}
