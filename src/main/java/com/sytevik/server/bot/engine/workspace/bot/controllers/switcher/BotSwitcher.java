package com.sytevik.server.bot.engine.workspace.bot.controllers.switcher;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.controllers.AbstractBotController;
import com.sytevik.server.bot.tasks.impl.broadcast.TaskBroadcastController;
import com.sytevik.server.persistence.storebot.model.ModelSwitchActive;
import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storebot.service.ServiceSwitchActive;
import com.sytevik.server.persistence.storebot.service.ServiceUser;

import java.util.Collection;

import org.json.JSONArray;
import org.taldaza.commons.util.StringUtils;

/**
 * Proporciona la capacidad de switchear la conversación hacia un operador humano
 */
public class BotSwitcher extends AbstractBotController {

    /**
     * PARAM_SWITCH_ID is also the session key that holds the active switch and the parameter that
     * confirm(BotUri) reads.
     */
    public static final String PARAM_SWITCH_ID = "switch_id";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_USER_NAME = "user_name";
    public static final String PARAM_CHANNEL_NAME = "channel_name";
    public static final String PARAM_LANG = "lang";


    private final TaskBroadcastController _broadcast;
    private final BotSwitcherTemplates _templates;


    public BotSwitcher(final Bot bot) {
        super(bot);
        // The broadcast controller may be null; isActive() checks it, and sendMessage() checks the
        // current one before anything is sent.
        _broadcast = BotWorkspaceController.instance().broadcast();
        _templates = new BotSwitcherTemplates(super.bot().blocksTemplate());
    }

    // ////////////////////////////////////////
    // PUBLIC
    // ////////////////////////////////////////

    public boolean isActive() {
        // Queries the switch store on every call, keyed by the current sender.
        return (null != _broadcast) && (null != getSwitch());
    }

    /**
     * Solicita el switcheo de session a un operador humano.
     * ESto significa que el bot envía el mensaje al operador para que el operador responda al solicitante.
     * El operador debe decidir de forma manual si acepta o no el switch.
     *
     * @param text_message optional text message if not, use current request
     * @return number of operators notified, or -1 if a switch is already active
     */
    public int init(final String text_message) {

        // create() returns null when the sender already has a switch, which makes this return -1
        // without notifying anyone.
        final ModelSwitchActive item = this.create();
        if (null != item) {
            // guarda en el estado de la conversacion los datos del switch
            super.session().put(PARAM_SWITCH_ID, item.key());
            // envia el mensaje al operador para consultar si quiere aceptar la conversacion
            return this.sendRequestToOperators(item.key(),
                    (StringUtils.hasText(text_message)) ? text_message : this.getRequestText());
        }

        return -1;
    }

    /**
     * Confirma el switcheo de session.
     * Esta operación la puede solicitar el operador humano manualmente via un plan (p.e.)
     */
    public void confirm(final BotUri uri) {
        final String switch_id = uri.getString(PARAM_SWITCH_ID);
        this.confirm(switch_id);
    }

    public void confirm(final String switch_id) {
        if (StringUtils.hasText(switch_id)) {
            // obtiene el registro del switch buscado
            final ModelSwitchActive item = this.get(switch_id);
            // Only the first confirm counts: once a responder id is set, later confirms for the
            // same switch are ignored. Whoever sends the confirm becomes the responder.
            if ((null != item) && (false == StringUtils.hasText(item.responderId()))) {
                // confirma la conexion
                item.responderId(super.getSenderId());
                item.responderChannel(super.bot().channelName());
                // The responder must be stored before sending the accept, because getCounterpart()
                // treats the current sender as the responder to find the caller.
                this.upsert(item);
                // envia un mensaje al caller notificando que se ha aceptado el switch
                this.sendAcceptToCaller(item);
            }
        }
    }

    /**
     * Cierra el switcheo de session.
     * Esta operación la puede solicitar el operador humano manualmente via un plan (p.e.).
     * Esta operacion també puede ser solicitada por el sistema cuando detecta que uno de los 2 participantes
     * ha finalizado la conversacion.
     */
    public void close(final String switch_id) {
        // The switch to close is looked up by the current sender, who may be either caller or
        // responder.
        final ModelSwitchActive item = this.getSwitch();
        if (null != item) {
            this.remove(item);
            // quita el switch id de la session
            super.session().put(PARAM_SWITCH_ID, "");
        }
    }

