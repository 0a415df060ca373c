/*
 * Wraps the recipient object of an outgoing send and gets or sets its id and phone_number fields,
 * each setter returning this for chaining.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class OutRecipient extends JsonItem {

    private static final String FLD_ID = "id";
    private static final String FLD_PHONE_NUMBER = "phone_number";

    public OutRecipient(JSONObject item) {
        super(item);
    }

    public String id() {
        return super.getString(FLD_ID);
    }

    /**
     * MessengerOutTransport.build addresses a send by calling this on the wrapper returned by
     * recipient().
     */
    public OutRecipient id(String value) {
        super.put(FLD_ID, value);
        return this;
    }

    public String phoneNumber() {
        return super.getString(FLD_PHONE_NUMBER);
    }

    public OutRecipient phoneNumber(String value) {
        super.put(FLD_PHONE_NUMBER, value);
        return this;
    }

}
