/*
 * Carries the message shown to the user when an answer fails validation or the listener rejects
 * it.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms;

public class FormValidationException extends Exception {
    public FormValidationException(final String message) {
        super(message);
    }
}
