/*
 * Stores data source records for builder bots in builder_bot_datasources, linked to a bot by
 * bot_key. Records can be listed by bot key or removed in bulk for a bot. The shared instance is
 * created lazily and declares the bot_key index in its constructor.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotDataSource;

import java.util.Collection;
import java.util.LinkedList;

import org.taldaza.commons.util.MapBuilder;

/**
 * bot data sources
 */
public class ServiceBuilderBotDataSource extends BaseService<ModelBuilderBotDataSource> {

    //region Fields
    private static final String COLL_NAME = "builder_bot_datasources";
    private static final String FLD_BOT_KEY = "bot_key";
    private static ServiceBuilderBotDataSource __instance;
    //endregion

    //region Constructor
    private ServiceBuilderBotDataSource() {
        super(DBController.instance().db(),
                COLL_NAME,
                ModelBuilderBotDataSource.class);
        // The index is not unique, because a bot can have several data sources.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
    }
    //endregion

    //region Methods

    public Collection<ModelBuilderBotDataSource> find(final String bot_key) {
        // find and getByBotKey send the identical bot_key filter and set no sort order.
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    public Collection<ModelBuilderBotDataSource> getByBotKey(final String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    public Collection<ModelBuilderBotDataSource> removeByBotkey(final String bot_id) {
        // Every record whose bot_key equals the bot_id argument is removed.
        return super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .toMap());
    }

    private Collection<ModelBuilderBotDataSource> deserialize(final Collection<String> items) {
        // Builds one model per raw string; given null, it returns an empty list.
        Collection<ModelBuilderBotDataSource> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBotDataSource(item));
            }
        }
        return response;
    }
    //endregion

    //region Getters & Setters
    public static ServiceBuilderBotDataSource instance() {
        // The first call constructs the service and declares its index; every later call returns
        // that object.
        if (null == __instance) {
            __instance = new ServiceBuilderBotDataSource();
        }
        return __instance;
    }
    //endregion

}
