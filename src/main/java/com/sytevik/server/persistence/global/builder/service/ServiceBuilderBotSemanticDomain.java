/*
 * Stores a bot's semantic domains, each a named list of expressions per language, in a collection
 * indexed on bot, language and name. newLanguage and removeBotDomains are called by the i18n
 * service when a language is created or removed, so domains follow the label languages. New
 * languages are seeded from the "default" language's domains. upsertAll rewrites one named domain
 * from JSON input. Removing by key deletes the domain's name in all languages of the bot.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotSemanticDomain;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.MapBuilder;

/**
 * Reached only through instance(), since the constructor is private.
 */
public class ServiceBuilderBotSemanticDomain extends BaseService<ModelBuilderBotSemanticDomain> {

    private static final String COLL_NAME = "builder_bot_semantic_domains";
    private static final String FLD_BOT_KEY = "bot_key";
    private static final String FLD_LANG = "lang";
    private static final String FLD_NAME = "name";
    private static final String FLD_EXPRESSION = "expression";

    /**
     * Language whose domains are copied when a bot gets a new language.
     */
    private static final String I18N_DEFAULT = "default";

    private static ServiceBuilderBotSemanticDomain __instance;

    // +------------------------------------------------------------------------------------------------------------+
    //	C O N S T R U C T O R
    // +------------------------------------------------------------------------------------------------------------+
    private ServiceBuilderBotSemanticDomain() {
        super(DBController.instance().db(), COLL_NAME, ModelBuilderBotSemanticDomain.class);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_LANG}, false);
        // Declared with true on bot, language and name, matching the one record per combination
        // that upsertAll writes.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_LANG, FLD_NAME}, true);
    }

    // +------------------------------------------------------------------------------------------------------------+
    //	M E T H O D S
    // +------------------------------------------------------------------------------------------------------------+

    public boolean newLanguage(String bot_key, String lang) {
        final Collection<ModelBuilderBotSemanticDomain> items =
                super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).put(FLD_LANG, I18N_DEFAULT).toMap());
        if (items.size() > 0) {
            for (ModelBuilderBotSemanticDomain entity : items) {
                final ModelBuilderBotSemanticDomain new_entity = new ModelBuilderBotSemanticDomain();
                new_entity.botKey(bot_key);
                new_entity.lang(lang);
                new_entity.name(entity.name());
                new_entity.expression(entity.expressionArray());
                this.upsert(new_entity);
            }
        }
        return false;
    }

    /**
     * Distinct languages in which the bot has any domain; HashSet order is unspecified.
     */
    public Collection<String> getLanguages(String bot_key) {
        final Set<String> list = new HashSet<>();
        final Collection<ModelBuilderBotSemanticDomain> items = super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
        for (ModelBuilderBotSemanticDomain domain : items) {
            list.add(domain.lang());
        }
        return list;
    }


    /**
     * Distinct domain names for one bot and language.
     */
    public Collection<String> getNames(String bot_key, String lang) {
        final Set<String> list = new HashSet<>();
        final Collection<ModelBuilderBotSemanticDomain> items =
                super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).put(FLD_LANG, lang).toMap());
        for (ModelBuilderBotSemanticDomain domain : items) {
            list.add(domain.name());
        }
        return list;
    }

    public Collection<ModelBuilderBotSemanticDomain> find(String bot_key, String lang) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).put(FLD_LANG, lang).toMap());
    }

    /**
     * Replaces the domain of one bot, language and name (the unique key, so one record). The
     * existing one is removed first, then one record is built with the items of every element's
     * "expression" array, in order, and inserted. Empty data leaves none.
     */
    public void upsertAll(String bot_key, String lang, String name, JSONArray data) {
        super.removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .put(FLD_LANG, lang)
                .put(FLD_NAME, name)
                .toMap());
        Collection<ModelBuilderBotSemanticDomain> entities = new LinkedList<>();
        final ModelBuilderBotSemanticDomain entity = new ModelBuilderBotSemanticDomain();
        entity.botKey(bot_key);
        entity.lang(lang);
        entity.name(name);
        // Every element's expressions are appended to the same entity, and it is added to the list
        // only on the first element. For example, [{expression:[a,b]},{expression:[c]}] yields one
        // record holding [a,b,c].
        CollectionUtils.forEach(data, (raw_item) -> {
            final JsonItem expression = new JsonItem(raw_item);
            CollectionUtils.forEach(expression.getJSONArray(FLD_EXPRESSION), entity.expressionArray()::put);
            if (entities.isEmpty()) {
                entities.add(entity);
            }
        });
        super.insertAll(entities);
    }

    public Collection<ModelBuilderBotSemanticDomain> getByBotKeyArray(String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
    }

    public Collection<ModelBuilderBotSemanticDomain> getByBotKeyArray(String bot_key, String lang) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).put(FLD_LANG, lang).toMap());
    }

    public Collection<ModelBuilderBotSemanticDomain> getByBotKey(String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
    }

    public Collection<ModelBuilderBotSemanticDomain> removeByBotkey(String bot_id) {
        return super.collection().removeEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_id).toMap());
    }

    /**
     * Uses the key only to find bot and name, then deletes that name in every language of the bot;
     * returns false when the key finds nothing.
     */
    public boolean removeBotDomain(String key) {
        final ModelBuilderBotSemanticDomain entity = this.get(key);
        if (null != entity) {
            final String bot_id = entity.botKey();
            final String name = entity.name();
            super.collection().removeEqual(MapBuilder.createSO()
                    .put(FLD_BOT_KEY, bot_id)
                    .put(FLD_NAME, name)
                    .toMap());
            return true;
        }
        return false;
    }

    /**
     * Removes all domains of one language for the bot and returns true whatever was removed;
     * called when a label language is deleted.
     */
    public boolean removeBotDomains(String bot_key, String lang) {
        super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .put(FLD_LANG, lang)
                .toMap());
        return true;
    }


    // +----------------------------------------------------------------------------------------------------------------+
    //	H E L P E R
    // +----------------------------------------------------------------------------------------------------------------+

    private Collection<ModelBuilderBotSemanticDomain> deserialize(Collection<String> items) {
        final Collection<ModelBuilderBotSemanticDomain> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBotSemanticDomain(item));
            }
        }
        return response;
    }

    // +----------------------------------------------------------------------------------------------------------------+
    //	S I N G L E T O N
    // +----------------------------------------------------------------------------------------------------------------+

    public static ServiceBuilderBotSemanticDomain instance() {
        if (null == __instance) {
            __instance = new ServiceBuilderBotSemanticDomain();
        }
        return __instance;
    }


}
