/*
 * Wraps a platform error as JSON, keeping the original error text under raw_error and deriving
 * channel, type, message, code and data from it. Each call to rawError(String), including the one
 * in each constructor, reruns init. init marks the error generic; when the raw text is a JSON
 * object carrying fbtrace_id, it reclassifies the error as a Messenger error with fields copied
 * from MessengerError.
 */
package com.sytevik.server.bot;

import com.sytevik.server.bot.channels.platforms.messenger.controller.inbound.MessengerError;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotError extends JsonItem {
    // === static ===
    private static final String RAW_ERROR = "raw_error";
    private static final String CHANNEL = "channel";
    private static final String MESSAGE = "message";
    private static final String CODE = "code";
    private static final String DATA = "data";
    private static final String TYPE = "type";

    private static final String TYPE_GENERIC = "internal_platform_error";

    // === init ===

    public BotError() {
        // Delegates to the JSONObject constructor, so the raw error becomes the text of an empty
        // JSON object.
        this(new JSONObject());
    }

    public BotError(JSONObject item) {
        super(item);
        rawError(item.toString());
    }

    public BotError(String error) {
        super(error);
        rawError(error);
    }

    // === public ===

    public String rawError() {
        return super.getString(RAW_ERROR);
    }

    public BotError rawError(String value) {
        super.put(RAW_ERROR, value);
        // Runs after the store so that init parses the new value; any type set earlier is
        // replaced.
        init();
        return this;
    }

    public JsonItem rawErrorAsJson() {
        if (StringUtils.isJSONObject(rawError())) {
            return new JsonItem(new JSONObject(rawError()));
        }
        return null;
    }

    public String channel() {
        return super.getString(CHANNEL);
    }

    public BotError channel(String value) {
        // Empty values are ignored, so the empty channel that init derives for non-Messenger
        // errors leaves an existing channel in place.
        if (StringUtils.hasText(value)) {
            super.put(CHANNEL, value);
        }
        return this;
    }

    public String message() {
        return super.getString(MESSAGE);
    }

    public BotError message(String value) {
        super.put(MESSAGE, value);
        return this;
    }

    public String code() {
        return super.getString(CODE);
    }

    public BotError code(String value) {
        super.put(CODE, value);
        return this;
    }

    public String data() {
        return super.getString(DATA);
    }

    public BotError data(String value) {
        super.put(DATA, value);
        return this;
    }

    public String type() {
        return super.getString(TYPE);
    }

    public BotError type(String value) {
        super.put(TYPE, value);
        return this;
    }

    // === private ===

    private void init() {
        String parsedChannel = parseChannel();
        channel(parsedChannel);
        type(TYPE_GENERIC);
        if (IBotConstants.CHANNEL_MESSENGER.equals(parsedChannel)) {
            // rawErrorAsJson cannot be null here, since parseChannel returns the Messenger channel
            // only for raw text that is a JSON object.
            MessengerError error = new MessengerError(rawErrorAsJson().json());
            message(error.message());
            // Appending to an empty string turns the code into text, whatever its numeric type.
            code(error.code() + "");
            data(error.fbTraceId());
            type(error.type());
        }
    }

    private String parseChannel() {
        // get the channel from raw_error
        if (null != rawErrorAsJson()) {
            JsonItem error = rawErrorAsJson();
            if (null != error.get("fbtrace_id")) { // is Messenger
                return IBotConstants.CHANNEL_MESSENGER;
            }
        }
        return "";
    }
}
