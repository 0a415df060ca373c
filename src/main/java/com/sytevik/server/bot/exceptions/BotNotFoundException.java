/*
 * Exception carrying only a message in its JSON data, with no extra fields.
 */
package com.sytevik.server.bot.exceptions;

public class BotNotFoundException extends BaseException {

    public BotNotFoundException(String message) {
        super(message);
    }
}
