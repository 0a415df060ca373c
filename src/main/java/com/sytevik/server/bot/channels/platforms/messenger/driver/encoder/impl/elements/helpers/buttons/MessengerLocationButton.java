/*
 * A button of type location; both constructors overwrite whatever type a wrapped JSON object held,
 * and it adds no fields beyond MessengerButton's type and title.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons;

import org.json.JSONObject;

/*
Button to ask for the user's location.
*/
public class MessengerLocationButton extends MessengerButton {

    private static final String BUTTON_LOCATION = "location";


    public MessengerLocationButton() {
        super();
        type(BUTTON_LOCATION);
    }

    public MessengerLocationButton(JSONObject item) {
        super(item);
        type(BUTTON_LOCATION);
    }

}
