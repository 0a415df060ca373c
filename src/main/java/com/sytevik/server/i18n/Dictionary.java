/*
 * Gives one shared Dictionary, created on the first instance() call and reused afterwards, exposed
 * as its DictionaryController parent type.
 */
package com.sytevik.server.i18n;

import org.taldaza.commons.i18n.DictionaryController;

/**
 * gestisce le scritte della UI in varie lingue
 */
public class Dictionary extends DictionaryController {

    private Dictionary() {
    }

    private static DictionaryController __instance;

    public static DictionaryController instance() {
        if (null == __instance) {
            __instance = new Dictionary();
        }
        return __instance;
    }
}
