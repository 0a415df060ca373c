/*
 * Encodes an array of bot output elements as a JSON object of type "cards". Its items array holds
 * the JSON of each enabled element, in input order. The constructor sets the type and then init
 * walks the elements. WebList reuses the same build and only overwrites the type.
 */
package com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl;

import com.sytevik.server.bot.channels.platforms.socket.driver.IWebSocketConstants;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;

import org.json.JSONArray;
import org.taldaza.commons.util.JsonItem;

public class WebCards extends JsonItem implements IWebSocketConstants {


    private static final String FLD_TYPE = "type";
    private static final String FLD_ITEMS = "items";
    private static final String FLD_CONTENT = "content";
    private static final String FLD_CONTENT_TYPE = "content_type";
    private static final String FLD_BUTTONS = "buttons";


    public WebCards(final BotOutElement[] elements) {
        type("cards");
        this.init(elements);
    }


    public String type() {
        return super.getString(FLD_TYPE);
    }

    public WebCards type(final String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    /**
     * Creates and stores an empty array on first access, so init can append without checking for
     * the key.
     */
    public JSONArray items() {
        if (!super.has(FLD_ITEMS)) {
            this.items(new JSONArray());
        }
        return super.getJSONArray(FLD_ITEMS);
    }

    public WebCards items(final JSONArray value) {
        super.put(FLD_ITEMS, value);
        return this;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	PRIVATE
    ///////////////////////////////////////////////////////////////////////////

    private void init(final BotOutElement[] elements) {
        for (BotOutElement element : elements) {
            // Disabled elements are skipped. If the array is empty or every element is disabled,
            // items() is never called and the output has no items key.
            if (element.enabled()) {
                this.items().put(element.json());
            }
        }
    }

}
