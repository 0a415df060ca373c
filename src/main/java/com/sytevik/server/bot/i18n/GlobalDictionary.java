package com.sytevik.server.bot.i18n;

import com.sytevik.server.bot.i18n.commands.I18nCommands;
import com.sytevik.server.bot.i18n.errors.I18nErrors;

import org.taldaza.commons.i18n.DictionaryController;

/**
 * Single dictionary controller that holds the commands and errors dictionaries.
 */
public class GlobalDictionary extends DictionaryController {

//------------------------------------------------------------
//  M E M B E R S
//------------------------------------------------------------

    private static GlobalDictionary __instance;

//------------------------------------------------------------
//  C O N S T R U C T O R
//------------------------------------------------------------

    private GlobalDictionary() {
        // registra los diccionarios
        super.register(I18nCommands.class);
        // Both dictionaries are registered once, when the single instance is built.
        super.register(I18nErrors.class);
    }

//------------------------------------------------------------
//  I N S T A N C E
//------------------------------------------------------------

    public static GlobalDictionary instance() {
        // The first call builds and registers; later calls return the same instance.
        if (null == __instance) {
            __instance = new GlobalDictionary();
        }
        return __instance;
    }

}
