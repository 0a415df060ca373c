/*
 * Wraps a delivery callback object, exposing its watermark, sequence number and the list of
 * delivered message ids.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks;

import java.util.List;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.JsonWrapper;

/**
 * <pre>
 * delivery: {
 *      "watermark": 154577288010215,
 *      "seq": 41,
 *      "mids": ['<MESSAGE_ID>']
 * }
 * </pre>
 */
public class InDelivery extends JsonItem {

    private static final String FLD_WATERMARK = "watermark";
    private static final String FLD_SEQ = "seq";
    private static final String FLD_MIDS = "mids"; // delivered messages ids

    public InDelivery(JSONObject item) {
        super(item);
    }

    ///////////////////////////////////////////////////////////////
    // properties
    ///////////////////////////////////////////////////////////////

    public long watermark() {
        // Read as a long because values like the sample's 154577288010215 exceed the int maximum
        // of 2147483647.
        return super.getLong(FLD_WATERMARK);
    }

    public int seq() {
        // The sequence number is read as an int, matching small counters like the sample's 41.
        return super.getInt(FLD_SEQ);
    }

    public List<String> mids() {
        // Converts the "mids" JSON array into a list of strings through JsonWrapper, with one
        // entry per delivered message id.
        return JsonWrapper.toListOfString(super.getJSONArray(FLD_MIDS));
    }

}
