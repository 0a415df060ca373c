package com.sytevik.server.bot.engine.workspace.bot;

import com.sytevik.server.bot.commands.CommandManager;
import com.sytevik.server.bot.commands.base.AdmBaseCommand;
import com.sytevik.server.bot.commands.base.SysBaseCommand;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.utils.ExpressionSolver;
import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotBroadcast;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotChannel;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotConfig;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDBService;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDatapipelines;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDatasources;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDictionary;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotEmail;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotRequestHistory;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotSession;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotStatements;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotSubscriptions;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotUserProfile;
import com.sytevik.server.bot.engine.workspace.bot.controllers.geo.BotGeocoder;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotBlocks;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotBlocksData;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotBlocksTemplate;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotForms;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.ontologies.BotOntology;
import com.sytevik.server.bot.engine.workspace.bot.controllers.switcher.BotSwitcher;
import com.sytevik.server.bot.engine.workspace.bot.controllers.synonyms.BotSynonyms;
import com.sytevik.server.bot.engine.workspace.bot.events.AbstractBotReservedEvent;
import com.sytevik.server.bot.engine.workspace.bot.events.BotEventSessionClose;
import com.sytevik.server.bot.engine.workspace.bot.events.BotEventShutdown;
import com.sytevik.server.bot.logging.BotPlatformLogger;
import com.sytevik.server.persistence.global.install.model.ModelBot;
import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storebot.service.ServiceSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.async.Async;
import org.taldaza.commons.event.Event;
import org.taldaza.commons.event.bus.MessageBus;
import org.taldaza.commons.event.bus.MessageListener;
import org.taldaza.commons.io.db.jdbm.util.JDBConverter;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;

@SuppressWarnings({"unused", "WeakerAccess", "StringConcatenationMissingWhitespace"})
public class Bot extends BotPlatformLogger {

    // -------------------------------------------------
    // S T A T I C
    // -------------------------------------------------

    private static final String SCRIPT_PREFIX = "$";
    private static final String ATTR_ID = "$id";
    private static final String ATTR_UID = "$uid";
    private static final String ATTR_SESSION_ID = "$session_id";
    private static final String ATTR_CHANNEL_NAME = "$channel_name";
    private static final String ATTR_NAME = "$name";
    private static final String ATTR_DESCRIPTION = "$description";
    private static final String ATTR_VERSION = "$version";
    private static final String ATTR_LANG = "$lang";
    private static final String ATTR_WELCOME = "$welcome";
    private static final String ATTR_USER = "$user";


    // -------------------------------------------------
    // F I E L D S
    // -------------------------------------------------

    private final String _uuid;
    private final String _id;
    private final String _root;
    private final BotLogger _logger;
    private final ModelBot _model;
    private final BotDictionary _i18n;
    private final BotConfig _config;
    private final BotForms _forms;
    private final BotBlocks _blocks;
    private final BotBlocksTemplate _blocks_template;
    private final BotBlocksData _blocks_data;
    private final BotDatasources _datasources;
    private final BotDatapipelines _pipelines;
    private final BotSession _session;
    private final BotOntology _ontology;
    private final BotSynonyms _i18n_synonyms;
    private final BotUserProfile _user_profile;
    private final BotStatements _statements;
    private final BotChannel _channel;
    private final BotSubscriptions _subscriptions;
    private final BotRequestHistory _request_history;
    private final BotGeocoder _geocoder;
    private final BotDBService _db_service;
    private final BotBroadcast _broadcast;
    private final BotSwitcher _switcher;
    private final BotEmail _email;
    private final JsonItem _attributes;
    private final ServiceSettings _srvc_settings;
    private MessageListener _listener;
    private BotProgram __program;


    // -------------------------------------------------
    // C O N S T R U C T O R
    // -------------------------------------------------

