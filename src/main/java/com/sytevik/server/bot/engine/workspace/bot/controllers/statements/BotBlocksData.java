/*
 * Loads block definitions from the bot's "blocks_data" folder and turns one of them into a JSON
 * array of rendered items. It fetches the next data batch from the datasource or pipeline named in
 * the block and merges it into a template. get clones the stored block, fetches the data, and
 * merges it with the template chosen by the bot's blocksTemplate. When there is no data or no
 * template, it uses the bot's "empty" statement instead, and then localizes the result. When a
 * name exists both as a datasource and as a pipeline, the datasource is checked first and wins.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.IBotData;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

/**
 * Elementi di frammento dati strutturati per bot come elementi di una lista, tablla o struttura nidificata
 */
public class BotBlocksData extends AbstractBotBlocks<Object> {

    // -------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------

    private static final String PATH = "blocks_data";

    /**
     * These are keys read from a block's JSON: the template selector, the name of the data source,
     * and the statement used when there is nothing to show.
     */
    public static final String FLD_TEMPLATE = "template";
    public static final String FLD_DATASOURCE = "datasource";
    public static final String FLD_EMPTY = "empty";

    // -------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------

    public BotBlocksData(Bot bot) {
        super(bot, PATH);
    }

    // -------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------

    public JSONObject model(String key) {
        // Goes through the operator-prefixed lookup of the base class; a block stored as a JSON
        // array, or a missing block, gives null.
        Object model = super.get(new BotUri(key));
        if (model instanceof JSONObject) {
            return (JSONObject) model;
        }
        return null;
    }

    public String fldDatasource(String key) {
        JSONObject model = model(key);
        // Gives an empty string both when the block is missing and when it has no datasource
        // field.
        return null != model ? model.optString(FLD_DATASOURCE) : "";
    }

    /**
     * Narrows the return type to JSONArray; only object-shaped blocks are processed, and any other
     * block gives null.
     */
    @Override
    public JSONArray get(BotUri uri) {
        Object model = super.get(uri);
        if (model instanceof JSONObject) {
            // clono il template prima di elaborarlo
            JSONObject tpl_clone = new JSONObject(model.toString());
            // The response is built from the copy and then localized as a whole array.
            JSONArray response = getResponse(uri, new JsonItem(tpl_clone));
            return super.localize(response);
        }
        return null;
    }

    public IBotData dataprovider(BotUri uri) {
        return dataprovider(uri.root());
    }

    /**
     * Returns the data object behind the block's datasource field without fetching data. It
     * returns null when the block is missing, is not an object, has no name, or names neither a
     * known datasource nor a known pipeline.
     */
    public IBotData dataprovider(String block_name) {
        Object model = super.get(BotUri.create(block_name));
        if (null != model && model instanceof JSONObject) {
            // verifico se ho un datasource o un pipeline
            String ds_name = ((JSONObject) model).optString(FLD_DATASOURCE);
            if (StringUtils.hasText(ds_name)) {
                if (super.bot().datasources().has(ds_name)) {
                    return super.bot().datasources().get(ds_name);
                } else if (super.bot().pipelines().has(ds_name)) {
                    return super.bot().pipelines().get(ds_name);
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------

    private JSONArray getResponse(BotUri uri, JsonItem model) {
        String ds_name = model.getString(FLD_DATASOURCE);
        BotDataWrapper data = getData(uri, ds_name);
        // Data is merged only when the source returned something and a template was found;
        // otherwise control falls through to the empty statement.
        if (!data.isEmpty()) {

            // ottengo la response dal template richiesto
            JSONObject template = super.bot().blocksTemplate().lookup(model);
            if (null != template) {
                return super.bot().blocksTemplate().merge(
                        uri.root(),
                        template,
                        data);
            }

        }
        // Reads the "empty" statement from the bot's statements using the block model, which is
        // also the result when the datasource name is unknown.
        return super.bot().statements().lookupArray(FLD_EMPTY, model);
    }

    /**
     * A plain-text uri fetches the next batch without parameters, while any other uri passes its
     * params. An unknown name gives an empty wrapper, which sends getResponse to the empty
     * statement.
     */
    private BotDataWrapper getData(BotUri uri, String ds_name) {
        if (super.bot().datasources().has(ds_name)) {
            if (uri.isSimpleText()) {
                return super.bot().datasources().nextData(ds_name);
            } else {
                return super.bot().datasources().nextData(ds_name, uri.params());
            }
        } else if (super.bot().pipelines().has(ds_name)) {
            if (uri.isSimpleText()) {
                return super.bot().pipelines().nextData(ds_name);
            } else {
                return super.bot().pipelines().nextData(ds_name, uri.params());
            }
        }
        return new BotDataWrapper();
    }

}
