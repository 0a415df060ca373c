/*
 * Wraps an existing JSON object and exposes its "url" key through IUrl; the setter returns PUrl
 * itself, so chained calls keep the concrete type.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class PUrl extends JsonItem implements IUrl {

    private final static String FLD_URL = "url";

    public PUrl(JSONObject item) {
        super(item);
    }

    @Override
    public String url() {
        return super.getString(FLD_URL);
    }

    @Override
    public PUrl url(String value) {
        super.put(FLD_URL, value);
        return this;
    }

}