    public Bot(final ModelBot model,
               final String program_root) {

        // This is a new random id per instance, not the bot key. onEvent only acts on reserved
        // events carrying this value, so other instances of the same bot ignore them.
        this._uuid = RandomUtils.randomUUID();

        this._id = model.key();
        this._root = program_root;
        this._logger = new BotLogger(this);
        this._model = model;
        this._i18n = new BotDictionary(model.key(), this._root); // CALL BEFORE _config

        // controllers
        this._config = new BotConfig(this);
        this._forms = new BotForms(this);
        this._blocks = new BotBlocks(this);
        this._blocks_template = new BotBlocksTemplate(this);
        this._blocks_data = new BotBlocksData(this);
        this._datasources = new BotDatasources(this);
        this._pipelines = new BotDatapipelines(this);
        this._session = new BotSession(this);
        this._ontology = new BotOntology(this);
        this._i18n_synonyms = new BotSynonyms(this);
        this._user_profile = new BotUserProfile(this);
        this._statements = new BotStatements(this);
        this._channel = new BotChannel(this);
        this._subscriptions = new BotSubscriptions(this);
        this._geocoder = new BotGeocoder(this);
        this._db_service = new BotDBService(this);
        this._broadcast = new BotBroadcast(this);
        this._switcher = new BotSwitcher(this);
        this._email = new BotEmail(this);

        this._request_history =new BotRequestHistory(this);

        // attributes
        this._attributes = new JsonItem();

        // message bus
        this._listener = MessageBus.getInstance().createListener();
        this._listener.on(this::onEvent);

        // service settings
        this._srvc_settings = ServiceSettings.instance(this._id);
    }

