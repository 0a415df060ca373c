/*
 * Runs a multi-step chat form described by a JSON model. The constructor reads the title, start,
 * finish, skip and restart texts and the fields array. Each message passed to next either leaves
 * the form through the skip payload, restarts it, or advances one step. The index of the field
 * awaiting an answer and the collected answers live in the bot session through BotFormSession, so
 * progress is kept between messages rather than in this object. Each step validates and stores the
 * previous answer, lets the listener reject or replace it, and renders a reply from a
 * BotFormResponse template filled with the model texts, the current field and a report of the
 * answers so far.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms;

import com.sytevik.server.bot.engine.utils.TemplateUtils;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.tools.session.SessionPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.DateWrapper;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.RegExpUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;
import org.taldaza.ext.script.utils.Converter;

public class BotForm extends AbstractLogEmitter {

    /**
     * Key of the form id in the model; the id also names the session slot and is the root that
     * restart URIs must match.
     */
    public static final String FLD_ID = "id";
    /* uid del comando di annullamento nel campo di conferma */
    private static final String UID_CONFIRM_CANCEL = "_CANCEL_";
    /* restart del form da qualunque punto */
    private static final String RESTART = "RESTART";
    private static final String FLD_TITLE = "title";
    private static final String FLD_START = "start";
    private static final String FLD_FINISH = "finish";
    private static final String FLD_ERROR = "error";
    private static final String FLD_SKIP = "skip";
    private static final String FLD_SKIP_PAYLOAD = "skip_payload";
    private static final String FLD_RESTART = "restart";
    private static final String FLD_RESTART_PAYLOAD = "restart_payload";
    private static final String FLD_FIELDS = "fields";
    private static final String FLD_FORM_DATA = "form_data";
    private static final String VALIDATION_STRING = "string";
    private static final String VALIDATION_NUMBER = "number";
    private static final String VALIDATION_INTEGER = "integer";
    private static final String VALIDATION_DOUBLE = "double";
    /**
     * Used as a prefix: a validation such as "date:dd/MM/yyyy" carries its date pattern after the
     * colon.
     */
    private static final String VALIDATION_DATE = "date:";
    private static final String VALIDATION_EMAIL = "email";

    // INSTANCE VARS
    private final Bot _bot;
    private final IBotFormListener _listener;
    private final BotFormResponse _response;
    private final BotFormSession _session_form;
    private final String _form_id;
    /**
     * Set only when init finds a fields array; while false, next answers null to every message.
     */
    private boolean _ready;
    private String _title;
    private String _start;
    private String _finish;
    private String _skip;
    private String _skip_payload;
    private String _restart;
    private String _restart_payload;
    /**
     * Stays null when the model has no fields; only _ready guards its use.
     */
    private BotFormFields _fields;

    // CONSTRUCTOR
    public BotForm(final Bot bot, final JSONObject model, final IBotFormListener listener) {
        super();
        _bot = bot;
        _listener = listener;
        _form_id = model.optString(BotForm.FLD_ID);
        _session_form = new BotFormSession(bot, _form_id);
        _ready = false;
        _response = new BotFormResponse();
        // Built from the form id, so form id "survey" gives "survey?RESTART=true"; templates
        // receive it as restart_payload.
        _restart_payload = _form_id + "?" + RESTART + "=true";
        // init never throws: failures are logged and the form stays not ready.
        init(model);
    }

    /**
     * The session index is -1 before the first message and after reset, so only a form that has
     * sent its opening message and not been reset counts as active.
     */
    public boolean isActive() {
        return this.index() > -1;
    }

    /**
     * Returns the skip payload or form id as a plain string, a JSONArray reply, or null when the
     * form is not ready or its field is missing; skip is checked first, then restart, and only
     * then does the form advance.
     */
    public Object next(final BotUri uri) {
        if (_ready) {

            // per prima cosa vedo se vogliono uscire
            if (this.isSkip(uri.text())) {
                this.reset();
                return _skip_payload;
            }

            // vedo se vogliono resettare il form
            if (this.isRestart(uri)) {
                this.reset();
                return _form_id;
            }
            // Only the URI root is passed on as the answer text.
            return this.gotoNext(uri.root());
        }
        return null;
    }

    public JsonItem formData() {
        return _session_form.getFormData();
    }

    // -------------------------------------------------------------------------
    // PRIVATE
    // -------------------------------------------------------------------------

    private SessionPlugin session(final Bot bot) {
        // Yields null whenever the program context object named "session" is not a SessionPlugin.
        Object minstance = bot.programContextObject("session");
        if (minstance instanceof SessionPlugin) {
            return (SessionPlugin) minstance;
        }
        return null;
    }

    private void init(final JSONObject raw_model) {
        try {

            final JsonItem model = new JsonItem(raw_model);

            _title = model.getString(BotForm.FLD_TITLE);
            _start = model.getString(BotForm.FLD_START);
            _finish = model.getString(BotForm.FLD_FINISH);
            _skip = model.getString(BotForm.FLD_SKIP);
            _skip_payload = model.getString(BotForm.FLD_SKIP_PAYLOAD);
            _restart = model.getString(BotForm.FLD_RESTART);

            // A fields array is required; without it a warning with the whole model is logged and
            // the form stays not ready.
            if (model.has(BotForm.FLD_FIELDS)) {
                _fields = new BotFormFields(model.getJSONArray(BotForm.FLD_FIELDS));
                _ready = true;
            } else {
                super.warning("init", "Malformed Form, missing '" + BotForm.FLD_FIELDS + "': " + model.json());
            }

        } catch (Throwable t) {
            super.error("init", t);
        }
    }

    /**
     * After reset the index is back to -1, so the next message starts the form from its opening
     * message.
     */
    private void reset() {
        _session_form.reset();
    }

    private int index() {
        return _session_form.getInteger(-1);
    }

    private void index(int value) {
        _session_form.set(value);
    }

    /**
     * An empty skip payload in the model disables skipping, since both texts must have content
     * before the case-insensitive comparison.
     */
    private boolean isSkip(final String payload) {
        return StringUtils.hasText(payload) &&
                StringUtils.hasText(_skip_payload) &&
                payload.equalsIgnoreCase(_skip_payload);
    }

    private boolean isRestart(final BotUri uri) {
        // Plain text equal to the form id does not restart; only a structured URI with that root
        // and RESTART=true does.
        if (uri.root().equals(_form_id) && !uri.isSimpleText()) {
            return uri.getBoolean(RESTART);
        }
        return false;
    }

    /**
     * Dobbiamo passare al template tutti i dati che utilizzer√†
     *
     * @param field
     * @return
     */
    private Map<String, String> getData(final BotFormField field) {
        // Model texts go in first and the field's own map is merged over them, so a normal field's
        // "error" text replaces the blank error; gotoNext overwrites it again with the exception
        // message when validation fails.
        final Map<String, String> tpl_data = new HashMap<>();
        try {
            tpl_data.put(BotForm.FLD_TITLE, _title);
            tpl_data.put(BotForm.FLD_START, _start);
            tpl_data.put(BotForm.FLD_SKIP, _skip);
            tpl_data.put(BotForm.FLD_FINISH, _finish);
            tpl_data.put(BotForm.FLD_SKIP_PAYLOAD, _skip_payload);
            tpl_data.put(BotForm.FLD_RESTART, _restart);
            tpl_data.put(BotForm.FLD_RESTART_PAYLOAD, _restart_payload);
            tpl_data.put(BotForm.FLD_ERROR, "");
            tpl_data.putAll(field.toMap());
            final JsonItem form_data = this.formData();
            // report con i dati raccolti
            final Set<String> keys = _fields.keys();
            // Builds one "caption: value" line per captioned field in model order, e.g. a field
            // with caption "Name" answered "Ann" gives "Name: Ann"; fields without a caption, such
            // as a typical confirm field, are left out, and form_data is omitted when no line is
            // produced.
            if (keys.size() > 0) {
                final StringBuilder sb = new StringBuilder();
                for (final String key : keys) {
                    final String caption = _fields.getFieldAttribute(key, BotFormField.FLD_FIELD_CAPTION);
                    if (StringUtils.hasText(caption)) {
                        final String value = form_data.getString(key);
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        sb.append(caption).append(": ").append(value);
                    }
                }
                if (sb.length() > 0) {
                    tpl_data.put(BotForm.FLD_FORM_DATA, TemplateUtils.escape(sb));
                }
            }
        } catch (Throwable e) {
            // do nothing
        }
        return tpl_data;
    }

    /**
     * The stored index is the field awaiting an answer. With fields [name, email, _confirm_]: the
     * first call stores 0 and sends the opening message without reading text; the second saves
     * name and moves to 1; the third saves email, moves to 2 and sends the confirm template; the
     * fourth completes or cancels. Without a confirm field, the answer to the field at length - 1
     * takes the is_last branch and completes.
     */
    private Object gotoNext(final String text) {

        int last_index = this.index();
        final boolean is_first = last_index == -1;
        if (last_index < 0) {
            last_index = 0;
        }
        int next_index = last_index + 1;
        final boolean is_last = next_index == _fields.length();

        final BotFormField last_field = _fields.getField(last_index);
        if (null != last_field) {
            try {

                if (is_first) {
                    // salviamo l'indice
                    this.index(last_index);
                    // invio il primo messaggio
                    final Map<String, String> tpl_data = getData(last_field);
                    // The button-less templates are used only when neither skip nor restart text
                    // is set, and the titled one of them only when both start and title have text;
                    // otherwise the template with buttons is used.
                    if (!StringUtils.hasText(tpl_data.get(BotForm.FLD_SKIP)) &&
                            !StringUtils.hasText(tpl_data.get(BotForm.FLD_RESTART))) {
                        if (StringUtils.hasText(tpl_data.get(BotForm.FLD_START)) &&
                                StringUtils.hasText(tpl_data.get(BotForm.FLD_TITLE))) {
                            return _response.firstNoButtons(tpl_data);
                        } else {
                            return _response.firstNoButtonsNoTitles(tpl_data);
                        }
                    } else {
                        return _response.first(tpl_data);
                    }
                } else if (last_field.isComfirmField()) {
                    // per confermare i dati
                    if (BotForm.UID_CONFIRM_CANCEL.equalsIgnoreCase(text)) {
                        this.reset();
                        return _skip_payload;
                    } else {
                        return this.doFormComplete(last_field);
                    }
                } else if (is_last) {
                    // as for the other fields, a script reply takes the place of the next message
                    JSONArray script_response = validateAndSave(last_field, text);
                    final Object complete_response = this.doFormComplete(last_field);
                    return null != script_response ? script_response : complete_response;
                } else {
                    // parliamo del penultimo campo, chiediamo la conferma in funzione del comfirm field
                    JSONArray script_response = validateAndSave(last_field, text);
                    // The index moves on even when the listener supplied its own reply, so the
                    // following message answers the next field.
                    this.index(next_index);
                    if (null != script_response) {
                        return script_response;
                    } else {
                        final BotFormField next_field = _fields.getField(next_index);
                        final Map<String, String> tpl_data = getData(next_field);
                        if (next_field.isComfirmField()) {
                            return _response.confirm(tpl_data);
                        } else {
                            return _response.next(tpl_data);
                        }
                    }
                }
            } catch (FormValidationException error) {
                final Map<String, String> tpl_data = getData(last_field);
                tpl_data.put(BotForm.FLD_ERROR, error.getMessage());
                return _response.error(tpl_data);
            }

        } else {
            // Happens when the index is past the field count, e.g. with an empty fields array
            // where field 0 does not exist.
            super.warning("gotoNext", "Field not found at index: " + last_index);
        }
        return null;
    }

    /**
     * A non-null listener result replaces the closing template, whose data is read before the
     * listener resets the form.
     */
    private Object doFormComplete(final BotFormField field) {
        // Without a listener, onFormComplete returns null and does not reset the session, so the
        // index stays where it was.
        final Map<String, String> tpl_data = getData(field);
        // notifica il completamento, se ritorna un valore ha la precedenza
        JSONArray script_response = this.onFormComplete();
        if (null != script_response) {
            return script_response;
        } else {
            return _response.last(tpl_data);
        }
    }

    /**
     * Raises FormValidationException when the text fails the field's validation or the listener
     * rejects it; a listener reply is returned instead of saving, e.g. " 42 " on an integer field
     * is trimmed and stored as "42".
     */
    private JSONArray validateAndSave(final BotFormField field, final String raw_text) throws FormValidationException {
        // applica il trim sul testo
        final String text = raw_text.trim();
        final String uid = field.uid();
        // controllo e recupero il formato previsto
        final String valid_text = validate(field, text);
        // controllo se c'e` uno handler
        final JSONArray response = this.onFormData(uid, valid_text);
        // salviamo dato
        if (null == response) {
            _session_form.getFormData().put(uid, valid_text);
        }
        return response;
    }

    /**
     * "string" and any unrecognised validation return the trimmed text unchanged.
     */
    private String validate(final BotFormField field, final String text) throws FormValidationException {
        final String validation = field.validation();
        final String error_message = field.error();
        // email
        if (BotForm.VALIDATION_EMAIL.equals(validation)) {
            if (RegExpUtils.isValidEmail(text)) {
                return text;
            } else {
                throw new FormValidationException(error_message);
            }
        }
        // intero
        else if (BotForm.VALIDATION_INTEGER.equals(validation)) {
            if (RegExpUtils.isValidIntNumber(text)) {
                return text;
            } else {
                throw new FormValidationException(error_message);
            }
        }
        // double
        else if (BotForm.VALIDATION_DOUBLE.equals(validation)) {
            final String converted = asDouble(text);
            if (StringUtils.hasText(converted)) {
                return converted;
            } else {
                throw new FormValidationException(error_message);
            }
        }
        // number
        else if (BotForm.VALIDATION_NUMBER.equals(validation)) {
            // Integer text is kept as typed; other text is parsed as a double and rewritten in
            // Java's double form, e.g. "3.50" becomes "3.5".
            if (RegExpUtils.isValidIntNumber(text)) {
                return text;
            } else {
                final String converted = asDouble(text);
                if (StringUtils.hasText(converted)) {
                    return converted;
                } else {
                    throw new FormValidationException(error_message);
                }
            }
        }
        // date
        else if (validation.startsWith(BotForm.VALIDATION_DATE)) {
            final String[] tokens = StringUtils.split(validation, ":");
            // When the split does not give exactly two tokens the pattern falls back to "yyyy MM
            // dd".
            final String pattern = tokens.length == 2 ? tokens[1] : "yyyy MM dd";
            final String converted = asDate(text, pattern);
            if (StringUtils.hasText(converted)) {
                return converted;
            } else {
                throw new FormValidationException(error_message);
            }
        }
        // default -- ritorniamo il testo passato
        return text;
    }

    private String asDouble(final String text) {
        try {
            // The default value marks a parse failure and maps to an empty string, which validate
            // treats as invalid.
            final double converted = ConversionUtils.toDouble(text, -1.999);
            if (converted != -1.999) {
                return converted + "";
            }
            return "";
        } catch (Throwable e) {
            return "";
        }
    }

    private String asDate(final String text, final String pattern) {
        try {
            // Parsing and formatting with the same pattern returns the date in a uniform form; a
            // parse failure gives an empty string.
            final DateWrapper dw = new DateWrapper(text, pattern);
            return dw.toString(pattern);
        } catch (Throwable e) {
            return "";
        }
    }

    // ******************************** handlers

    private JSONArray onFormData(final String field, final String value) throws FormValidationException {
        // A non-empty string from the listener rejects the answer with that message and an empty
        // string accepts it; a script object becomes the JSONArray reply; any other result is
        // ignored.
        if (null != _listener) {
            Object script_response = _listener.onFormData(_bot.request(), _form_id, field, value);
            if (script_response instanceof String) {
                if (StringUtils.hasText((String) script_response)) {
                    throw new FormValidationException((String) script_response);
                }
            } else if (null != script_response &&
                    script_response instanceof ScriptObjectMirror) {
                return JavascriptConverter.forceJSONArray((ScriptObjectMirror) script_response);
            }
        }
        return null;
    }

    private JSONArray onFormComplete() {
        if (null != _listener) {
            final JsonItem form_data = this.formData();
            if (null != form_data) {
                // resettiamo i dati del form
                this.reset();
                // inviamo l'evento
                final Object script_response = _listener.onFormComplete(_bot.request(), _form_id, form_data);
                if (null != script_response) {
                    // Script objects and JSONArrays are passed through as arrays; any other
                    // non-null result goes through Converter.toJsonArray.
                    if (script_response instanceof ScriptObjectMirror) {
                        return JavascriptConverter.forceJSONArray((ScriptObjectMirror) script_response);
                    } else if (script_response instanceof JSONArray) {
                        return (JSONArray) script_response;
                    } else {
                        return Converter.toJsonArray(script_response);
                    }
                }
            }
        }
        return null;
    }

}
