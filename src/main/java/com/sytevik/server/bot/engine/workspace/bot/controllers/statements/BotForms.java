/*
 * Loads the JSON form models from the bot's "forms" directory once, at construction, and keys them
 * by their "id" field in lowercase. get localizes a model, wraps it as a BotForm with the current
 * listener and records that localized model as the session's current form. current rebuilds a form
 * from that session model and returns it only while the form is active.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.AbstractBotController;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms.BotForm;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms.IBotFormListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class BotForms extends AbstractBotController {

    // region Fields

    private static final String PATH = "forms";

    private final String _path;
    private final String _encoding;
    /**
     * Keys are lowercased ids. forms returns this same map, so changes made through it alter what
     * has and get find.
     */
    private final Map<String, JSONObject> _form_models;
    private IBotFormListener _listener;

    // endregion

    // region Constructor

    public BotForms(Bot bot) {
        super(bot);
        //
        _path = PathUtils.combine(bot.root(), PATH);
        _encoding = bot.model().encoding();
        //
        _form_models = new HashMap<>();
        //
        init();
    }

    // endregion

    // region Public

    public Map<String, JSONObject> forms() {
        return _form_models;
    }

    // region Current Forms

    public void setListener(IBotFormListener listener) {
        // Only forms created after this call receive the new listener.
        _listener = listener;
    }

    public BotForm current() {
        try {
            // Failures here are logged and give null, the same result as having no active form.
            JSONObject form_model = super.session().currentForm();
            if (null == form_model) return null; // no active form in the current session
            //
            BotForm form = new BotForm(super.bot(), form_model, _listener);
            if (!form.isActive())
                return null;
            //
            return form;
        } catch (Throwable t) {
            super.error("current", t);
            return null;
        }
    }
    // endregion

    // region CRUD

    public boolean has(String key) {
        return _form_models.containsKey(key.toLowerCase());
    }

    /**
     * The lookup ignores case. A successful get also replaces the session's current form, which is
     * what current reads afterwards.
     */
    public BotForm get(String key) {
        try {
            JSONObject form_model = _form_models.get(key.toLowerCase());
            if (null == form_model) return null;
            //
            form_model = super.localize(form_model);
            //
            BotForm form = new BotForm(super.bot(), form_model, _listener);
            //
            super.session().currentForm(form_model);
            //
            return form;
        } catch (Throwable t) {
            super.error("get", t);
        }
        return null;
    }

    // endregion

    // endregion

    // region Private

    private void init() {
        List<File> files = new ArrayList<>();
        // All files found under the forms path are loaded, and each file is parsed on its own.
        FileUtils.listFiles(files, new File(_path));
        // loading all model files
        if (files.size() > 0) {
            for (File file : files) {
                load(file, _encoding);
            }
        }
    }

    private void load(File file, String encoding) {
        try {
            JSONObject form_data = super.loadJSONObject(file, encoding);
            //
            if (null != form_data) {
                String id = form_data.optString("id");
                // Ids are stored lowercase. When two files share an id, the file loaded later
                // replaces the earlier one.
                if (StringUtils.hasText(id)) {
                    // keys are stored lowercase, as lookups are lowercase
                    _form_models.put(id.toLowerCase(), form_data);
                } else {
                    //
                    super.warning("load", FormatUtils.format(
                            "Missing field 'id' in file: '%s'", file.getName()));
                }
            }
        } catch (Throwable t) {
            // A file that fails to load is only logged at debug level and skipped, so its form is
            // not available.
            super.debug("load", t.toString());
        }
    }

    // endregion

}
