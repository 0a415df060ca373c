/*
 * Runs the custom-expression lookups used by keyword ontology matching. For each keyword it builds
 * an Arango-style query on the expression's collection that filters one field against the cleaned
 * keyword, then runs it through a DBService kept per collection and gathers the returned rows. The
 * rows are merged into the bot's block template of the given name, or returned as a bare JSON
 * array when no such template exists. BotOntologyKeywords passes handleCustomExpressions to its
 * keywords matcher as a callback.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.ontologies;

import com.sytevik.server.bot.engine.ai.semantic.elements.KeywordsSolver;
import com.sytevik.server.bot.engine.ai.semantic.elements.custom.CustomExpression;
import com.sytevik.server.bot.engine.ai.utils.AiUtils;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.controllers.AbstractBotController;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotBlocksTemplate;
import com.sytevik.server.persistence.storebot.DBService;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.MapBuilder;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.arango.query.ArnQuery;

public class BaseBotOntologyController extends AbstractBotController {

    private final String _bot_id;
    /**
     * Cache of DBService instances keyed by collection name, filled lazily by service() and kept
     * for the life of this controller.
     */
    private final Map<String, DBService> _services;

    public BaseBotOntologyController(Bot bot) {
        super(bot);
        _bot_id = bot.id();
        _services = new HashMap<>();
    }

    /**
     * Returns null when the expression is invalid or no key finds a row, otherwise the merged
     * result. Rows from all keys share one buffer, so at most 11 rows in total are kept: keys
     * yielding 8 and 6 rows keep 8 plus the first 3 of the second.
     */
    protected Object handleCustomExpressions(CustomExpression expression, String[] keys, JSONObject node) {
        if (expression.isValid()) {
            Collection<JsonItem> data = new LinkedList<>();
            int data_count = 0;
            for (String key : keys) {

                // clear keyword
                String clean_key = AiUtils.clearKeyword(key);

                // build query
                DBService srvc = service(expression.collection());
                String query = query(expression);
                Map<String, Object> params = queryParams(expression, clean_key);

                // -------------------------------------------------------------
                // execute query
                // -------------------------------------------------------------
                Collection<String> response = srvc.collection().find(query, params);
                if (null != response && !response.isEmpty()) {
                    data_count += response.size();
                    for (String item : response) {
                        // limit the values used to generate the response
                        if (data.size() < 11) {
                            data.add(new JsonItem(item));
                        }
                    }
                }
                // -------------------------------------------------------------
            }
            // merge response in template or merge
            if (!data.isEmpty()) {
                // When the node's keyword value is blank, merge is called with an empty name and
                // returns the raw array unless a template exists under that empty uri.
                String template_name = KeywordsSolver.getValue(node);
                if (StringUtils.hasText(template_name)) {
                    return merge(template_name, data);
                } else {
                    return merge("", data);
                }
            }

        }
        return null;
    }

    /**
     * Copies each row's JSON into an array in collection order, then merges it into the named
     * template with an empty third argument, or returns the plain array when no template is found.
     */
    private JSONArray merge(String template_name, Collection<JsonItem> data) {

        // prepare
        JSONArray array = new JSONArray();
        for (JsonItem item : data) {
            array.put(item.json());
        }

        // search and merge
        BotBlocksTemplate template_manager = super.bot().blocksTemplate();
        JSONObject template = template_manager.get(new BotUri(template_name));
        if (null != template) {
            // merge
            return template_manager.merge(
                    template,
                    array,
                    ""
            );
        } else {
            return array;
        }
    }

    /**
     * Repeated calls with the same collection name return the same instance.
     */
    private DBService service(String collection) {
        if (!_services.containsKey(collection)) {
            _services.put(collection, new DBService(_bot_id, collection));
        }
        return _services.get(collection);
    }

    private String query(CustomExpression expression) {

        ArnQuery query = new ArnQuery();
        query.FOR(expression.collection());
        query.FILTER("t1." + expression.field() + expression.operator() + "@" + expression.field());

        // return
        return query
                .RETURN("t1")
                .toString();
    }

    private Map<String, Object> queryParams(CustomExpression expression, String value) {
        // -------------------------------------------------------------
        // params
        // -------------------------------------------------------------
        MapBuilder<String, Object> map = MapBuilder.createSO();
        map.put(expression.field(), value);     // general
        // -------------------------------------------------------------

        // result
        return map.toMap();
    }

}
