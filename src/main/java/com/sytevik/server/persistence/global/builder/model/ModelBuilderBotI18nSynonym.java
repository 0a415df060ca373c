/*
 * Models one stored synonym set as a named JSON item holding a synonyms object. The getter creates
 * an empty object on first read, while hasSynonyms only checks whether the field is present.
 */
package com.sytevik.server.persistence.global.builder.model;

import org.json.JSONObject;

public class ModelBuilderBotI18nSynonym extends BaseModelBuilderBotItemNamed {

    public static final String COLLECTION = "builder_bot_i18n_synonyms";

    public static final String FLD_SYNONYMS = "synonyms";

    // +----------------------------------------------------------------------+
    // | CONSTRUCTOR
    // +----------------------------------------------------------------------+

    public ModelBuilderBotI18nSynonym() {
    }

    public ModelBuilderBotI18nSynonym(Object item){
        super(item);
    }

    // +----------------------------------------------------------------------+
    // | PROPS
    // +----------------------------------------------------------------------+

    public JSONObject synonyms() {
        if (!super.has(FLD_SYNONYMS)) {
            // Stores an empty object when the field is missing, so the item contains "synonyms"
            // after this call.
            synonyms(new JSONObject());
        }
        return super.getJSONObject(FLD_SYNONYMS);
    }

    public ModelBuilderBotI18nSynonym synonyms(JSONObject value) {
        super.put(FLD_SYNONYMS, value);
        return this;
    }

    // +----------------------------------------------------------------------+
    // | METHODS
    // +----------------------------------------------------------------------+

    public boolean hasSynonyms() {
        // Checks presence without creating the field, so it turns true after any call to
        // synonyms() even if the object is empty.
        return has(FLD_SYNONYMS);
    }

}
