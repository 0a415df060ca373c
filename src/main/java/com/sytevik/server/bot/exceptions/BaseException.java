/*
 * Exception that keeps its state in a JsonItem: toString renders that JSON, and getMessage reads
 * its "message" key rather than the Throwable's own detail.
 */
package com.sytevik.server.bot.exceptions;

import org.taldaza.commons.util.JsonItem;

public class BaseException extends Exception {

    private static final String FLD_MESSAGE = "message";

    protected final JsonItem _data;

    public BaseException() {
        _data = new JsonItem();
        _data.put(FLD_MESSAGE, "");
    }

    public BaseException(String message) {
        super(message);
        _data = new JsonItem();
        _data.put(FLD_MESSAGE, message);
    }

    @Override
    public String toString() {
        return _data.toString();
    }

    @Override
    public String getMessage() {
        return _data.getString(FLD_MESSAGE);
    }

    /**
     * Changes only the JSON message, not the detail given to super, and returns this so calls can
     * be chained.
     */
    public BaseException setMessage(String value) {
        _data.put(FLD_MESSAGE, value);
        return this;
    }

}
