/*
 * Wraps a read callback object, exposing its watermark and sequence number.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * <pre>
 * read:{
 * 	   "watermark":1458668856253,
 * 	   "seq":38
 * }
 * </pre>
 */
public class InRead extends JsonItem {

    private static final String FLD_WATERMARK = "watermark";
    private static final String FLD_SEQ = "seq";

    public InRead(JSONObject item) {
        super(item);
    }

    ///////////////////////////////////////////////////////////////
    // properties
    ///////////////////////////////////////////////////////////////

    public long watermark() {
        // Read as a long because values like 1458668856253 in the sample exceed the int maximum of
        // 2147483647.
        return super.getLong(FLD_WATERMARK);
    }

    public int seq() {
        // Read as an int, like the sample's 38.
        return super.getInt(FLD_SEQ);
    }
}
