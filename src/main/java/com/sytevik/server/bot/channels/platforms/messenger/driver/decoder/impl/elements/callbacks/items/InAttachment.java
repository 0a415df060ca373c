/*
 * Wraps one incoming attachment JSON object and reads its fields through the inherited JsonItem
 * getters. The type string drives every isX check. url() picks where to read from by that type: a
 * location keeps its url at the top level, while other types keep it inside the payload object.
 * coordinates(), latitude() and longitude() all read the coordinates object inside the payload,
 * and each call looks it up again rather than caching it.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.items;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class InAttachment extends JsonItem {
    private static final String FLD_TYPE = "type";
    private static final String FLD_PAYLOAD = "payload";
    private static final String FLD_URL = "url";
    private static final String FLD_COORDINATES = "coordinates";
    private static final String FLD_LAT = "lat";
    private static final String FLD_LONG = "long";
    private static final String FLD_TITLE = "title";

    private static final String ATTACHMENT_TYPE_IMAGE = "image";
    private static final String ATTACHMENT_TYPE_AUDIO = "audio";
    private static final String ATTACHMENT_TYPE_VIDEO = "video";
    private static final String ATTACHMENT_TYPE_FILE = "file";
    private static final String ATTACHMENT_TYPE_LOCATION = "location";
    private static final String ATTACHMENT_TYPE_TEMPLATE = "template";

    // --------------------------------------------------------------------------------------------
    //  c o n s t r u c t o r
    // --------------------------------------------------------------------------------------------

    public InAttachment(JSONObject item) {
        super(item);
    }

    // --------------------------------------------------------------------------------------------
    //  a c c e s s o r s
    // --------------------------------------------------------------------------------------------

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public String title() {
        return super.getString(FLD_TITLE);
    }

    public JSONObject payload() {
        return super.getJSONObject(FLD_PAYLOAD);
    }

    // --------------------------------------------------------------------------------------------

    public boolean isImage() {
        // The constant literal is the receiver, so a null type makes these checks return false
        // instead of throwing NullPointerException.
        return "image".equals(this.type());
    }

    public boolean isAudio() {
        return "audio".equals(this.type());
    }

    public boolean isVideo() {
        return "video".equals(this.type());
    }

    public boolean isFile() {
        return "file".equals(this.type());
    }

    public boolean isLocation() {
        return "location".equals(this.type());
    }

    public boolean isTemplate() {
        return "template".equals(this.type());
    }

    // --------------------------------------------------------------------------------------------

    public String url() {
        // Location attachments carry the url at the top level; every other type reads it from the
        // payload. A missing payload or a payload without a url key falls through to an empty
        // string, so this method does not return null on those paths.
        if (isLocation()) {
            return super.getString(FLD_URL);
        } else {
            JSONObject item = this.payload();
            if (null != item) {
                if (item.has(FLD_URL)) {
                    return item.optString(FLD_URL);
                }
            }
        }
        return "";
    }

    // --------------------------------------------------------------------------------------------

    public JsonItem coordinates() {
        // Returns null when there is no payload or the payload has no coordinates key. If the
        // coordinates value exists but is not a JSON object, getJSONObject throws JSONException.
        JSONObject item = payload();
        if (null != item) {
            if (item.has(FLD_COORDINATES)) {
                return new JsonItem(item.getJSONObject(FLD_COORDINATES));
            }
        }
        return null;
    }

    public double latitude() {
        JsonItem coordinates = this.coordinates();
        // With no coordinates this yields 0.0, which is the same number as a real position on the
        // equator. Each call runs coordinates() again.
        return null != coordinates ? coordinates.getDouble(FLD_LAT) : 0;
    }

    public double longitude() {
        JsonItem coordinates = this.coordinates();
        return null != coordinates ? coordinates.getDouble(FLD_LONG) : 0;
    }
}
