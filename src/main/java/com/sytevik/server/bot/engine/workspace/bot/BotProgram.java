/*
 * Wraps one bot's JavaScript program and routes incoming messages and server events to handler
 * functions on the object the script returns. The constructor creates a script Program rooted at
 * the bot's root and fills its context map with plugin objects under "$"-prefixed names. On first
 * use, initScript adds request-scoped plugins (only if the bot has a request at that moment), runs
 * the script, keeps the returned object as _script and calls its onInit. handle picks statement
 * evaluation or a typed handler for each message, falls back to onRequest for several types, and
 * turns the result (script object, JSONObject or JSONArray) into BotOutMessages. Form,
 * session-expiry and task events reach the script through the same hasMember/callMember pair, and
 * close clears the script object.
 */
package com.sytevik.server.bot.engine.workspace.bot;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms.IBotFormListener;
import com.sytevik.server.bot.engine.workspace.bot.tools.CalendarPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.DatePlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.FormatPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.UtilsPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.bot.BotPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.broadcast.BroadcastPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.channel.ChannelPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.db.DBPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.email.EmailPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.geo.GeoPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.i18n.I18nPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.profile.CartPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.profile.LocalstorePlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.profile.ProfilePlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.profile.SubscriptionPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.session.SessionPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.statements.StatementPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.statements.datasources.DatasourcesPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.statements.forms.FormsPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.statements.templates.TemplatesPlugin;
import com.sytevik.server.bot.engine.workspace.bot.tools.switcher.SwitcherPlugin;
import com.sytevik.server.bot.engine.workspace.plugins.BotPluginController;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.ScriptController;
import org.taldaza.ext.script.program.Program;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;

/**
 * represents a specific bot definition implemented by javascript and it
 * manages all workspace tools used by scripts and environment manipulation
 */
public class BotProgram implements IBotConstants, IBotProgram, IBotFormListener {

    // =========================================================================
    private static final String SCRIPT_PREFIX = "$";
    /**
     * Each ON_* value is the property name looked up on the script object; a script handles an
     * event only by defining a function under exactly this name.
     */
    private static final String ON_REQUEST = "onRequest";
    private static final String ON_INIT = "onInit";
    private static final String ON_DELIVERY = "onDelivery";
    private static final String ON_READ = "onRead";
    private static final String ON_START = "onStart";
    private static final String ON_TEXT = "onText";
    private static final String ON_PAYLOAD = "onPayload";
    private static final String ON_IMAGE = "onImage";
    private static final String ON_VIDEO = "onVideo";
    private static final String ON_AUDIO = "onAudio";
    private static final String ON_FILE = "onFile";
    private static final String ON_POSITION = "onPosition";
    private static final String ON_REFERRAL = "onReferral";
    private static final String ON_TASK = "onTask";
    private static final String ON_FORM_DATA = "onFormData";
    private static final String ON_FORM_COMPLETE = "onFormComplete";
    private static final String ON_SESSION_EXPIRED = "onSessionExpired";

    private final Bot _bot;
    /**
     * Read from bot.root() once at construction and used as the root of the script Program.
     */
    private final String _root;
    private final BotLogger _logger;
    /**
     * Owns the context map that every plugin is put into; init fills it before the script ever
     * runs, and close closes it.
     */
    private final Program _program;

    /*
     * object returned by the bot script, e.g.:
     * var bot = {
     *   onInit: function () {},
     *   onRequest: function (request) {},
     *   onStart: function (request) {},
     *   onText: function (request) {}
     * };
     */
    private ScriptObjectMirror _script;
    private int _loop_count;

    // =========================================================================
    // PUBLIC
    // =========================================================================

