/*
 * Request exception whose second constructor formats the message with FormatUtils, so callers can
 * pass a template plus arguments.
 */
package com.sytevik.server.bot.exceptions;

import org.taldaza.commons.util.FormatUtils;

public class MessageUndeliverableException extends BaseRequestException {

    public MessageUndeliverableException(String message) {
        super(message);
    }

    public MessageUndeliverableException(String message, Object... args) {
        super(FormatUtils.format(message, args));
    }

}
