/*
 * Wraps an event's sender object, reading its id as a string and allowing the id to be overwritten
 * through a chainable setter.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements;

import com.sytevik.server.bot.channels.platforms.messenger.IMessengerConstants;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * <pre>
 * sender -- agent (user) - JSONObject
 * {
 *      "id":"<USER_ID>"
 * }
 * </pre>
 */
public class InSender extends JsonItem implements IMessengerConstants {

    public InSender(JSONObject item) {
        super(item);
    }

    public String id() {
        // Read as a string here, while InRecipient reads its id as a long.
        return super.getString("id");
    }

    public InSender id(String value) {
        // Writes into the wrapped object and returns this for chaining.
        super.put("id", value);
        return this;
    }

}
