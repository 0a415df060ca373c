/*
 * Wraps an event's recipient object, reading its id as a long and allowing the id to be
 * overwritten through a chainable setter.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements;

import com.sytevik.server.bot.channels.platforms.messenger.IMessengerConstants;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * <pre>
 *   recipient -- extension (bot) - JSONObject
 *   {
 *       "id":"<PAGE_ID>"
 *   }
 * </pre>
 */
public class InRecipient extends JsonItem implements IMessengerConstants {

    public InRecipient(JSONObject item) {
        super(item);
    }

    public long id() {
        // Unlike InSender, the id is read as a long, while the sample shows it quoted.
        return super.getLong("id");
    }

    public InRecipient id(long value) {
        // Writes into the wrapped object and returns this, so calls can be chained.
        super.put("id", value);
        return this;
    }
}
