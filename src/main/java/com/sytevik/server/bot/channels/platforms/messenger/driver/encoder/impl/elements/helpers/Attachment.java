/*
 * Wraps the attachment object of an outgoing message, which holds a type string and a payload
 * object. The type predicates compare the stored type against fixed values, and all the payload
 * setters end in the JSONObject overload.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.PUrl;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class Attachment extends JsonItem {

    // type: image, audio, video, file or template
    // payload
    private static final String FLD_TYPE = "type";
    private static final String FLD_PAYLOAD = "payload";


    private static final String ATTACHMENT_TYPE_IMAGE = "image";
    private static final String ATTACHMENT_TYPE_AUDIO = "audio";
    private static final String ATTACHMENT_TYPE_FILE = "file";
    private static final String ATTACHMENT_TYPE_VIDEO = "video";
    private static final String ATTACHMENT_TYPE_TEMPLATE = "template";

    // attachment
    // Attachment object for the message.

    public Attachment(JSONObject item) {
        super(item);
    }

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public Attachment type(String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    /**
     * Builds a new JsonItem wrapper around the stored payload object on every call.
     */
    public JsonItem payload() {
        return new JsonItem(super.getJSONObject(FLD_PAYLOAD));
    }

    /**
     * The JsonItem and PUrl overloads both pass value.json() to the JSONObject overload, so each
     * one replaces the payload field in the same way.
     */
    public Attachment payload(JsonItem value) {
        return payload(value.json());
    }

    public Attachment payload(JSONObject value) {
        super.put(FLD_PAYLOAD, value);
        return this;
    }

    public Attachment payload(PUrl value) {
        return payload(value.json());
    }

    /**
     * True for image, audio, video and file; false for template, for any other string, and when no
     * type is stored.
     */
    public boolean isPayloadUrl() {
        return isAudio() || isFile() || isImage() || isVideo();
    }

    /**
     * Because the constant is the receiver of equals, these checks return false rather than
     * failing when type() returns null.
     */
    public boolean isImage() {
        return ATTACHMENT_TYPE_IMAGE.equals(type());
    }

    public boolean isFile() {
        return ATTACHMENT_TYPE_FILE.equals(type());
    }

    public boolean isVideo() {
        return ATTACHMENT_TYPE_VIDEO.equals(type());
    }

    public boolean isAudio() {
        return ATTACHMENT_TYPE_AUDIO.equals(type());
    }

    public boolean isTemplate() {
        return ATTACHMENT_TYPE_TEMPLATE.equals(type());
    }


}
