/*
 * A dictionary that reports its name as html_i18n and also exposes the template key for the
 * email-confirmed page.
 */
package com.sytevik.server.app.templates.html;

import org.taldaza.commons.i18n.impl.BaseDictionary;

public class I18nHtml extends BaseDictionary {

    private static final String NAME = "html_i18n";

    @Override
    public String getName() {
        return NAME;
    }

    // PUBLIC STATIC KEYS
    //--------------------------------------------------------------------------

    public static final String TPL_EMAIL_CONFIRMED = "html/email_confirmed";
}
