/*
 * Stores each bot's semantic keywords per language, with a display position, in one collection,
 * and offers lookups, bulk replacement and removal over it. Every record is keyed by bot key,
 * language and name. Records sharing a bot and a name across languages are treated as one keyword:
 * removeBotKeyword and updatePos act on all of them together. newLanguage seeds a language by
 * copying the rows of the "default" language. A single instance is built lazily through
 * instance(), and its constructor registers the indexes the queries below filter on.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotSemanticKeywords;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.lang.Counter;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.MapBuilder;

public class ServiceBuilderBotSemanticKeywords extends BaseService<ModelBuilderBotSemanticKeywords> {

    /**
     * Collection name and stored field names; the FLD_ constants must match the keys the model
     * writes.
     */
    private static final String COLL_NAME = "builder_bot_semantic_keywords";
    private static final String FLD_BOT_KEY = "bot_key";
    private static final String FLD_LANG = "lang";
    private static final String FLD_POS = "pos";
    private static final String FLD_NAME = "name";
    private static final String FLD_EXPRESSION = "expression";
    private static final String FLD_VALUE = "value";
    /**
     * Language code whose rows newLanguage copies when another language is added.
     */
    private static final String I18N_DEFAULT = "default";

    // singleton
    private static ServiceBuilderBotSemanticKeywords __instance;

    private ServiceBuilderBotSemanticKeywords() {
        super(DBController.instance().db(), COLL_NAME, ModelBuilderBotSemanticKeywords.class);
        // Each index matches a filter used below: bot alone, bot plus language, bot plus name, and
        // bot plus language sorted by pos. Only the bot, lang, name index is created with the flag
        // set to true.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_LANG}, false);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_NAME}, false);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_LANG, FLD_NAME}, true);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_LANG, FLD_POS}, false);
        super.collection().schema().addIndex(new String[]{FLD_POS}, false);
    }

    /**
     * Exact match on all three fields, the same triple the true-flagged index covers.
     */
    public ModelBuilderBotSemanticKeywords get(String bot_key, String lang, String name) {
        return super.collection().findOneEqual(
                MapBuilder.createSO()
                        .put(FLD_BOT_KEY, bot_key)
                        .put(FLD_LANG, lang)
                        .put(FLD_NAME, name)
                        .toMap()
        );
    }

    /**
     * Copies every row of the bot's "default" language into lang, keeping name, pos and
     * expression; value is not copied. The method returns false whether or not any row was copied.
     */
    public boolean newLanguage(String bot_key, String lang) {
        Collection<ModelBuilderBotSemanticKeywords> items = super.collection().findEqual(
                MapBuilder.createSO()
                        .put(FLD_BOT_KEY, bot_key)
                        .put(FLD_LANG, I18N_DEFAULT)
                        .toMap()
        );
        if (items.size() > 0) {
            for (ModelBuilderBotSemanticKeywords entity : items) {
                ModelBuilderBotSemanticKeywords new_entity = new ModelBuilderBotSemanticKeywords();
                new_entity.botKey(bot_key);
                new_entity.lang(lang);
                new_entity.name(entity.name());
                new_entity.pos(entity.pos());
                new_entity.expression(entity.expressionArray());
                // Upsert keyed by the new entity, so running this twice for the same language
                // writes the same rows again.
                this.upsert(new_entity);
            }
        }
        return false;
    }

    /**
     * Distinct languages the bot has rows in; rows in en, en and it give {en, it}, in no defined
     * order because a HashSet collects them.
     */
    public Collection<String> getLanguages(String bot_key) {
        Set<String> list = new HashSet<>();
        Collection<ModelBuilderBotSemanticKeywords> items = super.collection().findEqual(
                MapBuilder.createSO()
                        .put(FLD_BOT_KEY, bot_key)
                        .toMap()
        );
        for (ModelBuilderBotSemanticKeywords keywords : items) {
            list.add(keywords.lang());
        }
        return list;
    }

    /**
     * Unsorted rows for one bot and language; getByBotKeyArray with a language returns the same
     * rows ordered by pos.
     */
    public Collection<ModelBuilderBotSemanticKeywords> find(String bot_key, String lang) {
        return super.collection().findEqual(
                MapBuilder.createSO()
                        .put(FLD_BOT_KEY, bot_key)
                        .put(FLD_LANG, lang)
                        .toMap());
    }

    /**
     * Replaces the whole keyword list of one bot and language: the old rows are deleted first,
     * then data is inserted in array order. Each pos comes from a counter starting at 0, so three
     * items get pos 0, 1 and 2.
     */
    public void upsertAll(String bot_key, String lang, JSONArray data) {
        // delete all entities of bot and language
        super.removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .put(FLD_LANG, lang)
                .toMap());

        // inserisce le nuove entità
        Collection<ModelBuilderBotSemanticKeywords> entities = new LinkedList<>();
        // A Counter rather than a local int, because the lambda below cannot change a local
        // variable.
        Counter count = new Counter(0);
        CollectionUtils.forEach(data, raw_item -> {
            ModelBuilderBotSemanticKeywords entity = new ModelBuilderBotSemanticKeywords();
            entity.botKey(bot_key);
            entity.lang(lang);
            entity.pos(count.valueAsInt());
            JsonItem expression = new JsonItem(raw_item);
            // Each item supplies its "name" string, "expression" array and "value" string.
            entity.name(expression.getString(FLD_NAME));
            entity.expression(expression.getJSONArray(FLD_EXPRESSION));
            entity.value(expression.getString(FLD_VALUE));
            entities.add(entity);
            // Increments after the entity is built, so the first item keeps pos 0.
            count.inc();
        });

        // Inserted together once the array has been walked.
        super.insertAll(entities);
    }

    public Collection<ModelBuilderBotSemanticKeywords> getByBotKeyArray(String bot_key) {
        return super.collection().findEqual(
                MapBuilder.createSO()
                        .put(FLD_BOT_KEY, bot_key)
                        .toMap());
    }

    /**
     * Sorted ascending by pos, the order upsertAll and updatePos assign.
     */
    public Collection<ModelBuilderBotSemanticKeywords> getByBotKeyArray(String bot_key, String lang) {
        return super.collection().findEqualAsc(
                MapBuilder.createSO()
                        .put(FLD_BOT_KEY, bot_key)
                        .put(FLD_LANG, lang)
                        .toMap(),
                new String[]{FLD_POS});
    }

    public Collection<ModelBuilderBotSemanticKeywords> getByBotKey(String bot_key) {
        return super.collection().findEqual(
                MapBuilder.createSO()
                        .put(FLD_BOT_KEY, bot_key)
                        .toMap()
        );
    }

    /**
     * Removes every row of the bot in every language.
     */
    public Collection<ModelBuilderBotSemanticKeywords> removeByBotkey(String bot_id) {
        return super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .toMap());
    }

    /**
     * Looks up one row by its record key, then removes every row with that bot and name, dropping
     * the keyword from all languages. Returns false only when the key matches no row.
     */
    public boolean removeBotKeyword(String key) {
        ModelBuilderBotSemanticKeywords entity = this.get(key);
        if (null != entity) {
            String bot_id = entity.botKey();
            String name = entity.name();
            // get varie lingue
            super.collection().removeEqual(MapBuilder.createSO()
                            .put(FLD_BOT_KEY, bot_id)
                            .put(FLD_NAME, name)
                            .toMap());
            return true;
        }
        return false;
    }

    /**
     * Removes all rows of one language of the bot and returns true whether or not any row matched.
     */
    public boolean removeBotKeywords(String bot_key, String lang) {
        super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .put(FLD_LANG, lang)
                .toMap());
        return true;
    }

    /**
     * Each item is an object carrying "_key" and "pos"; entries that are not JSON objects, or
     * whose key matches no row, are skipped. The pos is written to every language row sharing that
     * row's bot and name: {"_key":"k1","pos":3} sets pos 3 on every language of k1's keyword.
     */
    public JSONArray updatePos(JSONArray pos_array) {
        CollectionUtils.forEach(pos_array, obj -> {
            if (obj instanceof JSONObject) {
                JSONObject item = (JSONObject) obj;
                // optString yields an empty string when "_key" is absent, so such an item finds no
                // entity.
                String key = item.optString("_key");
                // optInt yields 0 when "pos" is absent or not numeric, moving the keyword to the
                // first position.
                int pos = item.optInt(FLD_POS);
                ModelBuilderBotSemanticKeywords entity = this.get(key);
                if (null != entity) {
                    String bot_id = entity.botKey();
                    String name = entity.name();
                    // get varie lingue
                    Collection<ModelBuilderBotSemanticKeywords> items = super.collection().findEqual(
                            MapBuilder.createSO()
                                    .put(FLD_BOT_KEY, bot_id)
                                    .put(FLD_NAME, name)
                                    .toMap()
                    );
                    // update di tutte le lingue
                    for (ModelBuilderBotSemanticKeywords upd_entity : items) {
                        upd_entity.pos(pos);
                        this.upsert(upd_entity);
                    }
                }
            }
        });
        // The input array is returned as given.
        return pos_array;
    }

    // region deserializers

    private Collection<ModelBuilderBotSemanticKeywords> deserialize(Collection<String> items) {
        // A null input gives an empty list.
        Collection<ModelBuilderBotSemanticKeywords> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBotSemanticKeywords(item));
            }
        }
        return response;
    }

    // endregion deserializers

    public static ServiceBuilderBotSemanticKeywords instance() {
        // Created on the first call; later calls return the same instance.
        if (null == __instance) {
            __instance = new ServiceBuilderBotSemanticKeywords();
        }
        return __instance;
    }

}
