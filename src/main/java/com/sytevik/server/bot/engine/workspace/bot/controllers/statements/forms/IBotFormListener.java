/*
 * Callbacks from BotForm: onFormData sees each validated answer before it is saved, and a
 * non-empty string result rejects it. onFormComplete receives the collected data after the form
 * has been reset.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;

import org.taldaza.commons.util.JsonItem;

public interface IBotFormListener {

    Object onFormData(final BotInMessage request,
                      final String form_id,
                      final String field,
                      final Object value);

    Object onFormComplete(final BotInMessage request,
                          final String form_id,
                          final JsonItem form_data);

}
