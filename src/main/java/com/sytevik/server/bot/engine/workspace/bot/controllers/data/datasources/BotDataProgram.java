/*
 * Finds an optional JavaScript file beside a data file and runs it once at construction. The
 * object the script returns is kept as a mirror, and its members serve as hooks. applyOnData
 * passes the whole BotDataList to onData. applyOnFilter calls onFilter once per item and keeps the
 * items whose result converts to true, and applyAll runs these two in that order. If the script is
 * missing, fails, or returns something other than an object, _script stays null, hasMember reports
 * false, and every apply method returns the input items unchanged.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotLogger;

import java.util.Collection;
import java.util.LinkedList;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.ext.script.ScriptController;
import org.taldaza.ext.script.program.Program;
import org.taldaza.ext.script.utils.Converter;

public class BotDataProgram implements IBotConstants {

    private final static String SCRIPT_PREFIX = "$";
    private final static String ON_DATA = "onData";
    private final static String ON_FILTER = "onFilter";

    // private
    // ------------------------------------------------------------------------

    private final Bot _bot;
    private final String _root;
    private final BotLogger _logger;
    private final Program _program;
    private ScriptObjectMirror _script;
    private int _loop_count;

    // constructor
    // ------------------------------------------------------------------------

    public BotDataProgram(Bot bot, String data_file_path) {
        _bot = bot;
        // The script path is the data file's parent directory joined with the name from
        // getFilename(path, false) plus ".js".
        _root = PathUtils.getParent(data_file_path);
        _logger = bot.programLogger();
        String script_name = PathUtils.getFilename(data_file_path, false);
        String script_path = PathUtils.concat(_root, script_name.concat(".js"));
        // When no script file exists, _program is null and generateScriptObject leaves _script
        // null.
        if (PathUtils.exists(script_path)) {
            _program = ScriptController
                    .instance()
                    .create(_logger)
                    .root(_root);
            _program.files().index(script_path);
        } else {
            _program = null;
        }
        // This must run after _program is assigned, because generateScriptObject reads it.
        init();
    }

    // public
    // ------------------------------------------------------------------------

    public String root() {
        return _root;
    }

    public boolean hasMember(String memberName) {
        if (null != _script) {
            return _script.hasMember(memberName);
        }
        return false;
    }

    public Object callMember(String scriptName, Object... args) {
        Object script_response = null;
        // When the member is missing, a warning is logged and null is returned; the apply methods
        // check hasMember first, so they never reach this warning.
        if (hasMember(scriptName)) {
            script_response = _script.callMember(scriptName, args);
        } else {
            _logger.warn(FormatUtils.format("Missing handler. Required at least '%s'", scriptName));
        }
        return script_response;
    }

    Object getContextObject(String key) {
        // Without a program there is no context, so any key gives null.
        if (null != _program) {
            return _program.context().get(key);
        }
        return null;
    }

    public Collection<JsonItem> applyAll(BotDataList data) {
        // onData runs first, so onFilter sees the list onData produced rather than the raw input.
        Collection<JsonItem> response = applyOnData(data);
        return applyOnFilter(response);
    }

    public Collection<JsonItem> applyOnData(BotDataList data) {
        if (hasMember(ON_DATA)) {
            // The script receives the BotDataList wrapper itself, and whatever it returns is
            // converted by Converter.
            return toList(callMember(ON_DATA, data));
        }
        return data.toList();
    }

    public Collection<JsonItem> applyOnFilter(BotDataList data) {
        Collection<JsonItem> list = data.toList();
        return applyOnFilter(list);
    }

    public Collection<JsonItem> applyDataScript(BotDataList data, String raw_method_name) {
        // Every "$" in the name is removed, so "$sortByPrice" calls the member "sortByPrice".
        String method_name = raw_method_name.replace(SCRIPT_PREFIX, "");
        if (hasMember(method_name)) {
            return toList(callMember(method_name, data));
        }
        return data.toList();
    }

    // private
    // ------------------------------------------------------------------------

    private void init() {
        generateScriptObject();
    }

    private void generateScriptObject() {
        if (null != _program) {
            try {
                final Object _bot_script = _program.run();
                // The script must evaluate to an object; a script whose last value is a string or
                // undefined only logs this error.
                if (_bot_script instanceof ScriptObjectMirror) {
                    _script = (ScriptObjectMirror) _bot_script;
                } else {
                    _logger.error("BotDataProgram.init", new Exception(
                            "Bot Data program is malformed. It should return a valid program instance."));
                }
            } catch (Throwable t) {
                // Any Throwable from running the script is logged here, so construction still
                // completes with _script left null.
                _logger.error("BotDataProgram.init", t);
            }
        }
    }

    private Collection<JsonItem> toList(Object value) {
        return Converter.toJsonItemCollection(value);
    }

    private Collection<JsonItem> applyOnFilter(Collection<JsonItem> list) {
        if (hasMember(ON_FILTER)) {
            // A new list is built, so the input collection is never modified.
            Collection<JsonItem> filtered_response = new LinkedList<>();
            for (JsonItem item : list) {
                // Each item is a separate script call, and any result that does not convert to
                // true drops the item.
                if (ConversionUtils.toBoolean(callMember(ON_FILTER, item))) {
                    filtered_response.add(item);
                }
            }
            return filtered_response;
        }
        // With no onFilter hook, the same collection instance is returned.
        return list;
    }

}