    /**
     * constructor
     *
     * @param bot the owner
     */
    public BotProgram(final Bot bot,
                      final BotLogger logger) {
        super();
        _bot = bot;
        _root = bot.root();
        _logger = logger;
        // The Program is built with this bot's logger and root, then init() registers the plugins,
        // so they are in the context before initScript first runs the script.
        _program = ScriptController.instance().create(_logger).root(_root);
        init();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * With _script cleared, hasMember reports false for every name until initScript builds a new
     * script object.
     */
    public void close() {
        _program.close();
        _script = null;
    }

    // ==
    // ==

    /**
     * get the root of this bot program
     *
     * @return root
     */
    public String root() {
        return _root;
    }

    /**
     * get the script that compose this bot program
     *
     * @return script
     */
    public String script() {
        if (null != _program) {
            return _program.script();
        }
        return "";
    }

    // ==
    // IBotProgram impl
    // ==

    @Override
    public boolean hasMember(String memberName) {
        // A null _script (not built yet, failed to build, or closed) reports no members, so
        // callers never dereference it.
        return null != _script && _script.hasMember(memberName);
    }

    @Override
    public Object callMember(String scriptName, Object... args) {
        // A missing handler is logged as a warning and yields null; handle treats null as "no
        // answer", which leads to a fallback or to the disabled message.
        Object script_response = null;
        if (hasMember(scriptName)) {
            script_response = _script.callMember(scriptName, args);
        } else {
            _logger.warn(FormatUtils.format("Missing handler. Required at least '%s'", scriptName));
        }
        return script_response;
    }

    @Override
    public Map<String, Object> getContextMap() {
        if (null != _program) {
            return _program.context();
        }
        // Without a program a fresh empty map is returned, so writes to it reach no script.
        return new HashMap<>();
    }

    @Override
    public Object getContextObject(String key) {
        if (null != _program) {
            return _program.context().get(key);
        }
        return null;
    }

    /**
     * handle a request message
     *
     * @param request   the request message
     * @param responses list filled with the responses for this request
     */
    public void handle(BotInMessage request, List<BotOutMessage> responses) {
        // Counter is reset per message.
        _loop_count = 0;
        // Any Throwable is logged and swallowed; if it occurs before responses.clear(), the list
        // keeps whatever the caller put in it.
        try {
            // init
            initScript();

            Object script_response = null;
            // Only messages that allow a response go through handlers whose result is used;
            // delivery and read receipts go to the else branch.
            if (request.allowResponse()) {
                // Order of tests sets precedence: a start message is treated as start even if it
                // also has a payload or text, and a payload wins over text.
                if (request.isStart()) {
                    // --> START
                    script_response = invokeScriptOnStart(request);
                } else if (request.hasPayload()) {
                    // --> PAYLOAD
                    String payload = request.payload();
                    // eval by statements
                    script_response = _bot.statements().eval(payload);
                    // Statements are tried first, and only a null result reaches the script; for
                    // example, if statements().eval(payload) returns an object, onPayload is never
                    // called.
                    if (null == script_response) {
                        // --> OnPayload
                        // invoke onPayload
                        script_response = invokeScriptOnPayload(request);
                    }
                } else if (request.isText()) {
                    // --> TEXT
                    // eval by statements (dialogs)
                    script_response = _bot.statements().eval(request.text());
                    if (null == script_response) {
                        // --> OnText
                        // invoke onText
                        script_response = invokeScriptOnText(request);
                    }
                } else if (request.isMedia()) {
                    // Video is tested before image, audio and file; if no kind matches or its
                    // handler is missing, script_response stays null.
                    if (request.isVideo()) {
                        // --> VIDEO
                        // invoke onVideo
                        script_response = invokeScriptOnVideo(request);
                    } else if (request.isImage()) {
                        // --> IMAGE
                        // invoke onImage
                        script_response = invokeScriptOnImage(request);
                    } else if (request.isAudio()) {
                        // --> AUDIO
                        // invoke onAudio
                        script_response = invokeScriptOnAudio(request);
                    } else if (request.isFile()) {
                        // --> FILE
                        // invoke onFile
                        script_response = invokeScriptOnFile(request);
                    }
                    // This onRequest call also happens when a media handler exists but returned
                    // null.
                    if (null == script_response) {
                        // --> onRequest
                        // e quindi invoke onRequest
                        script_response = invokeScript(ON_REQUEST, request);
                    }
                } else if (request.isGeo()) {
                    // --> GEO
                    // invoke onPosition
                    script_response = invokeScriptOnPosition(request);
                    // As with media, onRequest also runs when onPosition exists but returned null.
                    if (null == script_response) {
                        // --> onRequest
                        // e quindi invoke onRequest
                        script_response = invokeScript(ON_REQUEST, request);
                    }
                } else if (request.isTemplate()) {
                    // --> TEMPLATE
                    // invoke onReferral
                    script_response = invokeScriptOnReferral(request);
                } else {
                    // --> onRequest (unknown message type)
                    // e quindi invoke onRequest
                    script_response = invokeScript(ON_REQUEST, request);
                }
            } else {
                // Only delivery and read receipts reach the script here; any other message that
                // disallows a response triggers no handler.
                if (request.isDelivery()) {
                    if (hasMember(ON_DELIVERY)) {
                        _script.callMember(ON_DELIVERY, request);
                    }
                } else if (request.isRead()) {
                    if (hasMember(ON_READ)) {
                        _script.callMember(ON_READ, request);
                    }
                }
                // Forces the disabled-message branch below for every message that disallows a
                // response, whatever a receipt handler returned.
                script_response = null;
            }

            // read the script response
            responses.clear();
            // A script object is converted to JSON first; any other result, including null or a
            // plain string, ends in exactly one disabled BotOutMessage.
            if (script_response instanceof ScriptObjectMirror) {
                add((ScriptObjectMirror) script_response, responses, request);
            } else if (script_response instanceof JSONObject) {
                add((JSONObject) script_response, responses, request);
            } else if (script_response instanceof JSONArray) {
                add((JSONArray) script_response, responses, request);
            } else {
                // disabled message
                responses.add(new BotOutMessage().enabled(false));
            }

        } catch (Throwable t) {
            _logger.error("BotProgram.handle", t);
        }
    }

    // ==
    // == IBotFormListener impl

    @Override
    public Object onFormData(BotInMessage request, String formId, String name, Object value) {
        // Without an onFormData function, null is returned and no missing-handler warning is
        // logged.
        if (hasMember(ON_FORM_DATA)) {
            return callMember(ON_FORM_DATA, request, formId, name, value);
        }
        return null;
    }

    @Override
    public Object onFormComplete(BotInMessage request, String formId, JsonItem form) {
        // aggiornamento profilo utente con i valori del form
        if (null != _bot) {
            // The profile is updated with the form values before onFormComplete runs, so the
            // handler already sees them; the update happens even when no handler exists.
            _bot.userProfile().addData(form.json());
            if (hasMember(ON_FORM_COMPLETE)) {
                return callMember(ON_FORM_COMPLETE, request, formId, form);
            }
        }
        return null;
    }

    /**
     * event handling
     *
     * @param session_id   session id
     * @param json_content session content
     */
    public void callSessionExpired(String session_id, String json_content) {

        // init
        initScript();

        // calls for profile
        if ((null != _bot) && (null != _bot.userProfile())) {
            // The profile is notified before the script's onSessionExpired, which receives the
            // session id and its JSON content as strings.
            _bot.userProfile().sessionExpired();
        }

        // calls for script
        if (null != _script) {
            if (hasMember(ON_SESSION_EXPIRED)) {
                callMember(ON_SESSION_EXPIRED, session_id, json_content);
            }
        }
    }

    /**
     * server event handling
     *
     * @param task_model task model
     * @return script result, or the error thrown
     */
    public Object callTaskEvent(JSONObject task_model) {
        // The script is built on demand here too, so a task can be the first event for this
        // program; in that case request plugins are added only if the bot has a request.
        try {
            // init
            initScript();

            // calls
            return invokeScriptOnTask(task_model);
        } catch (Throwable t) {
            _logger.error("BotProgram.callTaskEvent", t);
            // The Throwable is returned instead of rethrown, so a caller tells a failure from a
            // script result by its type.
            return t;
        }
    }

    // =========================================================================
    // PRIVATE
    // =========================================================================

    private void init() {

        // plugins
        final String[] plugins = _bot.model().plugins();
        // Plugins named by the bot model are registered first; the fixed plugins below are put
        // under their keys afterwards and replace any model plugin with the same name, e.g. a
        // model plugin "db" stored as "$db" is overwritten by DBPlugin.
        for (String name : plugins) {
            AbstractPlugin plugin = BotPluginController.instance().get(name, _bot);

            if (null != plugin) {
                // ensureScriptPrefix turns "geo" into "$geo"; a name that already starts with "$"
                // is stored as given.
                _program.context().put(ensureScriptPrefix(name), plugin);
            } else {
                // An unknown plugin name is only logged; construction continues without it.
                _logger.warn(FormatUtils.format("Plugin not found: '%s'. Bot '%s' should be revisioned.", name, _bot.model().key()));
            }
        }

        // bot plugin
        _program.context().put(ensureScriptPrefix("bot"), new BotPlugin(_bot));

        // i18n plugin
        _program.context().put(ensureScriptPrefix("i18n"), new I18nPlugin(_bot));

        // broadcast plugin
        _program.context().put(ensureScriptPrefix("broadcast"), new BroadcastPlugin(_bot));

        // email plugin
        _program.context().put(ensureScriptPrefix("email"), new EmailPlugin(_bot));

        // db plugin
        _program.context().put(ensureScriptPrefix("db"), new DBPlugin(_bot));

        // geo plugin
        _program.context().put(ensureScriptPrefix("geo"), new GeoPlugin(_bot));

        // format
        _program.context().put(ensureScriptPrefix("format"), new FormatPlugin(_bot));

        // date
        _program.context().put(ensureScriptPrefix("date"), new DatePlugin(_bot));

        // calendar
        _program.context().put(ensureScriptPrefix("calendar"), new CalendarPlugin(_bot));

        // utils
        _program.context().put(ensureScriptPrefix("utils"), new UtilsPlugin(_bot));

        // statements
        _program.context().put(ensureScriptPrefix("statement"), new StatementPlugin(_bot));
    }

    /**
     * Request-scoped plugins, added only from initScript while _script is null; if the first build
     * happens without a request, they are not added for the life of that script object.
     */
    private void addRequestContext() {

        // session
        _program.context().put(ensureScriptPrefix("session"), new SessionPlugin(_bot));

        // channel
        _program.context().put(ensureScriptPrefix("channel"), new ChannelPlugin(_bot));

        // forms
        _program.context().put(ensureScriptPrefix("forms"), new FormsPlugin(_bot));

        // profile
        _program.context().put(ensureScriptPrefix("profile"), new ProfilePlugin(_bot));

        // subscription
        _program.context().put(ensureScriptPrefix("subscription"), new SubscriptionPlugin(_bot));

        // cart
        _program.context().put(ensureScriptPrefix("cart"), new CartPlugin(_bot));

        // localstore
        _program.context().put(ensureScriptPrefix("localstore"), new LocalstorePlugin(_bot));

        // datasources
        _program.context().put(ensureScriptPrefix("datasources"), new DatasourcesPlugin(_bot));

        // templates
        _program.context().put(ensureScriptPrefix("templates"), new TemplatesPlugin(_bot));

        // switcher
        _program.context().put(ensureScriptPrefix("switcher"), new SwitcherPlugin(_bot));
    }

    private void initScript() {
        // A failed createScriptObject leaves _script null, so the next event retries the whole
        // sequence, including addRequestContext.
        if (null == _script) {

            // context
            if (_bot.hasRequest()) {
                addRequestContext();
            }

            // create & init
            if (createScriptObject()) {
                // onInit is called only after a valid script object has been stored, and only if
                // the script defines it.
                invokeScriptOnInit();
            }
        }
    }

    private boolean createScriptObject() {
        try {
            // script object from bot script
            final Object _bot_script = _program.run();

            // type verification
            if (_bot_script instanceof ScriptObjectMirror) {
                _script = (ScriptObjectMirror) _bot_script;
                return true;
            } else {
                // Any other result, such as a number or undefined, is logged as malformed and
                // _script stays null.
                _logger.error("BotProgram.createScriptObject",
                        new Exception("Bot program is malformed. It should return a valid program instance."));
            }
        } catch (Throwable t) {
            _logger.error("BotProgram.createScriptObject", t);
        }
        return false;
    }

    private void add(ScriptObjectMirror source, List<BotOutMessage> responses, final BotInMessage request) {
        // Script arrays and objects become JSONArray and JSONObject; a conversion result of any
        // other type adds nothing.
        final Object item = JavascriptConverter.toJSON(source);
        if (item instanceof JSONArray) {
            add((JSONArray) item, responses, request);
        } else if (item instanceof JSONObject) {
            add((JSONObject) item, responses, request);
        }
    }

    private void add(JSONArray array, List<BotOutMessage> responses, final BotInMessage request) {
        // Items that are not JSON objects, such as strings, numbers or nested arrays, are skipped;
        // nested arrays are not flattened.
        CollectionUtils.forEach(array, (item, key, index) -> {
            if (item instanceof JSONObject) {
                add((JSONObject) item, responses, request);
            }
        });
    }

    private void add(JSONObject json, List<BotOutMessage> responses, final BotInMessage request) {


        if (null != json) {

            // eval error
            if (json.has("error")) {
                final Object error = json.get("error");
                if (null != error) {
                    _logger.error("Script Error: ", error.toString());
                }
            } else {

                // valid resposnse
                BotOutMessage message = BotOutMessage.createResponse(request);
                message.putAll(json);
                responses.add(message);
            }
        }
    }

    /**
     * init
     */
    private Object invokeScriptOnInit() {
        if (hasMember(ON_INIT)) {
            return invokeScript(ON_INIT);
        }
        return null;
    }


    /**
     * invokes onStart, falling back to onRequest
     */
    private Object invokeScriptOnStart(BotInMessage request) {
        // If neither onStart nor onRequest exists, callMember logs a missing onRequest and returns
        // null, which becomes the disabled message.
        if (hasMember(ON_START)) {
            return invokeScript(ON_START, request);
        } else {
            return invokeScript(ON_REQUEST, request);
        }
    }

    /**
     * invokes onText, falling back to onRequest
     */
    private Object invokeScriptOnText(BotInMessage request) {
        // Same fallback chain as onStart: onText, then onRequest, then null with a warning.
        if (hasMember(ON_TEXT)) {
            return invokeScript(ON_TEXT, request);
        }

        // onRequest?
        return invokeScript(ON_REQUEST, request);
    }

    /**
     * invokes onImage; a null result makes the caller fall back to onRequest
     */
    private Object invokeScriptOnImage(BotInMessage request) {
        if (hasMember(ON_IMAGE)) {
            return invokeScript(ON_IMAGE, request);
        }

        // onRequest is invoked by the caller
        return null;
    }

    /**
     * invokes onVideo; a null result makes the caller fall back to onRequest
     */
    private Object invokeScriptOnVideo(BotInMessage request) {
        if (hasMember(ON_VIDEO)) {
            return invokeScript(ON_VIDEO, request);
        }
        // onRequest is invoked by the caller
        return null;
    }

    /**
     * invokes onAudio; a null result makes the caller fall back to onRequest
     */
    private Object invokeScriptOnAudio(BotInMessage request) {
        if (hasMember(ON_AUDIO)) {
            return invokeScript(ON_AUDIO, request);
        }
        // onRequest is invoked by the caller
        return null;
    }


    /**
     * invokes onPosition with coordinates and url; a null result makes the caller fall back to onRequest
     */
    private Object invokeScriptOnPosition(BotInMessage request) {
        if (hasMember(ON_POSITION)) {
            // onPosition is called with the request followed by latitude, longitude and url as
            // separate arguments.
            return callMember(ON_POSITION, request, request.coordinatesLat(), request.coordinatesLong(), request.url());
        }

        // onRequest is invoked by the caller
        return null;
    }

    /**
     * invokes onReferral, with no fallback
     */
    private Object invokeScriptOnReferral(BotInMessage request) {
        if (hasMember(ON_REFERRAL)) {
            // onReferral gets the same argument list as onPosition, and a missing handler yields
            // null with no onRequest fallback.
            return callMember(ON_REFERRAL, request, request.coordinatesLat(), request.coordinatesLong(), request.url());
        }

        // no OnRequest?
        return null;
    }

    /**
     * invokes onFile; a null result makes the caller fall back to onRequest
     */
    private Object invokeScriptOnFile(BotInMessage request) {
        if (hasMember(ON_FILE)) {
            return invokeScript(ON_FILE, request);
        }

        // onRequest is invoked by the caller
        return null;
    }

    /**
     * invokes onPayload, falling back to onRequest
     */
    private Object invokeScriptOnPayload(BotInMessage request) {
        // A payload already refused by statements reaches onPayload, else onRequest.
        if (hasMember(ON_PAYLOAD)) {
            return invokeScript(ON_PAYLOAD, request);
        } else {
            return invokeScript(ON_REQUEST, request);
        }
    }

    private Object invokeScript(final String scriptName, BotInMessage request) {
        return callMember(scriptName, request);
    }

    private Object invokeScript(final String scriptName) {
        return callMember(scriptName);
    }

    private Object invokeScriptOnTask(JSONObject task_model) {
        // Unlike callMember, a missing onTask returns null without logging a warning.
        if (hasMember(ON_TASK)) {
            return callMember(ON_TASK, task_model);
        }
        return null;
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    /**
     * ensures a name is prefixed by the script prefix
     *
     * @param name the name
     * @return prefixed name
     */
    public static String ensureScriptPrefix(final String name) {
        // Blank or null names are returned unchanged; "bot" becomes "$bot", while "$bot" is kept
        // as is.
        if (StringUtils.hasText(name) && !name.startsWith(SCRIPT_PREFIX)) {
            return SCRIPT_PREFIX.concat(name);
        }
        return name;
    }


}
