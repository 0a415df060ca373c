package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.items;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * Wraps an incoming quick reply. Only its payload field is exposed, read fresh from the JSON on
 * each call.
 */
public class InQuickReply extends JsonItem {

    private static final String FLD_PAYLOAD = "payload";

    // --------------------------------------------------------------------------------------------
    //  c o n s t r u c t o r
    // --------------------------------------------------------------------------------------------

    public InQuickReply(JSONObject item) {
        super(item);
    }

    // --------------------------------------------------------------------------------------------
    //  a c c e s s o r s
    // --------------------------------------------------------------------------------------------

    public String payload() {
        return super.getString(FLD_PAYLOAD);
    }
}
