/*
 * Holds the state shared by bot commands: a one-character short name, a long name, a raw parameter
 * string and a line buffer that subclasses fill through outBuf() and callers read through output()
 * after execute. isCurrentUserBotAdmin takes the user id and the bot id from the bot and asks that
 * bot's settings service whether the user is an administrator.
 */
package com.sytevik.server.bot.commands.base;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.storebot.service.ServiceSettings;

import java.util.LinkedList;
import java.util.List;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.StringUtils;

public abstract class SysBaseCommand extends AbstractLogEmitter {

    // -> data
    private char _short_name;
    private String _long_name;
    private String _raw_params;
    /**
     * Never reassigned or cleared here, so lines accumulate for the life of the instance.
     */
    private final List<String> _output = new LinkedList<>();
    // <- data

    public SysBaseCommand() {
        super();
        // Starts non-null so that rawParams() can trim without a null check.
        _raw_params = "";
    }

    // -> implementation
    public char shortName() {
        return _short_name;
    }

    public SysBaseCommand shortName(char value) {
        _short_name = value;
        return this;
    }

    public String longName() {
        return _long_name;
    }

    public SysBaseCommand longName(final String value) {
        _long_name = value;
        return this;
    }

    public String rawParams() {
        return _raw_params.trim();
    }

    public SysBaseCommand rawParams(String value) {
        // Null or blank input is stored as an empty string, keeping the field non-null.
        _raw_params = StringUtils.hasText(value) ? value : "";
        return this;
    }

    /*
    controlla se l'utente passato e' autorizzato.
     */
    public boolean isCurrentUserBotAdmin(final Bot bot) {
        final String user_id = userId(bot);
        // A missing user id or bot id answers false without querying the settings service.
        if (StringUtils.hasText(user_id)) {
            final String bot_id = bot.id();
            if (StringUtils.hasText(bot_id)) {
                return ServiceSettings.instance(bot_id).isAdministrator(user_id);
            }
        }
        return false;
    }

    /*
    elenco stringhe da produrre in output.
     */
    public String[] output() {
        // Returns a new array; later additions to the buffer do not show up in it.
        return _output.toArray(new String[_output.size()]);
    }

    // endregion

    // -> buffer output

    protected List<String> outBuf() {
        return _output;
    }

    // endregion

    // -> user

    protected String userId(final Bot bot) {
        // Only the bot and its user profile are checked for null before the key is read from the
        // profile.
        if (null != bot && null != bot.userProfile()) {
            return bot.userProfile().profile().key();
        }
        return "";
    }

    protected String botId(final Bot bot) {
        if (null != bot) {
            return bot.id();
        }
        return "";
    }

    // -> abstract

    public abstract void execute(final Bot bot) throws Exception;

    // -> endregion
}
