/*
 * Dictionary that getName identifies as "errors_i18n", declaring a single key for output that
 * cannot be understood.
 */
package com.sytevik.server.bot.i18n.errors;

import org.taldaza.commons.i18n.impl.BaseDictionary;

public class I18nErrors extends BaseDictionary {

    private static final String NAME = "errors_i18n";

    public static final String ERROR_CANNOT_UNDERSTAND_OUTPUT = "error_cannot_understand_output";

    @Override
    public String getName() {
        return NAME;
    }
}
