/*
 * Stores and reads per-language texts inside the fields of a BaseModel. i18nSet turns a field into
 * a language-to-text map and writes one entry. i18nGetString tries the exact language, then its
 * base language, then the "default" entry. Both go through langKey, so a blank or null language
 * always means "default", and a field that still holds plain text is read as is and kept under
 * "default" once it is set in a language.
 */
package com.sytevik.server.persistence;

import java.util.Map;

import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.model.MapDocument;

/**
 * A model whose localizable fields hold one text per language: {"name": {"it": "...", "en": "..."}}. A blank
 * language is the default entry, read when a language has no text of its own.
 */
public class BaseModelLocalizable
        extends BaseModel {

    private static final String LANG_DEFAULT = "default";

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public BaseModelLocalizable() {
        super();
    }

    public BaseModelLocalizable(final Object item) {
        super(item);
    }

    // ------------------------------------------------------------------------
    //                      p r o t e c t e d
    // ------------------------------------------------------------------------

    /**
     * The text of the field in the language ("it_IT" falls back to "it"), else the default one; a field holding
     * plain text gives that text.
     */
    protected String i18nGetString(final String lang, final String field) {
        if (!super.has(field)) {
            return null;
        }
        // A field that is not a map holds plain text and is returned whatever the language.
        if (!(super.get(field) instanceof Map)) {
            return super.getString(field);
        }
        final MapDocument texts = super.getMap(field);
        final String key = langKey(lang);
        if (texts.has(key)) {
            return texts.getString(key);
        }
        // Only the part before the first underscore or hyphen is tried next, so "it_IT" and
        // "it-IT" both try "it". A key with neither, such as "en", tries itself again and then
        // "default".
        final String language = key.split("[_\\-]")[0];
        return texts.has(language) ? texts.getString(language) : texts.getString(LANG_DEFAULT);
    }

    /**
     * Sets the text of the field in the language (blank = the default entry); a field holding plain text keeps it
     * as the default entry.
     */
    protected void i18nSet(final String lang, final String field, final String value) {
        final Object current = super.get(field);
        // Plain text is wrapped as {"default": text} before the write, so setting "en" on a field
        // holding "Ciao" gives {"default": "Ciao", "en": value} and the old text still answers
        // other languages.
        if (null != current && !(current instanceof Map)) {
            super.put(field, new MapDocument().put(LANG_DEFAULT, super.getString(field)));
        }
        super.getMap(field).put(langKey(lang), value);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static String langKey(final String lang) {
        // Trimmed, so " it " and "it" address the same entry.
        return StringUtils.hasText(lang) ? lang.trim() : LANG_DEFAULT;
    }

}
