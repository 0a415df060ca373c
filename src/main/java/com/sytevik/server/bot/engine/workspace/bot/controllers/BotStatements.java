/*
 * Turns text references into bot responses. Each text is parsed as a BotUri, and any action it
 * carries (filter, subscription, local store or switch) is applied first. The text is then
 * answered by a program member, the current or named form, a message or data block, the
 * subscriptions block or an ontology match. Object and array results are then validated: string
 * "elements", "buttons" and array entries are evaluated again, so evaluation and validation call
 * each other recursively. A per-request depth counter, reset by request(), stops this recursion at
 * 20. program() must be called before isStatement, which reads the program without a null check.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotLogger;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;
import com.sytevik.server.bot.engine.workspace.bot.IBotProgram;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.IBotData;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datapipelines.BotDatapipeline;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms.BotForm;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotStatements extends AbstractBotController {

    private final BotLogger _logger;
    /**
     * Counts nested evaluations within one request. request() resets it, each string evaluation
     * restores it on return, and it is checked against 20 to stop blocks that keep referring to
     * each other.
     */
    private int _loop_count;
    /**
     * Set by program(). Used by isStatement and evalCustomScript, and only the latter tolerates
     * null.
     */
    private IBotProgram _program;
    /**
     * Set by request(). Passed to custom scripts and to the switcher when a switch is active.
     */
    private BotInMessage _request;

    public BotStatements(Bot bot) {
        super(bot);
        _logger = bot.programLogger();
        _loop_count = 0;
    }

    public void program(IBotProgram program) {
        _program = program;
    }

    public void request(BotInMessage request) {
        _request = request;
        _loop_count = 0;
    }

    /**
     * Checks in a fixed order (program member, message blocks, data blocks, forms) and returns
     * true on the first hit. Subscription blocks and ontology matches, which
     * evalStructuredResponse can also answer, are not checked here, so text resolved only through
     * them returns false.
     */
    public boolean isStatement(String text) {
        if (_program.hasMember(text)) {
            // it's a custom script
            return true;
        }
        if (super.bot().blocks().has(text)) {
            // it's a script
            return true;
        }
        if (super.bot().blocksData().has(text)) {
            // it's a script
            return true;
        }
        if (super.bot().forms().has(text)) {
            // it's a form
            return true;
        }
        return false;
    }

    /**
     * Valuta un uri ricorsivamente e valida il messaggio di risposta
     *
     * @param raw_text testo del messaggio da valutare
     * @return messaggio valutato
     */
    public Object eval(String raw_text) {
        // Validation is always on here, so string references nested in the result are expanded as
        // well.
        return evalUri(raw_text, true);
    }

    public JSONArray evalArray(String raw_text) {
        Object value = eval(raw_text);
        // A single JSONObject comes back as a one-item array. Any other result, such as the
        // Boolean true produced during a switch, gives null.
        return toArray(value);
    }

    /**
     * Only String values are evaluated as references; other non-null values are returned as
     * stored. For example, a model {"next":"menu"} with field "next" returns eval("menu"). An
     * empty field name, a null or missing model entry, or a null value gives null.
     */
    public Object lookup(String field, JsonItem model) {
        if (StringUtils.hasText(field)) {
            if (null != model && model.has(field)) {
                Object value = model.get(field);
                if (null != value) {
                    if (value instanceof String) {
                        return eval((String) value);
                    } else {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    public JSONArray lookupArray(String field, JsonItem model) {
        Object value = lookup(field, model);
        return toArray(value);
    }

    /**
     * Valuta l'azione di un uri
     */
    public BotUriAction.ActionType evalAction(BotUri uri) {
        if (null != uri) {
            return evalAction(uri.action());
        }
        return BotUriAction.ActionType.None;
    }

    /**
     * Valuta l'azione di un bot action
     * Gli action supportano i filtri su Datasource
     */
    public BotUriAction.ActionType evalAction(BotUriAction action) {
        // Only the first matching action kind is handled. Any exception is logged and the method
        // reports None.
        try {
            if (null != action) {
                if (action.isActionFilter()) {
                    // The target is looked up in datasources, then pipelines, then data blocks,
                    // and the first registry holding the name wins. Filter is returned even when
                    // there is no target or the target is unknown.
                    if (action.hasTarget()) {
                        String target = action.target();
                        if (super.bot().datasources().has(target)) {
                            BotDatasource ds = super.bot().datasources().get(target);
                            ds.parseAction(action);
                        } else if (super.bot().pipelines().has(target)) {
                            BotDatapipeline pl = super.bot().pipelines().get(target);
                            pl.parseAction(action);
                        } else if (super.bot().blocksData().has(target)) {
                            IBotData ds = super.bot().blocksData().dataprovider(target);
                            ds.parseAction(action);
                        }
                    }
                    return BotUriAction.ActionType.Filter;
                } else if (action.isActionSubscription()) {
                    boolean subscribe = action.isModeOn();
                    Map<String, Object> tags = action.params();
                    // Turning the subscription on always enables it, and adds the param values as
                    // tags if there are any. Turning it off with tags removes only those tags;
                    // turning it off without tags disables the whole subscription.
                    if (subscribe) {
                        super.bot().userProfile().subscription().setEnabled(true);
                        if (!tags.isEmpty()) {
                            super.bot().userProfile().subscription().addTags(tags.values());
                        }
                    } else {
                        if (!tags.isEmpty()) {
                            super.bot().userProfile().subscription().removeTags(tags.values());
                        } else {
                            super.bot().userProfile().subscription().setEnabled(false);
                        }
                    }
                    return BotUriAction.ActionType.Subscription;
                } else if (action.isActionLocalstore()) {
                    // local store
                    super.bot().userProfile().localstore().parseAction(action);
                    return BotUriAction.ActionType.Localstore;
                } else if (action.isActionSwitch()) {
                    // switcher
                    String switch_id = action.getString("switch_id");
                    String message = action.getString("message");
                    // On with a switch_id confirms that switch, and on without one starts a new
                    // switch with the message. Off closes the given id. A mode that is neither on
                    // nor off changes nothing, but Switch is still returned.
                    if (action.isModeOn()) {
                        if (StringUtils.hasText(switch_id)) {
                            // has switch id: so user has permitted
                            super.bot().switcher().confirm(switch_id);
                        } else {
                            // new switch to activate
                            super.bot().switcher().init(message);
                        }
                    } else if (action.isModeOff()) {
                        super.bot().switcher().close(switch_id);
                    }
                    return BotUriAction.ActionType.Switch;
                }
            }
        } catch (Throwable t) {
            _logger.error("evalAction", t);
        }
        return BotUriAction.ActionType.None;
    }

    // ---------------------------------------------------------------------------------------------------------------
    //		P R I V A T E
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Valuta attraverso id provider (form o message) recuperando la struttura della risposta
     * Aggiorna sessione correnti con lo stato del form (se esiste)
     * Associa alla risposta i dati richiesti
     *
     * @param raw_text messaggio con riferimenti al provider di risposta
     * @return un object JSONObject | JSONArray
     */
    private Object evalUri(String raw_text, boolean validate) {
        if (StringUtils.hasText(raw_text)) {

            // The depth is saved here and restored after evaluation. This way nested calls only
            // raise the count while they run, and sibling references each start from the same
            // depth.
            final int loop_count = _loop_count;
            final BotUri uri = new BotUri(raw_text);
            // Read before evalAction, because the action on this uri may itself open or close the
            // switch.
            boolean switch_was_enabled = super.bot().switcher().isActive();
            evalAction(uri);

            Object response = null;
            // The request goes to switchMessage only when a switch was active before the action
            // and is still active afterwards. If switchMessage accepts the message, the response
            // is Boolean true, which validate returns unchanged.
            if (switch_was_enabled) {

                // the bot was in a switch state
                if (super.bot().switcher().isActive()) {

                    // the bot is still in a switch state - evaluate the message
                    if (super.bot().switcher().switchMessage(_request)) {

                        // valuta il messaggio
                        response = true;
                    } else {

                        // risponde
                        response = evalUri(uri, validate);
                    }
                } else {

                    // risponde
                    response = evalUri(uri, validate);
                }
            } else {

                // risponde
                response = evalUri(uri, validate);
            }

            // valuta il messaggio
            final Object result = (validate ? validate(response) : response);
            // Restored after validation too, so the counting done by validation is undone before
            // returning to the caller.
            _loop_count = loop_count;
            return result;
        }
        return null;
    }

    private Object evalUri(BotUri uri, boolean validate) {
        // A custom script that returns null is treated the same as having no script, and the
        // structured lookup runs instead.
        Object response = uri.isCustomScript() ? evalCustomScript(uri, _request) : null;
        if (null == response) {
            {
                response = evalStructuredResponse(uri);
            }
        }
        return response;
    }

    /**
     * A JSONObject is wrapped as the only item of a new array. Any other non-array value,
     * including strings, gives null.
     */
    private JSONArray toArray(Object value) {
        if (null != value) {
            if (value instanceof JSONArray) {
                return (JSONArray) value;
            } else if (value instanceof JSONObject) {
                final JSONArray array = new JSONArray();
                array.put(value);
                return array;
            }
        }
        return null;
    }

    /**
     * Valuta attraverso id provider (form o message) recuperando la struttura della risposta
     * Aggiorna sessione correnti con lo stato del form (se esiste)
     * Associa alla risposta i dati richiesti
     *
     * @return un object JSONObject | JSONArray
     */
    private Object evalStructuredResponse(BotUri uri) {
        if (null != uri) {
            try {
                // Every structured evaluation in the request adds one, including form chains
                // reached through evalForm. Only the string evalUri puts the value back. Once 20
                // nested evaluations are open, the next one logs a probable loop and returns null.
                _loop_count++;
                if (_loop_count > 20) {
                    _logger.error("evalStructuredResponse", FormatUtils.format("Probable loop in bot evaluating text: '%s'", uri.root()));
                    return null;
                }
                // recupera il provider selezionato (il primo pu√≤ essere quello da scartare)
                try {
                    // An active form takes every uri whatever its root. Only when no form is
                    // active is a form named by the root looked up. Form errors are logged and
                    // evaluation falls through to the block lookups.
                    BotForm form = super.bot().forms().current();
                    if (null != form) {
                        return evalForm(form, uri);
                    } else {
                        if (super.bot().forms().has(uri.root())) {
                            form = super.bot().forms().get(uri.root());
                            if (null != form) {
                                return evalForm(form, uri);
                            }
                        }
                    }
                } catch (Throwable t) {
                    _logger.error("evalStructuredResponse#form", t);
                }

                if (super.bot().blocks().has(uri.root())) {

                    // it's a message
                    return super.bot().blocks().get(uri);

                } else if (super.bot().blocksData().has(uri.root())) {

                    // it's a datasource
                    return super.bot().blocksData().get(uri);

                } else if (super.bot().subscriptions().isBlock(uri)) {

                    // it's a subscription block
                    return super.bot().subscriptions().get(uri);

                } else {

                    // get response from ontology
                    Object ontology_response = super.bot().ontology().match(uri.root());
                    // A String from the ontology is a block id. The original params are copied
                    // onto it, and it is evaluated through eval with full validation at the
                    // current depth. For example, text matching to "greeting" with params
                    // {lang=it} evaluates "greeting" with lang=it. A JSONArray is returned as is;
                    // anything else gives null.
                    if (ontology_response instanceof String) {

                        // set param and call new response
                        final String block_id = (String) ontology_response;
                        final BotUri new_uri = new BotUri(block_id);
                        new_uri.params().putAll(uri.params());
                        return eval(new_uri.toString());

                    } else if (ontology_response instanceof JSONArray) {
                        return ontology_response;
                    }
                }
                // eval is in error
                return null;
            } catch (Throwable t) {
                _logger.error("evalStructuredResponse", t);
            }
        }
        return null;
    }

    private Object evalForm(BotForm form, BotUri tag) {
        try {
            // A null or non-string reply is returned directly. A string reply is a key, resolved
            // again by evalStructuredResponse without action handling or validation. If the form
            // is still current, that key goes back to the same form, and only the depth counter
            // bounds the chain.
            Object response = form.next(tag);
            if (null == response) {
                // nothing to respond: return
                return null;
            } else if (!(response instanceof String)) {
                // response is not a string: return
                return response;
            }
            String key = (String) response;
            return evalStructuredResponse(new BotUri(key));
        } catch (Throwable t) {
            _logger.error("evalForm", t);
            return null;
        }
    }

    /**
     * Valuta gli script custom presenti nel cms dell'agente
     *
     * @param uri uri con il nome dello script da chiamare
     * @return un object JSONObject | JSONArray
     */
    private Object evalCustomScript(BotUri uri, BotInMessage request) {
        // Needs both a program and a uri marked as a custom script. The script receives the
        // request and the uri params.
        if (null != _program && uri.isCustomScript()) {
            String scriptName = uri.root();
            if (_program.hasMember(scriptName)) {
                Map<String, Object> map_params = uri.params();
                return _program.callMember(scriptName, request, map_params);
            }
        }
        return null;
    }

    /**
     * JSONObject and JSONArray inputs come back as a new validated JSONArray. Other values, and
     * any input whose validation throws, are returned unchanged.
     */
    private Object validate(Object response) {
        // The counter is kept, so nested validations add to the depth reached by the caller.
        try {
            if (response instanceof JSONArray) {
                return validate((JSONArray) response);
            } else if (response instanceof JSONObject) {
                return validate(toArray(response));
            }
        } catch (Throwable e) {
            return response;
        }
        return response;
    }

    private JSONArray validate(JSONArray source) {
        final JSONArray response_array = new JSONArray();
        // Items are copied into a new array, so the source array is not modified.
        CollectionUtils.forEach(source, (item, key, index) -> add(response_array, item));
        return response_array;
    }

    private void add(JSONArray array, JSONArray items) {
        CollectionUtils.forEach(items, (item, key, index) -> add(array, item));
    }

    /**
     * JSONObjects are added after validateMessage, and strings are evaluated with validation and
     * their results added. Anything else adds nothing.
     */
    private void add(JSONArray array, Object item) {
        if (item instanceof JSONObject) {
            array.put(validateMessage((JSONObject) item));
        } else if (item instanceof String) {
            final Object new_item = evalUri((String) item, true);
            if (new_item instanceof JSONObject) {
                // The object result goes through this method again, so it is validated as a
                // message before it is stored.
                add(array, new_item);
            } else if (new_item instanceof JSONArray) {
                // The increment and decrement bracket only this nested array, so the depth is
                // unchanged afterwards. For example, at 19 the counter becomes 20, which is not
                // below 20, so the array is skipped and the counter returns to 19.
                _loop_count++;
                if (_loop_count < 20) {
                    add(array, (JSONArray) new_item);
                }
                _loop_count--;
            }
        }
    }

    private JSONObject validateMessage(JSONObject item) {

        try {
            // Read before BotOutMessage detects its type, which replaces a string elements field
            // with an empty array.
            final Object elements_obj = item.opt("elements");
            final BotOutMessage message = new BotOutMessage(item);

            // A message without an elements field is returned as the original object.
            if (null == elements_obj) {
                // no elements to validate
                return item;
            }

            // A string elements field is replaced by its evaluated array. When evaluation gives no
            // array, the message keeps the elements BotOutMessage set for it.
            if (elements_obj instanceof String) {
                // elements field is a string: eval
                final JSONArray elements = evalArray((String) elements_obj);
                if (null != elements) {
                    message.elements(elements);
                }
            }

            // The elements list is resolved first, so the buttons loop below runs over the
            // resolved elements.
            if (message.hasElements()) {
                message.elements(
                        validateObjectsInArray(message.elementsArray())
                );

                // Each element's buttons get the same treatment as the elements field: a string is
                // replaced by its evaluated array, then string entries in the array are resolved.
                for (final BotOutElement element : message.elements()) {
                    final Object buttons_obj = element.buttonsObject();
                    if (buttons_obj instanceof String) {
                        // buttons field is a string: eval
                        final JSONArray buttons = evalArray((String) buttons_obj);
                        if (null != buttons) {
                            element.buttons(buttons);
                        }
                    }
                    element.buttons(
                            validateObjectsInArray(element.buttonsArray())
                    );
                }
            }
            // The rebuilt message JSON is returned. Any exception returns the input item
            // unchanged.
            return message.json();
        } catch (Throwable e) {
            return item;
        }
    }

    /**
     * Strings are resolved without validation, so references nested inside the resolved objects
     * stay as they are. For example, ["card_a", {...}] where card_a resolves to [{"title":"A"}]
     * becomes [{"title":"A"}, {...}]. Arrays with more than one item are logged and dropped. Null
     * or other results are dropped, as are entries that are neither strings nor objects. If
     * anything throws, the original array is returned.
     */
    private JSONArray validateObjectsInArray(JSONArray elements) {
        try {
            JSONArray response = new JSONArray();
            for (int i = 0; i < elements.length(); i++) {
                final Object raw_element = elements.get(i);
                if (raw_element instanceof String) {
                    final Object element = evalUri((String) raw_element, false);
                    if (element instanceof JSONObject) {
                        response.put(element);
                    } else if (element instanceof JSONArray) {
                        if (((JSONArray) element).length() == 1) {
                            response.put(((JSONArray) element).get(0));
                        } else {
                            super.error("validateObjectsInArray", "Found array with multiple items inside: " + element.toString());
                        }
                    }
                } else if (raw_element instanceof JSONObject) {
                    response.put(raw_element);
                }
            }
            return response;
        } catch (Throwable t) {
            super.error("validateObjectsInArray", t);
        }
        return elements;
    }
}
