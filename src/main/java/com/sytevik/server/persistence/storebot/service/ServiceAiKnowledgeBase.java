/*
 * Stores and queries knowledge-base records for one bot database, keyed by language, source,
 * weighted keywords and expressions. merge is the write path: it deletes the incoming key, loads
 * up to 10 similar records through getByKeywords, folds their document and arguments into the
 * incoming item, recomputes its key and upserts it. getByKeywords runs one getByKeyword query per
 * keyword and puts records matched by more than one keyword first. The forEach variants stream
 * records through a callback and absorb its exceptions. The remove and count methods work on whole
 * sources, and instance keeps one service per database name.
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.util.MapBuilder;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.arango.query.ArnQuery;

public class ServiceAiKnowledgeBase extends BaseService<ModelAiKnowledgeBase> {

    // ArangoDB / store customization
    private static final String COLL_NAME = "ai_knowledge_base";

    private static final String FLD_KEYWORDS = "keywords";
    private static final String FLD_EXPRESSIONS = "expressions";
    /**
     * Array-expansion paths that address the keyword and the weight of each entry in the keywords
     * list; getByKeyword uses them both as an equality filter and as sort fields.
     */
    private static final String FLD_KEYWORDS_KEYWORD = "keywords[*].keyword";
    private static final String FLD_KEYWORDS_WEIGHT = "keywords[*].weight";
    private static final String FLD_SOURCE = "source";
    private static final String FLD_LANG = "lang";
    private static final String FLD_TIMESTAMP = "timestamp";


    /**
     * Receives the database name resolved by instance, so these index declarations run once per
     * database for the life of the cached service.
     */
    private ServiceAiKnowledgeBase(String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelAiKnowledgeBase.class);
        // Covers the getByKeyword lookup: equality on lang, source and keyword, then ordering by
        // timestamp and weight.
        super.collection().schema().addIndex(new String[]{
                FLD_LANG, FLD_SOURCE, FLD_KEYWORDS_KEYWORD, FLD_KEYWORDS_WEIGHT, FLD_TIMESTAMP}, false);
        super.collection().schema().addIndex(new String[]{
                FLD_LANG,FLD_SOURCE,FLD_TIMESTAMP}, false);
        // Field set matching the lang, source and non-empty expressions filter with timestamp
        // ordering used by forEachNotSource.
        super.collection().schema().addIndex(new String[]{
                FLD_LANG, FLD_SOURCE, FLD_EXPRESSIONS, FLD_TIMESTAMP}, false);
        super.collection().schema().addIndex(new String[]{
                FLD_SOURCE, FLD_TIMESTAMP}, false);
        super.collection().schema().addIndex(new String[]{
                FLD_TIMESTAMP}, false);
    }


    // region GET, INSERT, REMOVE, UPDATE

    public ModelAiKnowledgeBase getById(String id) {
        // Direct lookup by document key; a missing key yields whatever the collection returns for
        // it.
        return super.collection().get(id);
    }

    // merge with others coming from external trainings
    // return the new upserted object
    public ModelAiKnowledgeBase merge(ModelAiKnowledgeBase item) {
        // The key is computed by the model from its own content, so a record carrying the same key
        // is removed first and the merged result replaces it.
        final String key = item.key();
        // A blank key makes the method return null without removing or storing anything.
        if (StringUtils.hasText(key)) {
            // first remove with same key as object arguments can't be merged
            remove(key);
            // find similar objects
            final Collection<ModelAiKnowledgeBase> existing = getByKeywords(
                    item.lang(),
                    item.source(),
                    item.keywordsAsArray(), 10);
            // Each similar record is deleted before its content is folded in, so it cannot come
            // back in a later lookup and the merged item is the only survivor.
            if (!existing.isEmpty()) {
                // merge document
                for (ModelAiKnowledgeBase exist : existing) {
                    // remove existing before merge to avoid recursions
                    remove(exist.key());
                    // merge document
                    if (item.document().mapDocument().isEmpty()) {
                        item.document().putAll(exist.document().mapDocument());
                    }
                    // merge arguments
                    final Map<String, Map<String, Object>> exist_arguments = exist.argumentsMap();
                    for (String exist_name : exist_arguments.keySet()) {
                        // The map is read again on each pass so arguments copied from an earlier
                        // record count as present; a name already on the item keeps the item's
                        // version.
                        final Map<String, Map<String, Object>> item_arguments = item.argumentsMap();
                        if (!item_arguments.containsKey(exist_name)) {
                            item.addArgument(exist_arguments.get(exist_name));
                        }
                    }
                }
                // get new key after merge arguments
                final String new_key = item.calculateUid();
                item.key(new_key);
                // try to remove again, maybe key has changed
                remove(new_key);
            }
            // upsert item
            return upsert(item);
        }
        return null;
    }


    public void forEach(Delegates.FunctionArg<ModelAiKnowledgeBase, Boolean> callback) {
        if (null != callback) {
            // Visits every record, newest timestamp first; a callback that throws is treated as if
            // it returned true, so its exception never reaches the collection iteration.
            super.collection().forEachDesc(new String[]{FLD_TIMESTAMP}, map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                    return true;
                }
            });
        }
    }

    public void forEachNotSource(String lang,
                                 String[] sources,
                                 Delegates.FunctionArg<ModelAiKnowledgeBase, Boolean> callback) {
        if (null != callback) {
            // Each excluded source gets its own bind parameter (source0, source1, ...). For lang
            // "en" and sources ["a","b"] the filter is t1.lang==@lang && t1.source!=@source0 &&
            // t1.source!=@source1 && LENGTH(t1.expressions)>0. An empty array leaves only the
            // language and expressions conditions, and sources must not be null.
            final MapBuilder<String, Object> bindParams = MapBuilder.createSO();
            bindParams.put(FLD_LANG, lang);
            final StringBuilder filter = new StringBuilder();
            filter.append("t1.").append(FLD_LANG).append("==@").append(FLD_LANG);
            for (int i = 0; i < sources.length; i++) {
                final String value = sources[i];
                final String name = "source" + i;
                bindParams.put(name, value);
                filter.append(" && t1.").append(FLD_SOURCE).append("!=@").append(name);
            }
            filter.append(" && LENGTH(t1.").append(FLD_EXPRESSIONS).append(")>0");
            final ArnQuery query = new ArnQuery();
            query.FOR(COLL_NAME);
            query.FILTER(filter.toString());
            // Oldest first here, unlike the other forEach methods, which run newest first.
            query.SORT("t1.timestamp asc");
            query.RETURN("t1");
            super.collection().forEach(query.toString(), bindParams.toMap(), map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                    return true;
                }
            });
        }
    }

    public void forEachSource(String lang,
                              String source,
                              Delegates.FunctionArg<ModelAiKnowledgeBase, Boolean> callback) {
        if (null != callback) {
            final Map<String, Object> query = MapBuilder
                    .createSO()
                    .put(FLD_LANG, lang)
                    .put(FLD_SOURCE, source)
                    .toMap();
            // Equality on both language and source, newest timestamp first, with the same
            // exception handling as forEach.
            super.collection().forEachEqualDesc(query, new String[]{FLD_TIMESTAMP}, map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                    return true;
                }
            });
        }
    }

    public void forEachSource(String source,
                              Delegates.FunctionArg<ModelAiKnowledgeBase, Boolean> callback) {
        if (null != callback) {
            final Map<String, Object> query = MapBuilder
                    .createSO()
                    .put(FLD_SOURCE, source)
                    .toMap();
            // Matches a source in every language.
            super.collection().forEachEqualDesc(query, new String[]{FLD_TIMESTAMP}, map_item -> {
                try {
                    return callback.call(map_item);
                } catch (Throwable ignored) {
                    return true;
                }
            });
        }
    }

    public Collection<ModelAiKnowledgeBase> getBySource(String lang, String source) {
        final Map<String, Object> query = MapBuilder
                .createSO()
                .put(FLD_LANG, lang)
                .put(FLD_SOURCE, source)
                .toMap();
        // Returns every match, with no ordering and no limit.
        return super.collection().findEqual(query);
    }


    public int removeSource(String lang, String source) {
        final Map<String, Object> query = MapBuilder
                .createSO()
                .put(FLD_LANG, lang)
                .put(FLD_SOURCE, source)
                .toMap();
        // The result is the number of documents deleted for that language and source.
        return super.collection().removeEqual(query).size();
    }

    public int removeSource(String source) {
        final Map<String, Object> query = MapBuilder
                .createSO()
                .put(FLD_SOURCE, source)
                .toMap();
        // Deletes the source across all languages and returns how many documents went.
        return super.collection().removeEqual(query).size();
    }

    public long countSource(String lang, String source) {
        final Map<String, Object> query = MapBuilder
                .createSO()
                .put(FLD_LANG, lang)
                .put(FLD_SOURCE, source)
                .toMap();
        // Counts without loading the documents.
        return super.collection().countEqual(query);
    }

    /**
     * ritorna l'elenco dei doc per keyword ordinato per timestamp e peso crescenti
     */
    public Collection<ModelAiKnowledgeBase> getByKeyword(String lang, String source, String keyword, int limit) {
        // Matches records whose keywords list holds an entry equal to the given keyword. Results
        // are sorted ascending by timestamp and then by weight, starting at offset 0 and capped at
        // limit.
        final Map<String, Object> query = MapBuilder
                .createSO()
                .put(FLD_LANG, lang)
                .put(FLD_SOURCE, source)
                .put(FLD_KEYWORDS_KEYWORD, keyword)
                .toMap();
        return super.collection().findEqualAsc(query, new String[]{
                        FLD_TIMESTAMP,
                        FLD_KEYWORDS_WEIGHT
                },
                0, limit
        );
    }

    /**
     * ritorna al massimo "limit" oggetti trovati per keywords: prima quelli trovati per più keywords, poi gli altri
     */
    public Collection<ModelAiKnowledgeBase> getByKeywords(String lang, String source, String[] keywords, int limit) {
        // cerca i singoli oggetti per ogni keyword
        final List<ModelAiKnowledgeBase> response = new LinkedList<>();
        // One result list per keyword that has matches. The limit caps each query as well as the
        // final response.
        final List<Collection<ModelAiKnowledgeBase>> results = new ArrayList<>();
        for (String keyword : keywords) {
            Collection<ModelAiKnowledgeBase> result = getByKeyword(lang, source, keyword, limit);
            if (null != result && result.size() > 0) {
                results.add(result);
            }
        }
        // array con riferimenti univoci
        final Map<String, ModelAiKnowledgeBase> unique = new HashMap<>();
        // unique holds records seen exactly once so far, and added holds keys already promoted to
        // the response, so a third sighting is skipped.
        final Set<String> added = new HashSet<>();
        // cerca prima di tutto gli oggetti doppioni (trovati più volte) all'inizio del risultato
        // Continua a scorrere i risultati fino a che non ha raggiunto il limit di oggetti
        for (Collection<ModelAiKnowledgeBase> array : results) {
            // Example with limit 3, where k1 returns A,B and k2 returns B,C. A and B go into
            // unique, the second B is appended to the response, and C goes into unique, giving
            // [B]. A and C are then added from the leftovers. A limit of 0 returns an empty list.
            if (response.size() >= limit) {
                break;
            }
            // scorre tutto l'array
            for (ModelAiKnowledgeBase item : array) {
                if (response.size() >= limit) {
                    break;
                }
                if (null != item) {
                    final String key = item.key();
                    if (added.contains(key)) {
                        continue;
                    } else if (unique.containsKey(key)) {
                        // DUPLICATO: il riferimento è già stato rilevato
                        response.add(item);
                        unique.remove(key);
                        added.add(key);
                    } else {
                        // The first sighting is only remembered; it reaches the response later, as
                        // a leftover, if there is still room.
                        unique.put(key, item);
                    }
                }
            }
        }
        // aggiunge gli oggetti univoci rimasti
        if (response.size() < limit) {
            // Records matched by a single keyword fill the remaining slots in HashMap iteration
            // order, which is unspecified, so their relative order can vary.
            final Set<String> keys = unique.keySet();
            for (String key : keys) {
                if (response.size() >= limit) {
                    break;
                }
                response.add(unique.get(key));
            }
        }
        return response;
    }

    // endregion


    // region Singleton
    private static final Map<String, ServiceAiKnowledgeBase> __instances = new HashMap<>();

    /**
     * The key is mapped to a database name, and one service per name is created on first request
     * and cached in the static map.
     */
    public static ServiceAiKnowledgeBase instance(String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceAiKnowledgeBase(db_name));
        }
        return __instances.get(db_name);
    }
    // endregion

}
