/*
 * Reads ontology records of one bot database, filtered by language and optionally by context id
 * and ordered by ascending timestamp, either as a collection or through a callback. instance keeps
 * one service per database name and creates the indexes once per name.
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelAiOntology;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.util.MapBuilder;
import org.taldaza.commons.util.StringUtils;

public class ServiceAiOntology extends BaseService<ModelAiOntology> {

    // ArangoDB / store customization
    private static final String COLL_NAME = "ai_ontology";
    private static final String FLD_CONTEXT_ID = "context_id";
    private static final String FLD_LANG = "lang";
    private static final String FLD_TIMESTAMP = "timestamp";


    private ServiceAiOntology(String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelAiOntology.class);
        // The two compound indexes cover the language-only or language-plus-context filter, with
        // and without timestamp ordering.
        super.collection().schema().addIndex(new String[]{
                FLD_LANG, FLD_CONTEXT_ID}, false);
        super.collection().schema().addIndex(new String[]{
                FLD_LANG, FLD_CONTEXT_ID,FLD_TIMESTAMP}, false);
        super.collection().schema().addIndex(new String[]{FLD_TIMESTAMP}, false);
    }


    // region GET, INSERT, REMOVE, UPDATE

    public ModelAiOntology getById(String id) {
        return super.collection().get(id);
    }

    /**
     * A blank context drops the context filter, so every record of that language is returned,
     * oldest first.
     */
    public Collection<ModelAiOntology> getByContext(String lang, String context) {
        final MapBuilder<String, Object> query = MapBuilder
                .createSO()
                .put(FLD_LANG, lang);
        // The context condition is added only when it has text, so null and empty behave the same
        // way.
        if (StringUtils.hasText(context)) {
            query.put(FLD_CONTEXT_ID, context);
        }

        return super.collection().findEqualAsc(query.toMap(), new String[]{
                FLD_TIMESTAMP
        });
    }

    public void forEachContext(String lang,
                               String context,
                               Delegates.FunctionArg<ModelAiOntology, Boolean> callback) {
        if (null != callback) {
            final MapBuilder<String, Object> query = MapBuilder
                    .createSO()
                    .put(FLD_LANG, lang);
            if (StringUtils.hasText(context)) {
                query.put(FLD_CONTEXT_ID, context);
            }
            // Streams the same selection as getByContext, oldest first; a callback that throws is
            // treated as if it returned true.
            super.collection().forEachEqualAsc(query.toMap(), new String[]{FLD_TIMESTAMP}, map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                    return true;
                }
            });
        }
    }

    // endregion


    // region Singleton
    private static final Map<String, ServiceAiOntology> __instances = new HashMap<>();

    /**
     * One cached service per database name, created on first use.
     */
    public static ServiceAiOntology instance(String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceAiOntology(db_name));
        }
        return __instances.get(db_name);
    }
    // endregion

}
