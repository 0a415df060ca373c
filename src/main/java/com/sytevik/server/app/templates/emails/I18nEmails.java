/*
 * A dictionary that reports its name as emails_i18n and takes all other behaviour from
 * BaseDictionary.
 */
package com.sytevik.server.app.templates.emails;

import org.taldaza.commons.i18n.impl.BaseDictionary;

public class I18nEmails extends BaseDictionary {
    
    private static final String NAME = "emails_i18n";
    
    @Override
    public String getName() {
        return NAME;
    }
}
