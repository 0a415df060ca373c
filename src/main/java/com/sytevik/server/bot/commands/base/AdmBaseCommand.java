/*
 * Base for administrator commands: the constructor stores the command name as the long name
 * together with a security flag, and execute records the bot and then calls the subclass's
 * command() only when security is off or the current user is a bot administrator. params stores
 * the split arguments and mirrors them into the inherited raw parameter string. The accessors
 * bot(), botId(), programLogger(), user() and userFullName() read the bot recorded by execute, so
 * they are meant to be used from inside command().
 */
package com.sytevik.server.bot.commands.base;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotLogger;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import org.taldaza.commons.util.CollectionUtils;

public abstract class AdmBaseCommand extends SysBaseCommand {

    // -> data
    private String[] _params;
    private Bot _bot;
    private boolean _security_on;
    // <- data

    public AdmBaseCommand(final String command, final boolean security_on) {
        super();
        super.longName(command);
        _security_on = security_on;
    }

    // -> command
    @Override
    public void execute(final Bot bot) throws Exception {
        // Stored before the check so that command() and the accessors below can reach the bot
        // being served.
        _bot = bot;
        // controlla autorizzazione
        if (_security_on) {
            // An unauthorized user gets no output here, which leaves the output buffer empty.
            if (super.isCurrentUserBotAdmin(bot)) {
                this.command();
            } else {
                // non autorizzato: silenzio
            }
        } else {
            this.command();
        }
    }
    // <- command

    // -> implementation
    public boolean isSecurityOn() {
        return _security_on;
    }

    public String name() {
        return super.longName();
    }

    public void params(final String[] value) {
        _params = value;
        // Keeps the inherited raw parameter string in step with the array, joined with commas.
        super.rawParams(CollectionUtils.toCommaDelimitedString(value));
    }

    public String[] params() {
        return _params;
    }

    // ritorna il bot gestito
    public Bot bot() {
        return _bot;
    }

    // ritorna l'id del bot gestito
    public String botId() {
        return super.botId(_bot);
    }

    // ritorna il logger di programma
    public BotLogger programLogger() {
        return _bot.programLogger();
    }

    // ritorna utente
    public ModelUser user() {
        try {
            // Without a bot or a current request there is no user; any failure while reading the
            // profile is logged and also yields null.
            if (null == _bot || !_bot.hasRequest()) {
                return null;
            }
            return _bot.userProfile().profile();
        } catch (Throwable t) {
            super.error("user", t);
        }
        return null;
    }

    // ritorna il nome completo dell'utente
    public String userFullName() {
        ModelUser user = user();
        // Falls back to an empty name when no user profile is available.
        return null != user ? user.fullName() : "";
    }

    // endregion

    // -> abstract

    public abstract void command() throws Exception;

    // endregion
}
