package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons;

import org.json.JSONObject;

/*
Share Button
Gives people a way to share the bot's content; it carries no title.
*/
public class MessengerShareButton extends MessengerButton {

    private static final String FLD_TITLE = "title";
    private static final String BUTTON_SHARE = "element_share";


    public MessengerShareButton() {
        super();
        type(BUTTON_SHARE);
        // Removes any title, whether or not it came with the given object, after the type is set.
        remove(FLD_TITLE);
    }

    public MessengerShareButton(JSONObject item) {
        super(item);
        type(BUTTON_SHARE);
        remove(FLD_TITLE);
    }
}