    /**
     * Returns false when no switch is active, when the message cannot be forwarded, or when there
     * is no counterpart yet.
     */
    public boolean switchMessage(final BotInMessage message) {
        final JSONArray switch_message = this.toSwitchedMessage(message);
        return this.switchMessage(switch_message);
    }

    // ////////////////////////////////////////
    // PRIVATE
    // ////////////////////////////////////////

    private ModelSwitchActive getSwitch() {
        final String speaker_id = super.getSenderId();
        return ServiceSwitchActive.instance(super.botId()).getBySpeakerId(speaker_id);
    }

    private ModelSwitchActive get(final String switch_id) {
        return ServiceSwitchActive.instance(super.botId()).getById(switch_id);
    }

    private ModelSwitchActive upsert(final ModelSwitchActive item) {
        return ServiceSwitchActive.instance(super.botId()).upsert(item);
    }

    private ModelUser getUser(final String user_id) {
        return ServiceUser.instance(super.botId()).getById(user_id);
    }

    private String getUserFullName() {
        try {
            // A profile failure is logged and becomes "", so the operator templates are still
            // built.
            return super.bot().userProfile().profile().fullName();
        } catch (final Throwable t) {
            super.bot().programLogger().error("BotSwitcher.getUserFullName", t);
            return "";
        }
    }

    /**
     * crea un registro para indicar que dicho usuario esta esperando a que alguien conteste.
     */
    private ModelSwitchActive create() {


        // The new record starts with blank responder fields. confirm() accepts only while
        // responderId is blank, and getCounterpart() returns null for the caller until then.
        final String user_id = super.getSenderId();
        // comprueba si el user ya tiene un switch activo
        ModelSwitchActive item = this.getSwitch();
        if (null == item) {
            item = new ModelSwitchActive();
            item.callerId(user_id);
            item.callerChannel(super.bot().channelName());
            item.responderId("");
            item.responderChannel("");
            item = ServiceSwitchActive.instance(super.botId()).upsert(item);
            return item;
        }
        return null;
    }

    /**
     * elimina el registro del switch
     */
    private ModelSwitchActive remove(final ModelSwitchActive item) {
        if (null != item) {
            ServiceSwitchActive.instance(super.botId()).remove(item.key());
            return item;
        }
        return null;
    }

    private String getRequestText() {
        try {
            // With no current request the text is "". Requests that are neither text nor image get
            // a fixed marker instead of their content.
            if (false == super.bot().hasRequest()) {
                return "";
            }
            final BotInMessage request = super.bot().request();
            if (request.isText()) {
                return request.text();
            } else if (request.isImage()) {
                return "IMAGE"; // TODO: IMPROVE THIS
            }
            return "NOT SUPPORTED REQUEST";
        } catch (final Throwable t) {
            super.bot().programLogger().error("BotSwitcher.getRequestText", t);
            return "";
        }
    }

    /**
     * Resolves who should receive a message from the current sender. The caller gets the
     * responder, and the responder gets the caller. Anyone else, or a caller with no responder
     * yet, gets null. Ids are compared ignoring case.
     */
    private Counterpart getCounterpart(final ModelSwitchActive item, boolean add_model) {
        String caller_id, caller_channel, responder_id, responder_channel, channel, target_id;

        caller_id = item.callerId();
        caller_channel = item.callerChannel();
        responder_id = item.responderId();
        responder_channel = item.responderChannel();

        if (super.getSenderId().equalsIgnoreCase(caller_id)) {
            // solo tiene sentido enviarlo al responder (si existe)
            channel = responder_channel;
            target_id = responder_id;
        } else if (super.getSenderId().equalsIgnoreCase(responder_id)) {
            // solo tiene sentido enviarlo al caller
            channel = caller_channel;
            target_id = caller_id;
        } else {
            target_id = "";
            channel = "";
        }
        // comprueba que el chennel_id existe
        if (StringUtils.hasText(target_id) && StringUtils.hasText(channel)) {
            Counterpart response = new Counterpart();
            response.channel = channel;
            response.channel_id = target_id;
            response.lang = super.lang();
            if (add_model) {
                // With add_model the target user's stored language replaces the sender's, when
                // that user is found.
                response.model = ServiceUser.instance(super.botId()).get(ModelUser.buildKey(channel, target_id));
                if (null != response.model) {
                    response.lang = response.model.lang();
                }
            }
            return response;
        }
        return null;
    }

