/*
 * Request exception that also records a code and a channel in its JSON data; only the constructor
 * sets them, and it passes the message and raw request to the parent.
 */
package com.sytevik.server.bot.exceptions;

public class MessageParseException extends BaseRequestException {

    private static final String FLD_CODE = "code";
    private static final String FLD_CHANNEL = "channel";

    public MessageParseException(String code, String channel, String raw_request, String message) {
        super(message, raw_request);
        _data.put(FLD_CODE, code);
        _data.put(FLD_CHANNEL, channel);
    }

    public String getCode() {
        return _data.getString(FLD_CODE);
    }

    public String getChannel() {
        return _data.getString(FLD_CHANNEL);
    }
}
