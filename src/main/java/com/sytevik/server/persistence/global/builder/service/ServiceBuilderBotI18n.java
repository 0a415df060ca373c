/*
 * Stores a bot's translatable labels, one record per bot, language and name holding a value and a
 * display position, with "default" acting as the template language. Single-label reads and writes
 * go through get and upsert, and whole-language operations go through upsertAll, newLanguage and
 * removeBotI18nLanguage. Creating or removing a language also creates or removes that language's
 * semantic keywords and domains through their service singletons. Renaming, repositioning and
 * removing a label apply to every language that shares the label's name under the same bot. The
 * static helpers turn a set of records into a language-to-name-to-value map or JSON object.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotI18n;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.MapBuilder;
import org.taldaza.commons.util.RandomUtils;

/**
 * Only one instance is created, lazily through instance(), and its constructor declares the
 * collection's indexes.
 */
public class ServiceBuilderBotI18n extends BaseService<ModelBuilderBotI18n> {

    private static final String COLL_NAME = "builder_bot_i18n";
    private static final String FLD_BOT_KEY = "bot_key";
    private static final String FLD_POS = "pos";
    private static final String FLD_LANG = "lang";
    private static final String FLD_NAME = "name";

    /**
     * Language code whose labels are copied into each new language and whose new labels are
     * mirrored into every other language.
     */
    private static final String I18N_DEFAULT = "default";

    private static ServiceBuilderBotI18n __instance;

