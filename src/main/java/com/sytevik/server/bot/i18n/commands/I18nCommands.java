/*
 * Dictionary that getName identifies as "commands_i18n"; its public constants are lookup keys, one
 * for an empty command and an on/off pair for each of greeting, menu and start, each string
 * matching its constant name in lower case.
 */
package com.sytevik.server.bot.i18n.commands;

import org.taldaza.commons.i18n.impl.BaseDictionary;

/**
 * Commands dictionary
 */
public class I18nCommands extends BaseDictionary {

    private static final String NAME = "commands_i18n";

    public static final String COMMAND_EMPTY = "command_empty";
    public static final String COMMAND_GREETING_ON = "command_greeting_on";
    public static final String COMMAND_GREETING_OFF = "command_greeting_off";
    public static final String COMMAND_MENU_ON = "command_menu_on";
    public static final String COMMAND_MENU_OFF = "command_menu_off";
    public static final String COMMAND_START_ON = "command_start_on";
    public static final String COMMAND_START_OFF = "command_start_off";

    @Override
    public String getName() {
        return NAME;
    }
}
