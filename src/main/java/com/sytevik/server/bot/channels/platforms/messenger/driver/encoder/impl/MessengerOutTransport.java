/*
 * Builds the JSON body of one outgoing send: a recipient object, an optional message object, and
 * optional notification_type and sender_action strings. recipient() and message() create their
 * sub-object on first use and return a typed wrapper over it, so callers fill fields through
 * OutRecipient and OutMessage. Setters return this for chaining. The static builders start a
 * transport that is already addressed by recipient id.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.OutMessage;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.OutRecipient;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

@SuppressWarnings({"unused"})
public class MessengerOutTransport extends JsonItem {

    // recipient.id
    // Recipient's ID.

    // recipient.phone_number
    // Recipient's phone number.

    // message
    // An object specifying the contents of the message to send.

    // notification_type
    // Optional, push notification type.
    // If not set, notification type defaults to REGULAR.

    // sender_action
    // Optional, typing_on, typing_off or mark_seen.

    private static final String FLD_RECIPIENT = "recipient";
    private static final String FLD_MESSAGE = "message";
    private static final String FLD_SENDER_ACTION = "sender_action";
    private static final String FLD_NOTIFICATION_TYPE = "notification_type";


    // Returned by notificationType() when the field is absent; reading never writes it into the
    // JSON, so a transport whose type was never set carries no notification_type.
    private static final String NOTIFICATION_TYPE_REGULAR = "REGULAR";

    public MessengerOutTransport() {
        super(new JSONObject());
    }


    // Inserts an empty recipient object the first time, then wraps the object read back from the
    // field; build and buildTypingOff set the id through this wrapper.
    public OutRecipient recipient() {
        if (!super.has(FLD_RECIPIENT)) {
            super.put(FLD_RECIPIENT, new JSONObject());
        }
        return new OutRecipient(super.getJSONObject(FLD_RECIPIENT));
    }

    // Replaces the whole recipient object with value's JSON, dropping any id or phone_number set
    // earlier through recipient(); value must not be null.
    public MessengerOutTransport recipient(OutRecipient value) {
        super.put(FLD_RECIPIENT, value.json());
        return this;
    }

    // Uses the same lazy pattern as recipient(): an empty message object is stored on first call,
    // so calling this alone adds an empty message to the body.
    public OutMessage message() {
        if (!super.has(FLD_MESSAGE)) {
            super.put(FLD_MESSAGE, new JSONObject());
        }
        return new OutMessage(super.getJSONObject(FLD_MESSAGE));
    }

    public MessengerOutTransport message(OutMessage value) {
        super.put(FLD_MESSAGE, value.json());
        return this;
    }

    public String notificationType() {
        return super.getString(FLD_NOTIFICATION_TYPE, NOTIFICATION_TYPE_REGULAR);
    }

    public MessengerOutTransport notificationType(String value) {
        super.put(FLD_NOTIFICATION_TYPE, value);
        return this;
    }


    public String senderAction() {
        return super.getString(FLD_SENDER_ACTION);
    }

    public MessengerOutTransport senderAction(String value) {
        super.put(FLD_SENDER_ACTION, value);
        return this;
    }


    // Each of these three helpers writes a fixed sender_action value and leaves any message field
    // in place.
    public MessengerOutTransport actionTypingOn() {
        senderAction("typing_on");
        return this;
    }

    public MessengerOutTransport actionTypingOff() {
        senderAction("typing_off");
        return this;
    }

    public MessengerOutTransport actionMarkSeen() {
        senderAction("mark_seen");
        return this;
    }

    // HELPERS -------------------------------------------------------------------------------------------------------

    public static MessengerOutTransport build(String recipient_id) {
        MessengerOutTransport response = new MessengerOutTransport();
        response.recipient().id(recipient_id);
        return response;
    }

    // Gives a body holding only recipient.id and sender_action set to typing_off; no message
    // object is created.
    public static MessengerOutTransport buildTypingOff(String recipient_id) {
        MessengerOutTransport response = new MessengerOutTransport();
        response.recipient().id(recipient_id);
        return response.actionTypingOff();
    }


}
