/*
 * A datasource defined either by a JSON model (type, connection, page_limit, data) or by an inline
 * array stored as an "internal" model. Paging position and filter live in a BotDataSession keyed
 * by this datasource's name. nextData and prevData move skip first and then ask a driver for the
 * page. The driver comes from ConnFactory, is created on first use and is cached; it receives this
 * datasource and the session field. The script* methods pass data through a BotDataProgram built
 * from the datasource filename.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.IBotData;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections.ConnFactory;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections.IConnDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class BotDatasource extends AbstractLogEmitter implements IBotData {

    private final static String FLD_TYPE = "type";
    private final static String FLD_CONNECTION = "connection";
    private final static String FLD_PAGE_LIMIT = "page_limit";
    private final static String FLD_DATA = "data";
    /**
     * This page size of 5 applies when the model has no page_limit.
     */
    private final static int LIMIT_DEFAULT = 5;


    // private
    // ------------------------------------------------------------------------

    private final Bot _bot;
    private final JsonItem _dataset_model;
    private final BotDataSession _session_field;
    private final String _filename;
    private final String _name;
    private IConnDriver __driver;


    // constructor
    // ------------------------------------------------------------------------

    public BotDatasource(Bot bot, JSONArray data, String filename) {
        _bot = bot;
        _dataset_model = new JsonItem();
        _dataset_model
                .put(FLD_TYPE, "internal")
                .put(FLD_DATA, data)
                .put(FLD_CONNECTION, "")
                .put(FLD_PAGE_LIMIT, LIMIT_DEFAULT);
        _filename = filename;
        // The name is the key in the shared session object, so two datasources with the same name
        // share paging and filter state.
        _name = PathUtils.getFilename(_filename, false);
        // The session field is created last because its constructor calls fldPageLimit, which
        // needs _dataset_model.
        _session_field = new BotDataSession(bot, this);
    }

    public BotDatasource(Bot bot, JSONObject model, String filename) {
        _bot = bot;
        _dataset_model = new JsonItem(model);
        _filename = filename;
        _name = PathUtils.getFilename(_filename, false);
        _session_field = new BotDataSession(bot, this);
    }


    // public
    // ------------------------------------------------------------------------

    public String fldType() {
        return _dataset_model.getString(FLD_TYPE);
    }

    public JSONArray fldData() {
        return _dataset_model.getJSONArray(FLD_DATA);
    }

    public Object fldConnection() {
        return _dataset_model.get(FLD_CONNECTION);
    }

    public int fldPageLimit() {
        // A model without page_limit gives the default of 5.
        return _dataset_model.getInt(FLD_PAGE_LIMIT, LIMIT_DEFAULT);
    }

    public String name() {
        return _name;
    }

    public String filename() {
        return _filename;
    }

    public Bot bot() {
        return _bot;
    }

    @Override
    public BotUriAction parseAction(BotUri uri) {
        return parseAction(uri.params());
    }

    @Override
    public BotUriAction parseAction(Map<String, Object> params) {
        return parseAction(new BotUriAction(params));
    }

    @Override
    public BotUriAction parseAction(BotUriAction action) {
        // Reset runs before the filter, so an action carrying both starts from a cleared filter
        // and then adds its parameters.
        if (action.isModeReset()) {
            _session_field.reset();
        }
        if (action.isActionFilter()) {
            applyFilter(action);
        }
        return action;
    }

    @Override
    public BotDataSessionFilter filter() {
        return _session_field.filter();
    }

    @Override
    public void filter(Object value) {
        // Null and strings that are not a JSON object are ignored, leaving the current filter in
        // place.
        if (null != value) {
            if (value instanceof JSONObject) {
                _session_field.filter((JSONObject) value);
            } else if (value instanceof Map) {
                _session_field.filter(new JSONObject((Map) value));
            } else if (value instanceof JsonItem) {
                _session_field.filter(((JsonItem) value).json());
            } else {
                String text = StringUtils.toString(value);
                if (StringUtils.isJSONObject(text)) {
                    _session_field.filter(new JSONObject(text));
                }
            }
        }
    }

    /**
     * The first call after a reset moves skip from -1 to 0 and so fetches the first page; later
     * calls advance by the limit.
     */
    @Override
    public BotDataList nextData() {
        // inc skip value
        _session_field.incSkip();
        // get data
        if (null != driver()) {
            // The page depends on the driver, which was given this session field when created;
            // without a driver an empty list is returned.
            return driver().getData();
        }
        return new BotDataList(new ArrayList<>());
    }

    /**
     * skip is lowered by one limit but never below 0, so prevData from the first page fetches the
     * first page again.
     */
    @Override
    public BotDataList prevData() {
        // dec skip value
        _session_field.decSkip();
        // get data
        if (null != driver()) {
            return driver().getData();
        }
        return new BotDataList(new ArrayList<>());
    }

    /**
     * Unlike nextData and prevData, this leaves skip unchanged.
     */
    @Override
    public BotDataList currData() {
        // get data
        if (null != driver()) {
            return driver().getData();
        }
        return new BotDataList(new ArrayList<>());
    }

    @Override
    public int countData() {
        return driver().count();
    }

    @Override
    public boolean hasNextData() {
        return driver().hasNextData();
    }

    public int skip() {
        return _session_field.skip();
    }

    public int limit() {
        return _session_field.limit();
    }

    public BotDataList scriptCustom(BotDataList raw_data, String scriptName) {
        // Each call builds a new BotDataProgram, so the script is loaded and run again every time.
        Collection<JsonItem> response = program().applyDataScript(raw_data, scriptName);
        if (null != response) {
            return new BotDataList(response);
        }
        // return the same raw data set if null
        return raw_data;
    }

    public BotDataList scriptOnData(BotDataList raw_data) {
        Collection<JsonItem> response = program().applyOnData(raw_data);
        if (null != response) {
            return new BotDataList(response);
        }
        // return the same raw data set if null
        return raw_data;
    }

    public BotDataList scriptOnFilter(BotDataList raw_data) {
        Collection<JsonItem> response = program().applyOnFilter(raw_data);
        if (null != response) {
            return new BotDataList(response);
        }
        // return the same raw data set if null
        return raw_data;
    }

    /**
     * A program is created per call and not cached, so script file changes are picked up on the
     * next call.
     */
    public BotDataProgram program() {
        String filename = filename();
        return new BotDataProgram(_bot, filename);
    }

    // private
    // ------------------------------------------------------------------------

    private IConnDriver driver() {
        if (null == __driver) {
            // A model with a non-empty data array always gets the "internal" driver, whatever its
            // type field says.
            if (hasData()) {
                __driver = ConnFactory.instance().driver("internal", this, _session_field);
            } else {
                String type = fldType();
                __driver = ConnFactory.instance().driver(type, this, _session_field);
            }
        }
        return __driver;
    }

    private boolean hasData() {
        if (_dataset_model.has(FLD_DATA)) {
            JSONArray data = _dataset_model.getJSONArray(FLD_DATA);
            // An empty or null data array falls through, so the type field selects the driver.
            return null != data && data.length() > 0;
        }
        return false;
    }

    private void applyFilter(BotUriAction action) {
        if (null != action && action.isActionFilter()) {
            // Each action parameter is added to the "and" group, replacing any value already under
            // the same key; values from earlier actions remain until reset.
            action.params().forEach((key, value) -> {
                _session_field.filter().and().put(key, value);
            });
        }
    }
}
