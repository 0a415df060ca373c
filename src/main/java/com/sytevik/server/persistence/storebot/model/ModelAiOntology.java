/*
 * Models an ontology record identified by language and context id, holding a list of expression
 * entries and a response-template map. Expression wraps one entry of keys, params and value, and
 * derives a params_type from the params text: text containing no dot is classed "uri", and
 * anything else, including empty text, is classed "db". Loading an Expression recomputes that type
 * from the stored params, while the params setter only fills it in when absent. The outer record's
 * init does nothing.
 */
package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;

import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.model.MapDocument;
import org.taldaza.ext.db.model.MapDocumentWrapper;

public class ModelAiOntology extends BaseModel {

    public static final String COLL_NAME = "ai_ontology";

    public static final String FLD_TIMESTAMP = "timestamp";
    public static final String FLD_LANG = "lang";
    public static final String FLD_CONTEXT_ID = "context_id";
    public static final String FLD_EXPRESSIONS = "expressions";
    public static final String FLD_RESPONSE_TEMPLATE = "response_template";

    public ModelAiOntology(){
        super();
        init();
    }

    public ModelAiOntology(final Object item){
        super(item);
        init();
    }

    // ////////////////////////////////////////
    // first level properties:

    public String lang() {
        return super.getString(FLD_LANG);
    }

    public ModelAiOntology lang(final String value) {
        super.put(FLD_LANG, value);
        return this;
    }

    public String contextId() {
        return super.getString(FLD_CONTEXT_ID);
    }

    public ModelAiOntology contextId(final String value) {
        super.put(FLD_CONTEXT_ID, value);
        return this;
    }

    /**
     * Items come back as MapDocument, so wrap each one in Expression(MapDocument) to read keys,
     * params and value.
     */
    public Collection<MapDocument> expressions() {
        return super.getList(FLD_EXPRESSIONS);
    }

    public MapDocument responseTemplate() {
        return super.getMap(FLD_RESPONSE_TEMPLATE);
    }


    // ctor:

    private void init() {
    }


    // /////////////////////////////////////////////////////
    // STATICS:

    public static class Expression extends MapDocumentWrapper {
        private static final String FLD_KEYS= "keys";
        private static final String FLD_PARAMS_TYPE = "params_type";
        private static final String FLD_PARAMS = "params";
        private static final String FLD_VALUE = "value";

        /**
         * These are the two values stored in params_type, chosen by isUriParam.
         */
        public static final String PARAM_URI = "uri";
        public static final String PARAM_DB = "db";

        public Expression() {
            super();
            init();
        }

        public Expression(final MapDocument item) {
            super(item);
            init();
        }

        public Collection<String> keys() {
            return super.getList(FLD_KEYS);
        }

        public String params() {
            return super.getString(FLD_PARAMS);
        }

        public Expression params(final String value) {
            super.put(FLD_PARAMS, value);
            // The type is only written when none is stored yet, so changing params on an
            // Expression that already has a type keeps the old type until the entry is reloaded,
            // when init recomputes it.
            if (!super.has(FLD_PARAMS_TYPE)) {
                super.put(FLD_PARAMS_TYPE, isUriParam(value) ? PARAM_URI : PARAM_DB);
            }
            return this;
        }

        public String value() {
            return super.getString(FLD_VALUE);
        }

        public Expression value(final String value) {
            super.put(FLD_VALUE, value);
            return this;
        }

        private void init() {
            // On construction from stored data, a present params field always overwrites
            // params_type, so a stored type that disagrees with its params does not survive
            // loading.
            if (super.has(FLD_PARAMS)) {
                super.put(FLD_PARAMS_TYPE, isUriParam(params()) ? PARAM_URI : PARAM_DB);
            }
        }

        /**
         * "log_value" has text and no dot, so it gives true (uri); "db.column_name" contains a
         * dot, and null or empty text has no text, so both give false (db).
         */
        private static boolean isUriParam(final String value) {
            // uri: sin punto (log_value); db: con punto (db.column_name)
            return StringUtils.hasText(value) && !value.contains(".");
        }

    }
}
