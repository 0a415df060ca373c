/*
 * Wraps an opt-in callback object and exposes only its "ref" field.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * <pre>
 * optin:{
 *     "ref":"id-for-recipient"
 * }
 * </pre>
 */
public class InOptin extends JsonItem {

    private static final String FLD_REF = "ref";

    public InOptin(JSONObject item) {
        super(item);
    }

    ///////////////////////////////////////////////////////////////
    // properties
    ///////////////////////////////////////////////////////////////

    public String ref() {
        // Read as a string. All other keys in the opt-in object are ignored.
        return super.getString(FLD_REF);
    }
}
