/*
 * Authenticates a caller by looking up the whole raw parameter string in the list of accepted
 * tokens. On a match, execute writes "true" to the output buffer. On a blank or unknown parameter
 * it throws AuthCommandException and writes nothing. authorized() reads the first output entry
 * back as a boolean, so it only reports true after a successful execute.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl;

import com.sytevik.server.bot.commands.base.SysBaseCommand;
import com.sytevik.server.bot.commands.exceptions.AuthCommandException;
import com.sytevik.server.bot.engine.workspace.bot.Bot;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.StringUtils;

public class CmdAuth extends SysBaseCommand {

    // region Fields

    public static final char SHORT_NAME = 'a';
    public static final String LONG_NAME = "auth";

    /**
     * Accepted auth tokens
     */
    private final static String[] AUTH = new String[]{
            "<AUTH_TOKEN>",
    };

    // endregion


    // region Ctor

    public CmdAuth() {
        super();
        super.shortName(SHORT_NAME);
        super.longName(LONG_NAME);
    }

    // endregion


    // region implementation

    public boolean authorized() {
        // With no output it returns false. Otherwise only the first entry counts, converted by
        // ConversionUtils.toBoolean.
        if (super.output().length > 0) {
            final String response = super.output()[0];
            return ConversionUtils.toBoolean(response);
        }
        return false;
    }

    @Override
    public void execute(final Bot bot) throws Exception {
        final String login = rawParams();
        // Blank parameters are rejected before the lookup, and the success line is added only
        // after authorize returns without throwing.
        if (StringUtils.hasText(login)) {
            authorize(login);
            super.outBuf().add("true");
        } else {
            throw new AuthCommandException();
        }
    }

    private void authorize(final String login) throws AuthCommandException {
        // A miss throws the same exception as an empty login, so a caller cannot tell the two
        // cases apart.
        if (!CollectionUtils.contains(AUTH, login))
            throw new AuthCommandException();
    }

    // endregion

}