    /**
     * Envia un mensaje a un suscriptor concreto.
     * El canal viene configurado dentro del modelo de switchActive junto con el identificador unico del suscriptor.
     */
    private boolean switchMessage(final JSONArray message) {

        // Forwarded messages use the sender's language, not the counterpart's.
        if (this.isActive() && (null != message) && (message.length() > 0)) {
            final ModelSwitchActive item = this.getSwitch();
            final String bot_platform_id = super.getRecipientId();
            final String lang = super.lang();
            Counterpart counterpart = this.getCounterpart(item, false);
            if (null != counterpart) {
                return this.sendMessage(bot_platform_id, counterpart.channel, lang, counterpart.channel_id, message);
            }
        }
        return false;
    }

    private boolean sendMessage(final String bot_platform_id,
                                final String channel,
                                final String lang,
                                final String target_id,
                                final JSONArray message) {

        // Targets that are blank or start with "undefined" are rejected. A true result means the
        // message was handed off or logged, not that it was delivered.
        if (StringUtils.hasText(channel)
                && StringUtils.hasText(target_id)
                && (false == target_id.startsWith("undefined"))) {
            // For "channel_api" the message is only logged, yet the call still returns true.
            final TaskBroadcastController broadcast = BotWorkspaceController.instance().broadcast();
            if (channel.equalsIgnoreCase("channel_api")) {
                super.logger().info("SWITCHER: " + message.toString());
            } else if (null == broadcast) {
                return false;
            } else {
                broadcast
                        .sendDirect(channel,
                                bot_platform_id,
                                target_id,
                                lang,
                                message);
            }
            return true;
        }
        return false;
    }

    private JSONArray toSwitchedMessage(final BotInMessage message) {
        // Only messages that allow a response and carry no payload are forwarded, and only their
        // text is kept. Any other message yields null, so nothing is sent.
        if (message.allowResponse() && (false == message.hasPayload())) {
            // put text message in bot response to use the normal workflow and validate scripts, etc...
            JSONArray response = new JSONArray();
            BotOutMessage out = new BotOutMessage();
            out.text(message.text());
            response.put(out.json());
            return response;
        }
        return null;
    }

    /**
     * send request to all bot operators for approve the switch.
     */
    private int sendRequestToOperators(final String switch_id, final String text_message) {

        // caller es el que solicita la ayuda
        // responder es el operador que contesta
        // se pasa el id del operador a la respuesta
        Collection<ModelUser> items = ServiceUser.instance(super.botId())
                .getOperators(super.lang());
        // Operators for the sender's language are tried first, and all operators are used only
        // when none match.
        if (items.isEmpty()) {
            items = ServiceUser.instance(super.botId()).getOperators();
        }
        // envia un mensaje a cada operador para ver
        // si es capaz de atender la demanda de algún suscriptor
        for (ModelUser item : items) {
            this.sendRequestToOperator(item, switch_id, text_message);
        }
        // Counts operators attempted, including those whose send was skipped for a blank channel
        // or id.
        return items.size();
    }

    private void sendRequestToOperator(final ModelUser operator, final String switch_id, final String text_message) {
        final String responder_channel = operator.channel();
        final String responder_id = operator.channelId();
        final String bot_platform_id = super.getRecipientId();
        final String lang = super.lang();
        // The template is rebuilt for each operator. The user name is that of the current sender,
        // who is the caller during init().
        JSONArray message = _templates.getCallerRequest(switch_id, text_message,
                this.getUserFullName(), lang, this.bot().channelName());
        if ((null != message) && (message.length() > 0)) {
            this.sendMessage(bot_platform_id, responder_channel, lang, responder_id, message);
        }
    }

    private void sendAcceptToCaller(final ModelSwitchActive item) {
        final String switch_id = item.key();
        // Called by the responder right after confirming, so the counterpart is the caller.
        // add_model makes the notice use the caller's stored language.
        Counterpart counterpart = this.getCounterpart(item, true);
        if (null != counterpart) {
            JSONArray message = _templates.getResponderAccepted(switch_id, this.getUserFullName());
            if ((null != message) && (message.length() > 0)) {
                final String lang = counterpart.lang;
                final String bot_platform_id = super.getRecipientId();
                this.sendMessage(bot_platform_id, counterpart.channel, lang, counterpart.channel_id, message);
            }
        }
    }

    // ////////////////////////////////////////
    // INNER
    // ////////////////////////////////////////

    private static class Counterpart {
        String channel_id;
        String channel;
        String lang;
        ModelUser model;
    }
}