    // +------------------------------------------------------------------------------------------------------------+
    //	C O N S T R U C T O R
    // +------------------------------------------------------------------------------------------------------------+
    private ServiceBuilderBotI18n() {
        super(DBController.instance().db(), COLL_NAME, ModelBuilderBotI18n.class);
        // Each index below matches a query in this class: bot_key+lang+pos backs the sorted
        // getByLang, and bot_key+name backs the cross-language rename, reposition and removal.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
        super.collection().schema().addIndex(new String[]{FLD_POS}, false);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_LANG}, false);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_LANG, FLD_POS}, false);
        // The only index declared with true, on bot, language and name, so get expects at most one
        // label per combination.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_LANG, FLD_NAME}, true);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_NAME}, false);
    }

    // +------------------------------------------------------------------------------------------------------------+
    //	M E T H O D S
    // +------------------------------------------------------------------------------------------------------------+

    public ModelBuilderBotI18n get(String bot_key, String lang, String name) {
        // Matches all three fields, so a label with the same name in another language is not
        // returned.
        return super.collection().findOneEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .put(FLD_LANG, lang)
                .put(FLD_NAME, name).toMap());
    }

    public Collection<ModelBuilderBotI18n> find(String bot_key, String lang) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).put(FLD_LANG, lang).toMap());
    }

    /**
     * Reuses an existing record for the same bot, language and name so that only its value
     * changes, and its position and key are kept; otherwise it builds a new record with no
     * position set.
     */
    public ModelBuilderBotI18n upsert(String bot_key, String lang, String name, String value) {
        ModelBuilderBotI18n item = this.get(bot_key, lang, name);
        if (null == item) {
            item = new ModelBuilderBotI18n();
            item.botKey(bot_key);
            item.lang(lang);
            item.name(name);
            item.value(value);
        } else {
            item.value(value);
        }
        return super.upsert(item);
    }

    /**
     * Replaces a whole language: everything for bot and language is removed first, then one record
     * is written per map entry, without positions. For example, {greet: "Hi", bye: "Ciao"} leaves
     * exactly two labels, and an empty map leaves none, so hasLanguage then returns false.
     */
    public void upsertAll(String bot_key, String lang, Map<String, String> data) {
        super.removeEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).put(FLD_LANG, lang).toMap());
        // insert
        final Set<String> keys = data.keySet();
        keys.forEach(key -> {
            final ModelBuilderBotI18n i18n = new ModelBuilderBotI18n();
            i18n.botKey(bot_key);
            i18n.lang(lang);
            i18n.name(key);
            i18n.value(data.get(key));
            super.upsert(i18n);
        });
    }

    /**
     * Collects the distinct languages with at least one label for the bot; the HashSet gives the
     * array no particular order.
     */
    public String[] getLanguages(String bot_key) {
        final Collection<ModelBuilderBotI18n> entities = super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
        final Set<String> languages = new HashSet<>();
        entities.forEach(entity -> languages.add(entity.lang()));
        return languages.toArray(new String[languages.size()]);
    }

    public boolean hasLanguage(String bot_key, String lang) {
        long count = super.collection().countEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).put(FLD_LANG, lang).toMap());
        return count > 0;
    }

    public Collection<ModelBuilderBotI18n> getByBotKeyArray(String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
    }

    public Collection<ModelBuilderBotI18n> getByBotKey(String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).toMap());
    }

    public Collection<ModelBuilderBotI18n> getByLang(String bot_key, String lang) {
        // Results are sorted ascending by pos, which is why new placeholder labels get 9999 and
        // come last.
        return super.collection().findEqualAsc(MapBuilder.createSO().put(FLD_BOT_KEY, bot_key).put(FLD_LANG, lang).toMap(), new String[]{FLD_POS});
    }

    public Collection<ModelBuilderBotI18n> removeByBotkey(String bot_id) {
        return super.collection().removeEqual(MapBuilder.createSO().put(FLD_BOT_KEY, bot_id).toMap());
    }

    /**
     * Renames the label found by key, then gives the new name to every other label of the same bot
     * that had the old name, in any language, and returns each upserted record.
     */
    public Collection<ModelBuilderBotI18n> rename(String key, String new_name) {
        final Collection<ModelBuilderBotI18n> response = new LinkedList<>();
        // obtengo el label
        final ModelBuilderBotI18n item = this.get(key);
        if (null != item) {
            final String bot_id = item.botKey();
            final String name = item.name();
            // actualiza el nombre
            item.name(new_name);
            // The old name was captured before this change, so the following query still finds the
            // other languages' labels by it.
            this.upsert(item);
            response.add(item);
            // obtiene todos los labels con el mismo nombre, en todos los idiomas.
            final Collection<ModelBuilderBotI18n> items = super.collection().findEqual(MapBuilder.createSO()
                    .put(FLD_BOT_KEY, bot_id)
                    .put(FLD_NAME, name)
                    .toMap());
            for (ModelBuilderBotI18n entity : items) {
                entity.name(new_name);
                this.upsert(entity);
                response.add(entity);
            }
        }
        return response;
    }

    /**
     * Each JSON object is expected to carry "_key" and "pos"; elements that are not objects, or
     * whose key finds no label, are skipped. The position is applied to the label and to every
     * same-named label of the bot in other languages, so all translations keep one order. A
     * missing "pos" becomes 0 through optInt. The input array is returned unchanged.
     */
    public JSONArray updatePos(JSONArray pos_array) {
        CollectionUtils.forEach(pos_array, obj -> {
            if (obj instanceof JSONObject) {
                final JSONObject item = (JSONObject) obj;
                final String key = item.optString("_key");
                final int pos = item.optInt(FLD_POS);
                final ModelBuilderBotI18n entity = this.get(key);
                // obtengo el label
                if (null != entity) {
                    final String bot_id = entity.botKey();
                    final String name = entity.name();
                    // obtiene todos los labels con el mismo nombre, en todos los idiomas, para actualizar la posición
                    final Collection<ModelBuilderBotI18n> items = super.collection().findEqual(MapBuilder.createSO()
                            .put(FLD_BOT_KEY, bot_id)
                            .put(FLD_NAME, name)
                            .toMap());
                    for (ModelBuilderBotI18n upd_entity : items) {
                        upd_entity.pos(pos);
                        this.upsert(upd_entity);
                    }
                }
            }
        });
        return pos_array;
    }

    /**
     * Fails with "err_language_already_exists" if the bot already has labels in lang. Otherwise it
     * copies every default-language label (position, name and value) into lang, or creates a
     * single placeholder label when no default exists. In both branches the keyword and domain
     * copies for lang are created afterwards, and the new labels are returned as JSON.
     */
    public JSONArray newLanguage(String bot_id, String lang) throws Exception {
        if (!this.hasLanguage(bot_id, lang)) {
            final Collection<ModelBuilderBotI18n> items = super.collection().findEqual(MapBuilder.createSO()
                    .put(FLD_BOT_KEY, bot_id)
                    .put(FLD_LANG, I18N_DEFAULT)
                    .toMap());
            if (!items.isEmpty()) {
                final JSONArray response = new JSONArray();
                for (ModelBuilderBotI18n def_entity : items) {
                    final ModelBuilderBotI18n new_entity = new ModelBuilderBotI18n();
                    new_entity.botKey(bot_id);
                    new_entity.lang(lang);
                    new_entity.pos(def_entity.pos());
                    new_entity.name(def_entity.name());
                    new_entity.value(def_entity.value());
                    response.put(this.upsert(new_entity).json());
                }
                this.createLangDependencies(bot_id, lang);
                return response;
            } else {
                final JSONArray response = this.createEmptyLanguage(bot_id, lang);
                this.createLangDependencies(bot_id, lang);
                return response;
            }
        } else {
            throw new Exception("err_language_already_exists");
        }
    }

    /**
     * Creates a placeholder label named "new_label_" plus six random digits. When lang is
     * "default" (any case), the same name is also created in each other language of the bot. With
     * languages default, en and es, that gives three labels sharing one name.
     */
    public ModelBuilderBotI18n newLabel(String bot_id, String lang) {
        final String name = "new_label_".concat(RandomUtils.randomNumeric(6));
        final ModelBuilderBotI18n item = this.createEmptyItem(bot_id, name, lang);
        // si es default
        if (lang.equalsIgnoreCase(I18N_DEFAULT)) {
            // Read after the default label was written, so "default" is in the list, and the loop
            // skips it.
            final String[] languages = this.getLanguages(bot_id);
            for (String language : languages) {
                if (!language.equalsIgnoreCase(I18N_DEFAULT)) {
                    this.createEmptyItem(bot_id, name, language);
                }
            }
        }
        return item;
    }

    /**
     * Removes the language's labels and then its keywords and domains; the result is true whatever
     * was removed.
     */
    public boolean removeBotI18nLanguage(String bot_id, String lang) {
        super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .put(FLD_LANG, lang)
                .toMap());
        this.removeLangDependencies(bot_id, lang);
        return true;
    }

    /**
     * Deletes the label in every language by bot and name, not just the record with this key;
     * returns false only when the key finds nothing.
     */
    public boolean removeBotI18nLabel(String key) {
        final ModelBuilderBotI18n item = this.get(key);
        if (null != item) {
            final String bot_id = item.botKey();
            final String name = item.name();
            super.collection().removeEqual(MapBuilder.createSO()
                    .put(FLD_BOT_KEY, bot_id)
                    .put(FLD_NAME, name)
                    .toMap());
            return true;
        }
        return false;
    }


    // +----------------------------------------------------------------------------------------------------------------+
    //	H E L P E R
    // +----------------------------------------------------------------------------------------------------------------+

    private Collection<ModelBuilderBotI18n> deserialize(Collection<String> items) {
        final Collection<ModelBuilderBotI18n> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBotI18n(item));
            }
        }
        return response;
    }

    private JSONArray createEmptyLanguage(String bot_id, String lang) {
        final JSONArray response = new JSONArray();
        response.put(createEmptyItem(bot_id, lang).json());
        return response;
    }

    private ModelBuilderBotI18n createEmptyItem(String bot_id, String lang) {
        final String name = "new_label_".concat(RandomUtils.randomNumeric(6));
        return createEmptyItem(bot_id, name, lang);
    }

    /**
     * Shared by newLabel and createEmptyLanguage: a fixed sample value and position 9999, which
     * places the label after the positioned ones in getByLang.
     */
    private ModelBuilderBotI18n createEmptyItem(String bot_id, String name, String lang) {
        final ModelBuilderBotI18n entity = new ModelBuilderBotI18n();
        entity.botKey(bot_id);
        entity.lang(lang);
        entity.name(name);
        entity.value("Hello, I'm a message");
        entity.pos(9999);
        return this.upsert(entity);
    }

    /**
     * Keeps the keyword and domain collections in step with label languages; both services copy
     * from their own default-language records.
     */
    private void createLangDependencies(String bot_id, String lang) {
        final ServiceBuilderBotSemanticKeywords srvc_keywords = ServiceBuilderBotSemanticKeywords.instance();
        srvc_keywords.newLanguage(bot_id, lang);
        final ServiceBuilderBotSemanticDomain srvc_domains = ServiceBuilderBotSemanticDomain.instance();
        srvc_domains.newLanguage(bot_id, lang);
    }

    private void removeLangDependencies(String bot_id, String lang) {
        final ServiceBuilderBotSemanticKeywords srvc_keywords = ServiceBuilderBotSemanticKeywords.instance();
        srvc_keywords.removeBotKeywords(bot_id, lang);
        final ServiceBuilderBotSemanticDomain srvc_domains = ServiceBuilderBotSemanticDomain.instance();
        srvc_domains.removeBotDomains(bot_id, lang);
    }

    // +----------------------------------------------------------------------------------------------------------------+
    //	S I N G L E T O N
    // +----------------------------------------------------------------------------------------------------------------+

    public static ServiceBuilderBotI18n instance() {
        if (null == __instance) {
            __instance = new ServiceBuilderBotI18n();
        }
        return __instance;
    }

    /**
     * Groups records into language -> (name -> value). A repeated name within one language keeps
     * the last value seen. For example (en, greet, Hi) and (es, greet, Hola) give {en:{greet:Hi},
     * es:{greet:Hola}}.
     */
    public static Map<String, Map<String, String>> i18n(Collection<ModelBuilderBotI18n> entities) {
        final Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        for (ModelBuilderBotI18n entity : entities) {
            final String lang = entity.lang();
            final String name = entity.name();
            final String value = entity.value();

            if (!result.containsKey(lang)) {
                result.put(lang, new HashMap<>());
            }
            result.get(lang).put(name, value);
        }
        return result;
    }

    /**
     * Same grouping as i18n but as a JSONObject, reading lang, name and "value" from each record's
     * JSON form.
     */
    public static JSONObject i18nJson(Collection<ModelBuilderBotI18n> entities) {
        final JsonItem result = new JsonItem();
        for (ModelBuilderBotI18n obj_entity : entities) {
            final JsonItem entity = new JsonItem(obj_entity);
            final String lang = entity.getString(FLD_LANG);
            final String name = entity.getString(FLD_NAME);
            final String value = entity.getString("value");

            if (!result.has(lang)) {
                result.put(lang, new JSONObject());
            }
            result.getJSONObject(lang).put(name, value);
        }
        return result.json();
    }

}
