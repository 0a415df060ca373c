/*
 * A button of type payment; both constructors force that type, even onto a wrapped object that
 * held another, and no payment fields are added.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons;

import org.json.JSONObject;

public class MessengerPayButton extends MessengerButton {

    private static final String BUTTON_PAYMENT = "payment";

    public MessengerPayButton() {
        super();
        type(BUTTON_PAYMENT);
    }

    public MessengerPayButton(JSONObject item) {
        super(item);
        type(BUTTON_PAYMENT);
    }


}
