/*
 * A postback-style button retyped as phone_number: the parent constructor first writes postback,
 * then this one overwrites it. As a result, the inherited limitPayload no longer re-applies the
 * payload, because isPostBack() is now false.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons;

import org.json.JSONObject;

public class MessengerCallButton extends MessengerPostbackButton {

    private static final String BUTTON_PHONE = "phone_number";

    // ---------------------------------------------------------------------------------------------

    public MessengerCallButton() {
        super();
        type(BUTTON_PHONE);
    }

    public MessengerCallButton(JSONObject item) {
        super(item);
        type(BUTTON_PHONE);
    }

}
