/*
 * Wraps a postback callback object, exposing its payload and one check for a fixed get-started
 * payload. The title and nested referral shown in the sample are not read.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * <pre>
 * postback":{
 *     "title":"Welcome!",
 *     "payload":"<POSTBACK_PAYLOAD>",
 *     "referral":{
 *         "ref":"<PRODUCT>",
 *         "source":"SHORTLINK",
 *         "type":"OPEN_THREAD"
 *      }
 *  }
 * </pre>
 */
public class InPostBack extends JsonItem {

    private static final String FLD_PAYLOAD = "payload";

    public InPostBack(JSONObject item) {
        super(item);
    }

    ///////////////////////////////////////////////////////////////
    // properties
    ///////////////////////////////////////////////////////////////

    public String payload() {
        // Returned exactly as stored in the JSON, with no decoding applied here.
        return super.getString(FLD_PAYLOAD);
    }

    public boolean isGetStartedButton() {
        // The comparison is case-insensitive and is called on the literal, so a missing payload
        // gives false rather than an exception.
        return "get_started_button".equalsIgnoreCase(payload());
    }
}
