/*
 * Request exception built from a message alone, without a raw request.
 */
package com.sytevik.server.bot.exceptions;

public class MessageStateException extends BaseRequestException {

    public MessageStateException(String message) {
        super(message);
    }
}
