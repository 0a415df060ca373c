/*
 * Read-only view over the error object of an inbound request, exposing its message, type, numeric
 * code and trace id through the inherited JSON item accessors.
 */
package com.sytevik.server.bot.channels.platforms.messenger.controller.inbound;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * Error
 */
public class MessengerError extends JsonItem {

    private final static String FLD_MESSAGE = "message";
    private final static String FLD_TYPE = "type";
    private final static String FLD_CODE = "code";
    public final static String FLD_FB_TRACEID = "fbtrace_id";

    public MessengerError(JSONObject item) {
        super(item);
    }

    public String message() {
        return super.getString(FLD_MESSAGE);
    }

    public String type() {
        return super.getString(FLD_TYPE);
    }

    /**
     * Read as an int, so the code field must hold a value the accessor can convert to a number.
     */
    public int code() {
        return super.getInt(FLD_CODE);
    }

    public String fbTraceId() {
        return super.getString(FLD_FB_TRACEID);
    }

}
