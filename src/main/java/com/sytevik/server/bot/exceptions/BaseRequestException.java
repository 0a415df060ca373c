/*
 * Request exception that can also hold a raw request string under "raw_request", beside the
 * message in the shared JSON data.
 */
package com.sytevik.server.bot.exceptions;

import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BaseRequestException extends BaseException {

    private static final String FLD_RAW_REQUEST = "raw_request";

    public BaseRequestException() {
        super();
    }

    public BaseRequestException(String message) {
        super(message);
    }

    public BaseRequestException(String message, String raw_request) {
        super(message);
        setRawRequest(raw_request);
    }

    public String getRawRequest() {
        return _data.getString(FLD_RAW_REQUEST);
    }

    public BaseRequestException setRawRequest(String value) {
        _data.put(FLD_RAW_REQUEST, value);
        return this;
    }

    /**
     * Builds a JsonItem only when StringUtils judges the stored raw request to be a JSON object;
     * for plain text or no raw request it returns null, so callers must check.
     */
    public JsonItem request(){
        final String raw = getRawRequest();
        if(StringUtils.isJSONObject(raw)){
            return new JsonItem(raw);
        }
        return null;
    }
}
