/*
 * Serves one data pipeline: it takes its pages from a datasource registered on the bot and passes
 * each page through a method of a script file before handing it on. The constructor reads the
 * datasource name and the action from the model and works out the script file and method once.
 * Each page request finds the datasource again by name, fetches the page and runs it through eval.
 * Filters and action parsing go straight to the datasource. With no datasource, the methods return
 * an empty list, zero, false or a new empty filter.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datapipelines;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.IBotData;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataProgram;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSessionFilter;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;
import com.sytevik.server.bot.engine.workspace.bot.models.datapipeline.BotDatapipelineItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class BotDatapipeline extends AbstractLogEmitter implements IBotData {

    // region FIELDS

    private final Bot _bot;
    /**
     * Wraps the raw JSON model and supplies the datasource name and the action string.
     */
    private final BotDatapipelineItem _dataset_model;
    private final String _filename;
    private final String _name;
    private final String _fld_dataset;
    private final String _fld_action;
    /**
     * Script path and method name, fixed at construction from the action string.
     */
    private final String _fld_action_file;
    private final String _fld_action_method;

    // endregion

    // region PUBLIC

    public BotDatapipeline(final Bot bot, final JSONObject model, final String filename) {
        super();
        _bot = bot;
        _dataset_model = new BotDatapipelineItem(model);
        _filename = filename;
        //
        _name = PathUtils.getFilename(_filename, false);
        _fld_dataset = _dataset_model.datasource();
        _fld_action = _dataset_model.action();
        // An action such as "prices.format" splits into the file part "prices" and the method
        // "format".
        final String[] action_tokens = StringUtils.split(_fld_action, ".");
        final String root = PathUtils.getParent(_filename);
        // verifica che l'azione abbia esattamente 2 tags
        if (action_tokens.length == 2) {
            _fld_action_file = PathUtils.concat(root, action_tokens[0]).concat(".js");
            _fld_action_method = action_tokens[1];
        } else {
            // Any other token count uses the whole action plus ".js", without the parent path, and
            // an empty method name.
            _fld_action_file = _fld_action.concat(".js");
            _fld_action_method = "";
        }
    }

    public String fldDatasource() {
        return _fld_dataset;
    }

    public String fldAction() {
        return _fld_action;
    }

    public String name() {
        return _name;
    }

    public String filename() {
        return _filename;
    }

    public String programFile() {
        return _fld_action_file;
    }

    public Bot bot() {
        return _bot;
    }

    /**
     * Riferimento al servizio di datasource registrato che ha saputo processare la URL
     *
     * @return il datasource
     */
    public BotDatasource datasource() {
        // The lookup runs on every call, so a datasource registered later is found on the next
        // call.
        final String ds_name = this.fldDatasource();
        if (StringUtils.hasText(ds_name)) {
            if (_bot.datasources().has(ds_name)) {
                return _bot.datasources().get(ds_name);
            }
        }
        // Null when the name is blank or not registered with the bot; every method below checks
        // for this.
        return null;
    }

    @Override
    public BotUriAction parseAction(final BotUri uri) {
        return this.parseAction(uri.params());
    }

    @Override
    public BotUriAction parseAction(final Map<String, Object> parameters) {
        return this.parseAction(new BotUriAction(parameters));
    }

    @Override
    public BotUriAction parseAction(final BotUriAction action) {
        // imposto l'action
        final BotDatasource ds = datasource();
        if (null != ds) {
            // The datasource may change the action in place, and the same object is returned.
            ds.parseAction(action);
        }
        return action;
    }

    @Override
    public BotDataSessionFilter filter() {
        final BotDatasource ds = this.datasource();
        if (null != ds) {
            return ds.filter();
        } else {
            // A new empty filter is built on each call and not kept, so changes to it are lost.
            return new BotDataSessionFilter(_bot, new JSONObject());
        }
    }

    @Override
    public void filter(Object value) {
        final BotDatasource ds = this.datasource();
        if (null != ds) {
            // With no datasource, the value is dropped.
            ds.filter(value);
        }
    }

    @Override
    public BotDataList nextData() {
        final BotDatasource ds = this.datasource();
        if (null != ds) {
            // The page is handed to the script method from the action before it is returned.
            return eval(ds.nextData(), _fld_action_method);
        } else {
            return new BotDataList(new ArrayList<>());
        }
    }

    @Override
    public BotDataList prevData() {
        final BotDatasource ds = this.datasource();
        if (null != ds) {
            return eval(ds.prevData(), _fld_action_method);
        } else {
            return new BotDataList(new ArrayList<>());
        }
    }

    @Override
    public BotDataList currData() {
        final BotDatasource ds = this.datasource();
        if (null != ds) {
            return eval(ds.currData(), _fld_action_method);
        } else {
            return new BotDataList(new ArrayList<>());
        }
    }

    @Override
    public int countData() {
        final BotDatasource ds = this.datasource();
        if (null != ds) {
            // This is the total count reported by the datasource, not the size of the current page.
            return ds.countData();
        } else {
            return 0;
        }
    }

    @Override
    public boolean hasNextData() {
        final BotDatasource ds = this.datasource();
        if (null != ds) {
            // True only when the total count is above the page size: 25 items with a limit of 10
            // gives true, exactly 10 gives false.
            final int limit = ds.limit();
            final int count = this.countData();
            return (count > limit);
        } else {
            return false;
        }
    }

    /**
     * Ritorna il programma da utilizzare per applicare il postprocessing ai dati.
     *
     * @return il programma da utilizzare
     */
    public BotDataProgram program() {
        final String filename = this.programFile();
        // A new program object is built on each call, so each page request makes its own.
        return new BotDataProgram(_bot, filename);
    }

    // endregion

    // region PRIVATE

    private BotDataList eval(final BotDataList raw_data, final String method_name) {
        // If the script returns null, the page is returned as the datasource gave it.
        final Collection<JsonItem> response = program().applyDataScript(raw_data, method_name);
        if (null != response) {
            return new BotDataList(response);
        } else {
            return raw_data;
        }
    }

    // endregion
}
