/*
 * Holds the POP3 connection settings of a mail client (server, port, username and password) as
 * JSON keys with chainable setters. isValid checks only that the server has text and the port is
 * positive; the credentials are not checked.
 */
package com.sytevik.server.bot.engine.workspace.bot.models.config.mail;

import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotConfigMailClientPop3 extends JsonItem {

    // region Fields

    private final String FLD_SERVER = "server";
    private final String FLD_PORT = "port";
    private final String FLD_USERNAME = "username";
    private final String FLD_PASSWORD = "password";

    // endregion

    // region Constructors

    public BotConfigMailClientPop3() {
    }

    public BotConfigMailClientPop3(final Object item) {
        super(item);
    }

    // endregion

    // region Properties

    public String server() {
        return super.getString(FLD_SERVER);
    }

    public BotConfigMailClientPop3 server(final String value) {
        super.put(FLD_SERVER, value);
        return this;
    }

    public int port() {
        return super.getInt(FLD_PORT);
    }

    public BotConfigMailClientPop3 port(final int value) {
        super.put(FLD_PORT, value);
        return this;
    }

    public String username() {
        return super.getString(FLD_USERNAME);
    }

    public BotConfigMailClientPop3 username(final String value) {
        super.put(FLD_USERNAME, value);
        return this;
    }

    public String password() {
        return super.getString(FLD_PASSWORD);
    }

    public BotConfigMailClientPop3 password(final String value) {
        super.put(FLD_PASSWORD, value);
        return this;
    }

    public boolean isValid() {
        // A non-blank server with port 110 passes. Port 0 or a negative port fails even when a
        // server is set, and username and password never affect the result.
        return StringUtils.hasText(server()) && port() > 0;
    }

    // endregion

}
