/*
 * A dictionary that reports its name as system_i18n and takes all other behaviour from
 * BaseDictionary.
 */
package com.sytevik.server.app.templates.system;

import org.taldaza.commons.i18n.impl.BaseDictionary;

public class I18nSystem extends BaseDictionary {

    private static final String NAME = "system_i18n";

    @Override
    public String getName() {
        return NAME;
    }
}
