/*
 * Stores form records for builder bots in builder_bot_forms, keyed to a bot by bot_key. It lists a
 * bot's forms and removes them all at once. One shared instance, created on first use, declares
 * the non-unique bot_key index.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotForm;

import java.util.Collection;
import java.util.LinkedList;

import org.taldaza.commons.util.MapBuilder;

/**
 * bot forms
 */
public class ServiceBuilderBotForm extends BaseService<ModelBuilderBotForm> {

    //region Fields
    private static final String COLL_NAME = "builder_bot_forms";
    private static final String FLD_BOT_KEY = "bot_key";
    private static ServiceBuilderBotForm __instance;
    //endregion

    //region Constructor
    private ServiceBuilderBotForm() {
        super(DBController.instance().db(),
                COLL_NAME,
                ModelBuilderBotForm.class);
        // Non-unique, so a bot may hold any number of forms.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
    }
    //endregion

    //region Methods


    public Collection<ModelBuilderBotForm> getByBotKey(final String bot_key) {
        // Uses the same bot_key filter as find, without sorting.
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    public Collection<ModelBuilderBotForm> removeByBotkey(final String bot_id) {
        // The bot_id argument is matched against bot_key, and all matching forms are removed.
        return super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .toMap());
    }

    public Collection<ModelBuilderBotForm> find(final String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    private Collection<ModelBuilderBotForm> deserialize(final Collection<String> items) {
        // Converts each raw string into a form model; a null input leads to an empty list.
        Collection<ModelBuilderBotForm> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBotForm(item));
            }
        }
        return response;
    }
    //endregion

    //region Getters & Setters
    public static ServiceBuilderBotForm instance() {
        // Created on the first call together with its index; later calls share it.
        if (null == __instance) {
            __instance = new ServiceBuilderBotForm();
        }
        return __instance;
    }
    //endregion

}
