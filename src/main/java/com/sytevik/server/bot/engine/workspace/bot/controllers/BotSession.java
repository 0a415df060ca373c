/*
 * Wraps a shared Session for the bot's current request, chosen each time request(...) is called. A
 * real session keyed by the bot's session id is used when the model timeout is positive and an id
 * exists; otherwise the workspace supplies a fake session. Until then the session is null, so
 * accessors return defaults such as 0, "", false or null, and writes are ignored. When an id
 * exists this object registers as monitor, and on expiry it emits a session-close event with the
 * session's JSON and then a shutdown event. Forms are JSON objects kept under a "forms" entry in
 * the session.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.events.BotEventSessionClose;
import com.sytevik.server.bot.engine.workspace.bot.events.BotEventShutdown;

import org.json.JSONObject;
import org.taldaza.commons.event.bus.MessageBus;
import org.taldaza.commons.session.ISessionMonitor;
import org.taldaza.commons.session.Session;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotSession extends AbstractBotController implements ISessionMonitor {

    public static final String NAME = "session";
    private static final String FLD_NUMBER = "number";
    private static final String FLD_STRING = "string";
    private static final String FLD_FORMS = "forms";
    private static final String FLD_CURRENT_FORM = "__current_form";

    private BotInMessage _request;
    private String _session_id;
    private int _session_timeout;
    private Session _session;
    /**
     * True only when the bot has no session id. A zero or negative timeout also selects the fake
     * session but leaves this false, so wakeUp and monitor registration still apply.
     */
    private boolean _is_fake;

    // --------------------------------------------------------------------------------
    // region CONSTRUCTOR
    // --------------------------------------------------------------------------------

    public BotSession(Bot bot) {
        super(bot);
    }
    // endregion


    @Override
    public String toString() {
        // Gives "{}" before any request and after expiry.
        return null != _session ? _session.toJson() : "{}";
    }

    @Override
    protected void finalize() throws Throwable {
        // Se ejecuta cuando una referencia a este
        // sessionController ya no es alcanzable
        // y está listo para ser borrado por el gc
        super.finalize();
    }

    // --------------------------------------------------------------------------------
    // region PUBLIC
    // --------------------------------------------------------------------------------

    public void request(BotInMessage request) {
        _request = request;
        // Re-runs init, which picks the session again. Passing null keeps the previous session and
        // settings.
        init();
    }

    public void reset() {
        if (null != _session) {
            _session.clear();
        }
    }

    public void wakeUp() {
        if (null != _session && !_is_fake) {
            _session.wakeUp();
        }
    }

    public boolean isFake() {
        return _is_fake;
    }

    public boolean hasRequest() {
        return null != _request;
    }

    public BotInMessage request() {
        return _request;
    }

    public String id() {
        return _session_id;
    }

    public int size() {
        if (null != _session) {
            return _session.size();
        }
        return 0;
    }

    public int timeout() {
        return _session_timeout;
    }

    public BotSession put(String key, Object value) {
        if (null != _session) {
            _session.put(key, value);
        }
        return this;
    }

    public Object get(String key) {
        if (null != _session) {
            return _session.get(key);
        }
        // Returns Boolean false rather than null when there is no session, which callers cannot
        // tell apart from a stored false.
        return false;
    }

    public boolean has(String key) {
        return ((null != _session) && _session.has(key));
    }

    // --------------------------------------------------------------------------------
    // region Propiedades de sesión
    // --------------------------------------------------------------------------------

    public int getNumber() {
        if (null != _session) {
            // The value is converted on read as well as on write, so a non-numeric entry still
            // yields an int.
            return ConversionUtils.toInteger(_session.get(FLD_NUMBER));
        }
        return 0;
    }

    public void setNumber(Object value) {
        if (null != _session) {
            _session.put(FLD_NUMBER, ConversionUtils.toInteger(value));
        }
    }

    public String getString() {
        if (null != _session) {
            return StringUtils.toString(_session.get(FLD_STRING));
        }
        return "";
    }

    public void setString(Object value) {
        if (null != _session) {
            _session.put(FLD_STRING, StringUtils.toString(value));
        }
    }
    // endregion

    // --------------------------------------------------------------------------------
    // region Formularios de sesión
    // --------------------------------------------------------------------------------

    /**
     * Devuelve el formulario solicitado
     */
    public JsonItem form(String key) {
        JsonItem forms = getForms();
        // Asking for a form creates it if it is absent. With no session, getForms hands back a new
        // empty item, so the created form is not kept.
        if (!forms.has(key)) {
            forms.put(key, new JSONObject());
        }
        return new JsonItem(forms.getJSONObject(key));
    }

    /**
     * cierra el formulario solicitado
     */
    public void closeForm(String key) {
        JsonItem forms = getForms();
        forms.remove(key);
    }

    /**
     * formulario actual de la sesión
     */
    public JSONObject currentForm() {
        if (null != _session && _session.has(FLD_CURRENT_FORM)) {
            // The cast expects a JSONObject, which is the only type the setter stores.
            return (JSONObject) _session.get(FLD_CURRENT_FORM);
        }
        return null;
    }

    public BotSession currentForm(JSONObject value) {
        if (null != _session) {
            _session.put(FLD_CURRENT_FORM, value);
        }
        return this;
    }

    // endregion

    /**
     * Implements ISessionMonitor
     */
    @Override
    public void notifySessionExpired(String session_id) {
        // Captures the content before clearing the fields, because the close event carries it.
        String json_content = _session.toJson();
        _session = null;
        _request = null;
        // close session
        BotEventSessionClose e1 = new BotEventSessionClose(super.bot());
        e1.setSessionId(session_id);
        e1.setSessionContent(json_content);
        MessageBus.getInstance().emit(e1);
        // shutdown
        BotEventShutdown e2 = new BotEventShutdown(super.bot());
        MessageBus.getInstance().emit(e2);
    }

    // endregion


    // --------------------------------------------------------------------------------
    // region PRIVATE
    // --------------------------------------------------------------------------------

    /**
     * Inicia la sesión si existe una request.
     */
    private void init() {
        if (null != _request) {
            _session_timeout = super.model().sessionTimeout();
            _session_id = super.bot().sessionId();
            _is_fake = !StringUtils.hasText(_session_id);
            // Example: timeout 300 with id "abc" takes that id's session from the workspace store,
            // while timeout 0 or an empty id takes the fake session.
            _session = (_session_timeout > 0 && !_is_fake)
                    ?
                    BotWorkspaceController.instance().sessions().get(_session_id)
                    :
                    BotWorkspaceController.instance().sessions().getFake();
            // The fake session also receives the timeout.
            _session.idleTimeout(_session_timeout);
            // Registered only when an id exists, so expiry of the id-less fake session does not
            // reach this bot.
            if (!_is_fake) _session.addMonitor(this);
        }
    }

    private JsonItem getForms() {
        if (null != _session) {
            // Creates the forms object inside the session the first time it is needed.
            if (!_session.has(FLD_FORMS)) {
                _session.put(FLD_FORMS, new JSONObject());
            }
            return new JsonItem((JSONObject) _session.get(FLD_FORMS));
        }
        return new JsonItem();
    }

    // endregion

}
