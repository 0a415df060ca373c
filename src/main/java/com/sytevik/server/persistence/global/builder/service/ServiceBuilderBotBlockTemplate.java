/*
 * Stores block templates for builder bots in builder_bot_templates, linked to a bot through
 * bot_key. It offers rename by id, listing by bot key and removal of every template of a bot. A
 * single lazily built instance declares the bot_key index.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlockTemplate;

import java.util.Collection;
import java.util.LinkedList;

import org.taldaza.commons.util.MapBuilder;

/**
 * bot script templates
 */
public class ServiceBuilderBotBlockTemplate extends BaseService<ModelBuilderBotBlockTemplate> {

    //region Fields
    private static final String COLL_NAME = "builder_bot_templates";
    private static final String FLD_BOT_KEY = "bot_key";
    private static ServiceBuilderBotBlockTemplate __instance;
    //endregion

    //region Constructor
    private ServiceBuilderBotBlockTemplate() {
        super(DBController.instance().db(),
                COLL_NAME,
                ModelBuilderBotBlockTemplate.class);
        // The index is non-unique, since one bot may own many templates; it backs every bot_key
        // filter below.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
    }
    //endregion

    //region Methods
    public ModelBuilderBotBlockTemplate rename(final String id, final String name){
        // Returns the saved template with its new name. When the id is unknown, it returns null
        // without writing.
        final ModelBuilderBotBlockTemplate entity = super.get(id);
        if (null != entity) {
            entity.name(name);
            return super.upsert(entity);
        }
        return null;
    }

    public Collection<ModelBuilderBotBlockTemplate> find(final String bot_key) {
        // find and getByBotKey run the same bot_key filter, with no sort.
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    public Collection<ModelBuilderBotBlockTemplate> getByBotKey(final String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    public Collection<ModelBuilderBotBlockTemplate> removeByBotkey(final String bot_id) {
        // The bot_id argument is compared with the bot_key field, and every match is removed.
        return super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .toMap());
    }

    private Collection<ModelBuilderBotBlockTemplate> deserialize(final Collection<String> items) {
        // Turns raw strings into template models; a null collection gives an empty list.
        Collection<ModelBuilderBotBlockTemplate> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBotBlockTemplate(item));
            }
        }
        return response;
    }
    //endregion

    //region Getters & Setters
    public static ServiceBuilderBotBlockTemplate instance() {
        // Created on the first call, when its constructor declares the index once.
        if (null == __instance) {
            __instance = new ServiceBuilderBotBlockTemplate();
        }
        return __instance;
    }
    //endregion

}