    @Override
    public String toString() {
        // Any failure while serializing falls back to an empty JSON object, so toString never
        // throws.
        try {
            return attributes().toString();
        } catch (Throwable ignored) {
        }
        return new JsonItem().toString();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // -------------------------------------------------
    // B O T   P R O G R A M
    // -------------------------------------------------

    public String uuid() {
        return this._uuid;
    }

    /**
     * get bot id
     *
     * @return string
     */
    public String id() {
        return this._id;
    }

    /**
     * get bot root
     *
     * @return string
     */
    public String root() {
        return this._root;
    }

    /**
     * get program logger
     *
     * @return BotLogger
     */
    public BotLogger programLogger() {
        return this._logger;
    }


    // -------------------------------------------------
    // C O N T R O L L E R S
    // -------------------------------------------------

    /**
     * get model
     *
     * @return ModelBot instance
     */
    public ModelBot model() {
        return this._model;
    }

    /**
     * get i18n
     *
     * @return BotDictionary
     */
    public BotDictionary i18n() {
        return this._i18n;
    }

    /**
     * get config
     *
     * @return BotConfig
     */
    public BotConfig config() {
        return this._config;
    }

    /**
     * get forms
     *
     * @return BotForms
     */
    public BotForms forms() {
        return this._forms;
    }

    /**
     * get blocks template provider
     *
     * @return BotBlocksTemplate
     */
    public BotBlocksTemplate blocksTemplate() {
        return this._blocks_template;
    }

    /**
     * get block provider
     *
     * @return BotBlocks
     */
    public BotBlocks blocks() {
        return this._blocks;
    }

    /**
     * get block data provider
     *
     * @return BotBlocksData
     */
    public BotBlocksData blocksData() {
        return this._blocks_data;
    }

    /**
     * get datasources provider
     *
     * @return BotDatasources
     */
    public BotDatasources datasources() {
        return this._datasources;
    }

    /**
     * get pipelines provider
     *
     * @return BotDatapipelines
     */
    public BotDatapipelines pipelines() {
        return this._pipelines;
    }

    /**
     * get session
     *
     * @return BotSession
     */
    public BotSession session() {
        return this._session;
    }

    /**
     * get ontology
     *
     * @return BotOntology
     */
    public BotOntology ontology() {
        return this._ontology;
    }

    /**
     * get i18n synonyms provider
     *
     * @return BotSynonyms
     */
    public BotSynonyms i18nSynonyms() {
        return this._i18n_synonyms;
    }

    /**
     * get user profile provider
     *
     * @return BotUserProfile
     */
    public BotUserProfile userProfile() {
        return this._user_profile;
    }

    /**
     * get statements provider
     *
     * @return BotStatements
     */
    public BotStatements statements() {
        return this._statements;
    }

    /**
     * get channel provider
     *
     * @return BotChannel
     */
    public BotChannel channel() {
        return this._channel;
    }

    /**
     * get subscriptions provider
     *
     * @return BotSubscriptions
     */
    public BotSubscriptions subscriptions() {
        return this._subscriptions;
    }

    /**
     * get geocoder provider
     *
     * @return BotGeocoder
     */
    public BotGeocoder geocoder() {
        return this._geocoder;
    }

    /**
     * get db service provider
     *
     * @return BotDBService
     */
    public BotDBService db() {
        return this._db_service;
    }

    /**
     * get broadcast provider
     *
     * @return BotBroadcast
     */
    public BotBroadcast broadcast() {
        return this._broadcast;
    }

    /**
     * get switcher provider
     *
     * @return BotSwitcher
     */
    public BotSwitcher switcher() {
        return this._switcher;
    }


    /**
     * get email provider
     *
     * @return BotEmail
     */
    public BotEmail email() {
        return this._email;
    }

    /**
     * get requests provider
     *
     * @return Bot request history
     */
    public BotRequestHistory requestHistory() {
        return this._request_history;
    }


    // -------------------------------------------------
    // P R O G R A M
    // -------------------------------------------------

    public String programScript() {
        return program().script();
    }

    // This never creates a program. It returns null when none is open. An exact key match wins;
    // otherwise the key is retried with the script prefix.
    public Object programContextObject(String key) {
        if (null != __program) {
            // exact match
            Object ctx_obj = __program.getContextObject(key);
            // match with prefix
            if (null == ctx_obj) {
                ctx_obj = __program.getContextObject(BotProgram.ensureScriptPrefix(key));
            }
            return ctx_obj;
        }
        return null;
    }

    // Between requests the program is closed, so this then returns a new empty map, not null.
    public Map<String, Object> programContext() {
        if (null != __program) {
            return __program.getContextMap();
        }
        return new HashMap<>();
    }

    public Object programCallTaskEvent(JSONObject data) {
        return program().callTaskEvent(data);
    }


    // -------------------------------------------------
    // C O N T E X T
    // -------------------------------------------------

    public JsonItem attributes() {
        return this._attributes;
    }

    // Program context is put last, so its entries override attributes with the same key.
    public Map<String, Object> context() {
        Map<String, Object> result = JDBConverter.toMap(attributes().json());
        result.putAll(programContext());
        return result;
    }


    // -------------------------------------------------
    // R E Q U E S T
    // -------------------------------------------------

    /**
     * get bot request
     *
     * @return BotInMessage instance
     */
    public BotInMessage request() {
        return _request_history.request();
    }

    public boolean hasRequest() {
        return null != request();
    }

    /**
     * get current request and detect responses
     *
     * @param request     request message
     */
    public void request(final BotInMessage request) {
        request(request, null);
    }

    /**
     * get current request and detect callback
     *
     * @param request     request message
     * @param callback    callback for responses
     */
    public void request(final BotInMessage request, final Delegates.Callback<Collection<BotOutMessage>> callback) {
        // Only one request is handled at a time per instance. The callback, the sends and the
        // pauses between messages all run while this lock is held.
        synchronized (this) {
            handleRequest(request, callback);
        }
    }


    // -------------------------------------------------
    // P R O P E R T Y (attributes)
    // -------------------------------------------------

    /**
     * present session id
     *
     * @return session id or empty
     */
    public String sessionId() {
        // Returns "" instead of null when there is no request or reading it fails.
        try {
            if (!hasRequest()) return "";
            return request().sessionId();
        } catch (Throwable e) {
            return "";
        }
    }

    public String uid() {
        return this.attributes().getString(ATTR_UID);
    }

    public String lang() {
        return this.attributes().getString(ATTR_LANG, "en");
    }

    // Blank values are ignored. The request is updated too, because initAttributes() copies the
    // request's language back into ATTR_LANG on the next handle.
    public void lang(final String lang) {
        if (StringUtils.hasText(lang)) {
            this.attributes().put(ATTR_LANG, lang);
            if (hasRequest()) {
                this.request().lang(lang);
            }
        }
    }

    public Locale locale() {
        final String lang = this.lang();
        return LocaleUtils.getLocaleByLang(lang);
    }

    public String channelName() {
        return this.attributes().getString(ATTR_CHANNEL_NAME, "default");
    }

    public Object welcome() {
        return this.attributes().get(ATTR_WELCOME);
    }

    public Object menu() {
        if (this.hasRequest()) {
            String channel = this.channelName();
            // Returns null when there is no request. The configured value is cast to JSONArray; a
            // missing value defaults to an empty array.
            JSONArray value = this._config.menu().getValue(channel, new JSONArray());
            if (null != value) {
                return this.localize(value);
            }
        }
        return null;
    }

    // -------------------------------------------------
    // L O C A L I Z E
    // -------------------------------------------------

    public JSONObject localize(final JSONObject item) {
        if (null != item) {
            // As in context(), program values override attributes with the same key. A null item
            // returns null.
            Map<String, Object> data = JDBConverter.toMap(this.attributes().json());
            data.putAll(this.programContext()); // add program context
            return ExpressionSolver.localize(item, this.lang(), this.i18n(), data);
        }
        return null;
    }

    public JSONArray localize(final JSONArray item) {
        if (null != item) {
            Map<String, Object> data = JDBConverter.toMap(this.attributes().json());
            data.putAll(this.programContext()); // add program context
            return ExpressionSolver.localize(item, this.lang(), this.i18n(), data);
        }
        return null;
    }


    // -------------------------------------------------
    // L I F E C Y C L E
    // -------------------------------------------------

    public void close() {
        // The program is closed before the bus listener is detached and the forms listener
        // cleared, so the program is gone before its listeners are dropped.
        closeProgram();
        //
        if (null != this._listener) {
            this._listener.clear();
            this._listener = null;
        }
        //
        this._forms.setListener(null);
        this._request_history.clear();
    }

    // The check is keyed by bot id and the request user's key. Any failure counts as not paused.
    public boolean isPaused() {
        try {
            final String user_id = getUserId();
            return ServiceSettings.instance(this.id()).isPausedChat(user_id);
        } catch (Throwable e) {
            return false;
        }
    }

    // Cached synonyms are cleared only after responses were sent for a request that allows a
    // response.
    private void reset() {
        this._i18n_synonyms.clear();
    }

    private void closeProgram() {
        try {
            if (null != this.__program) {
                this.__program.close();
                this.__program = null;
            }
        } catch (Throwable t) {
            super.error("closeProgram", t);
        }
    }

    // -------------------------------------------------
    // P R I V A T E
    // -------------------------------------------------

    private BotProgram program() {
        // The program is created lazily, and every new instance is rebound as the forms listener
        // and the statements program. Because handle() closes it after each request, each request
        // starts with a fresh program.
        if (null == this.__program) {
            this.__program = new BotProgram(this, this._logger);
            // set new forms listener
            this._forms.setListener(this.__program);
            // set new statements program
            this._statements.program(this.__program);
        }
        return this.__program;
    }

    /**
     * init main attributes (bot, channel, interaction facilities)
     */
    private void initAttributes() {
        // ATTR_CHANNEL_NAME and ATTR_LANG must be written before getWelcome() runs, because it
        // reads channelName() and lang() back from these attributes. Values are rebuilt from the
        // current request on every handle.
        this.attributes().put(ATTR_ID, this.model().key());
        this.attributes().put(ATTR_NAME, this.model().name());
        this.attributes().put(ATTR_DESCRIPTION, this.model().description());
        this.attributes().put(ATTR_VERSION, this.model().version());
        this.attributes().put(ATTR_CHANNEL_NAME, this.getChannel());
        this.attributes().put(ATTR_UID, this.getUid());
        this.attributes().put(ATTR_LANG, this.getLang());
        this.attributes().put(ATTR_USER, this.getUser().json());
        this.attributes().put(ATTR_SESSION_ID, this.sessionId());
        this.attributes().put(ATTR_WELCOME, this.getWelcome());
    }

    /**
     * get language from request
     *
     * @return lang string
     */
    private String getLang() {
        if (hasRequest()) {
            return this.request().lang();
        }
        return "en";
    }


    /**
     * get channel name from request
     *
     * @return string default if no request is available
     */
    private String getChannel() {
        if (this.hasRequest()) {
            return this.request().channel();
        }
        return "default";
    }

    /**
     * get welcome string from request
     *
     * @return object or string if no request is available
     */
    private Object getWelcome() {
        if (this.hasRequest()) {
            String channel = this.channelName();
            String lang = this.lang();
            Object value = this._config.welcome().getValue(channel, null);
            if (null != value && StringUtils.hasText(value.toString())) {
                if (value instanceof String) {
                    // Only attributes are used here, not the program context. Types other than
                    // String, JSONObject or JSONArray fall through to "".
                    return ExpressionSolver.localize(StringUtils.toString(value), lang, this._i18n, JDBConverter.toMap(this._attributes.json()));
                } else if (value instanceof JSONObject) {
                    return ExpressionSolver.localize((JSONObject) value, lang, this._i18n, JDBConverter.toMap(this._attributes.json()));
                } else if (value instanceof JSONArray) {
                    return ExpressionSolver.localize((JSONArray) value, lang, this._i18n, JDBConverter.toMap(this._attributes.json()));
                }
            }
        }
        return "";
    }

    /**
     * get user channel ReceiverId
     *
     * @return string or empty
     */
    private String getUid() {
        if (this.hasRequest()) {
            return this.request().recipientId();
        }
        return "";
    }

    /**
     * get user profile from request
     *
     * @return ModelUser instance or empty
     */
    private ModelUser getUser() {
        // This never returns null; a missing profile becomes an empty ModelUser.
        if (this.hasRequest()) {
            ModelUser user = this.request().userProfile();
            return (null != user) ? user : new ModelUser();
        }
        return new ModelUser();
    }

    private String getUserName() {
        if (this.hasRequest()) {
            ModelUser user = this.request().userProfile();
            return (null != user) ? user.firstName() : "";
        }
        return "";
    }

    private String getUserId() {
        if (this.hasRequest()) {
            ModelUser user = this.request().userProfile();
            return (null != user) ? user.key() : "";
        }
        return "";
    }

    /**
     * send output responses, waiting between messages
     *
     * @param request   request message
     * @param responses output messages
     */
    private void sendResponses(final BotInMessage request, final Collection<BotOutMessage> responses) {
        // Disabled messages are skipped and never become the "previous" message. For [A enabled, B
        // disabled, C enabled], A is sent, B is skipped, and the pause before C is sized from A.
        // No pause comes before the first sent message.
        if (!responses.isEmpty()) {
            //
            final BotOutMessage[] messages = responses.toArray(new BotOutMessage[responses.size()]);
            int last_index = -1;
            for (int i = 0; i < messages.length; i++) {
                //
                final BotOutMessage response = messages[i];
                if (response.enabled()) {
                    if (i > 0 && last_index > -1) {
                        wait(request, messages[last_index], response);
                    }
                    //
                    last_index = i;
                    this._channel.send(response);
                }
            }
        }
    }

    /**
     * wait between messages
     *
     * @param request      request message
     * @param last_message previously sent message
     * @param curr_message message about to be sent
     */
    private void wait(final BotInMessage request, final BotOutMessage last_message, final BotOutMessage curr_message) {
        // Pause is 25 ms per character of the previous text, capped at 5000 ms, then raised to at
        // least 2000 ms. So 40 chars gives 1000, which becomes 2000; 120 chars gives 3000; 400
        // chars gives 10000, which is capped at 5000. A non-text message waits 2000. Empty text
        // gives 0, which skips both the loading indicator and the sleep.
        if (null != last_message) {
            try {
                int wait_ms;
                if (last_message.isText()) {
                    wait_ms = Math.min(last_message.text().length() * 25, 5000);
                } else {
                    wait_ms = 2000;
                }
                if (wait_ms > 0) {
                    this._channel.sendLoadingOn(request);
                    // This sleeps on the thread that called request(), inside its synchronized
                    // block. Other requests to this instance wait until every pause is done. Any
                    // throwable, including an interrupt, just ends this pause and the next message
                    // is still sent.
                    Thread.sleep(Math.max(2000, wait_ms));
                }
            } catch (Throwable ignored) {
            }
        }

    }


    /**
     * handle request
     *
     * @param request  request message
     * @param callback callback message
     */
    private void handleRequest(final BotInMessage request, final Delegates.Callback<Collection<BotOutMessage>> callback) {
        // update interaction controller and channel
        this._request_history.add(request);
        // The request must be added to the history first. hasRequest(), getUserId() and so
        // isPaused() all read the current request from the history.
        this._session.request(request);
        this._channel.request(request);
        this._user_profile.request(request);
        this._statements.request(request);
        // detect dialog
        final boolean allow_dialog = request.allowResponse();
        // detect if paused chat
        final boolean is_paused = this.isPaused();
        // start loading
        if (allow_dialog && !request.isTemplate()) {
            // The loading indicator is shown only for requests that allow a response and are not
            // templates.
            this._channel.sendLoadingOn(request);
        }
        // handle request
        handle(is_paused, request, (responses) -> {
            try {
                // Nothing is sent when the request does not allow a response, but the callback
                // below still runs. A paused chat whose list ends up empty gets a single status
                // response.
                if (allow_dialog && null != responses) {
                    if (is_paused) {
                        if (responses.isEmpty()) {
                            // add status response
                            responses.add(BotOutMessage.createStatusResponseOn(request));
                        }
                    }
                    // send reply messages to user
                    sendResponses(request, responses);
                    // reset cached synonyms
                    reset();
                }
            } catch (Throwable t) {
                // ignore error
                return;
            } finally {
                // caller callback
                if (null != callback) {
                    // This runs from finally, so the caller gets the responses even if sending
                    // failed. The return in the catch does not skip it.
                    callback.handle(responses);
                }
            }
        });
    }

    /**
     * handle request message
     *
     * @param is_paused indicate if chat is paused (no js)
     * @param request   user request
     * @param callback  callback
     */
    private void handle(final boolean is_paused,
                        final BotInMessage request,
                        final Delegates.Callback<Collection<BotOutMessage>> callback) {
        // read attributes
        this.initAttributes();
        // output
        List<BotOutMessage> responses = new LinkedList<>();

        //------------------------------------------
        // U T I L
        //------------------------------------------
        BotOutMessage temp_message = BotOutMessage.createResponse(request);
        // This status message is always the first entry. Command paths keep it ahead of their own
        // output; only the paused program path clears it.
        temp_message.text("Message processed. Chat paused: " + is_paused);
        responses.add(temp_message);

        // active client chat notify
        this.registerActiveChat(true);

        //------------------------------------------
        // C O M M A N D S
        //------------------------------------------
        if (request.isText()) {
            // search for system commands
            SysBaseCommand[] sys_commands = CommandManager.parseSysCmd(request.text());
            // Order of precedence is system commands, then admin command, then the program.
            // Commands run even when the chat is paused; only the program path checks is_paused.
            try {
                // detect system command
                if (null != sys_commands && sys_commands.length > 0) {
                    // execute system command(s)
                    CommandManager.runSysCmd(this, sys_commands, request, responses);
                } else {
                    // search for admin command
                    AdmBaseCommand adm_command = CommandManager.parseAdmCmd(this, request.text());
                    if (null != adm_command) {
                        // execute admin command
                        CommandManager.runAdmCmd(this, adm_command, request, responses);
                    } else {
                        // program handler
                        handle(is_paused, request, responses);
                    }
                }
            } catch (Throwable t) {
                // handle command error
                handleError(request, responses, t);
            }
        } else {
            // program handler
            handle(is_paused, request, responses);
        }

        // callback
        if (null != callback) {
            // The callback, including all sends and pauses, runs before the program is closed, so
            // the program stays available while responses go out.
            callback.handle(responses);
        }

        // if all done close program
        // will be recreated the next time
        this.closeProgram();
    }

    /**
     * call javascript handler
     *
     * @param is_paused indicate if chat is paused (no js)
     * @param request   user request
     * @param responses panel messagess
     */
    private void handle(final boolean is_paused,
                        final BotInMessage request,
                        final List<BotOutMessage> responses) {
        // When paused, the program is never invoked and everything gathered so far, including the
        // status message, is dropped.
        if (!is_paused) {
            program(request, responses);
        } else {
            // clear messages
            responses.clear();
        }
    }

    /**
     * responses error
     *
     * @param request request
     * @param responses responses
     * @param t error
     */
    private void handleError(final BotInMessage request, final List<BotOutMessage> responses, final Throwable t) {
        // A throwable without a message is formatted as MESSAGE='null'.
        String text = FormatUtils.format("Error Executing Commands: TYPE='%s', MESSAGE='%s'",
                t.getClass().getSimpleName(),
                t.getMessage());
        BotOutMessage message = BotOutMessage.createResponse(request);
        message.text(text);
        responses.add(message);
    }

    /**
     * call javascript program
     *
     * @param request user request
     * @param responses panel messagess
     */
    private void program(final BotInMessage request, final List<BotOutMessage> responses) {
        program().handle(request, responses);
    }

    /**
     * register active chat in service settings
     *
     * @param active true register, false remove
     */
    private void registerActiveChat(final boolean active) {
        // This runs only when the request carries a user key. The update is asynchronous and its
        // failures are swallowed, so the request path never blocks or fails on it.
        try {
            final String user_id = getUserId();
            if (StringUtils.hasText(user_id)) {
                Async.invoke(args -> {
                    try {
                        if (active) {
                            _srvc_settings.addActiveChat(user_id);
                        } else {
                            _srvc_settings.removeActiveChat(user_id);
                        }
                    } catch (Throwable ignored) {
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }


    // -------------------------------------------------
    // E V E N T    B U S
    // -------------------------------------------------

    private void onEvent(final Event event) {
        // Only reserved events whose uuid equals this instance's uuid are handled; all others are
        // ignored.
        if (event instanceof AbstractBotReservedEvent) {
            if (((AbstractBotReservedEvent) event).uuid().equals(uuid())) {
                if (event instanceof BotEventShutdown) {
                    // remove bot instance
                    BotInstanceManager.instance().remove(this);
                    // call close
                    Async.delay(args -> {
                        this.close();
                    }, 300);
                } else if (event instanceof BotEventSessionClose) {
                    synchronized (this) {
                        // check if last request is interactive to allow response
                        if (this.requestHistory().allowResponse(this.requestHistory().getLastInteractive())) {
                            // callback
                            BotEventSessionClose e = (BotEventSessionClose) event;
                            // The program was closed after the last request, so program() builds a new
                            // one here just to run the expiry handler. It is then closed again.
                            this.program().callSessionExpired(e.getSessionId(),
                                    e.getSessionContent());
                            // close program
                            this.closeProgram();
                            // unregister active chat
                            registerActiveChat(false);
                        }
                    }
                }
            }
        }
    }


}
