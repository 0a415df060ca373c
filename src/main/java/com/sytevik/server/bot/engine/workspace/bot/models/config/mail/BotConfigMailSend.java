/*
 * Holds outgoing SMTP settings (host, port, TLS and SSL flags, username and password), each under
 * its own JSON key. BotConfigMail builds it from its "send" block, or from the global "mail.smtp"
 * connection object. The constructor turns a null object into an empty one, so the getters always
 * have an object to read. Setters write directly into the wrapped JSON and return this for
 * chaining.
 */
package com.sytevik.server.bot.engine.workspace.bot.models.config.mail;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotConfigMailSend extends JsonItem {

    // region Fields

    private final String FLD_HOST = "host";
    private final String FLD_PORT = "port";
    private final String FLD_IS_TLS = "is_tls";
    private final String FLD_IS_SSL = "is_ssl";
    private final String FLD_USERNAME = "username";
    private final String FLD_PASSWORD = "password";

    // endregion

    // region Constructors

    public BotConfigMailSend(final JSONObject item) {
        // Because null becomes an empty object here, BotConfigMail.send() can wrap a missing
        // section without its own null check.
        super(null != item ? item : new JSONObject());
    }

    // endregion

    // region Properties

    public String host() {
        return super.getString(FLD_HOST);
    }

    public BotConfigMailSend host(final String value) {
        super.put(FLD_HOST, value);
        return this;
    }

    public int port() {
        return super.getInt(FLD_PORT);
    }

    public BotConfigMailSend port(final int value) {
        super.put(FLD_PORT, value);
        return this;
    }

    public boolean isTLS() {
        return super.getBoolean(FLD_IS_TLS);
    }

    public BotConfigMailSend isTLS(final boolean value) {
        super.put(FLD_IS_TLS, value);
        return this;
    }

    public boolean isSSL() {
        return super.getBoolean(FLD_IS_SSL);
    }

    public BotConfigMailSend isSSL(final boolean value) {
        super.put(FLD_IS_SSL, value);
        return this;
    }

    public String username() {
        return super.getString(FLD_USERNAME);
    }

    public BotConfigMailSend username(final String value) {
        super.put(FLD_USERNAME, value);
        return this;
    }

    public String password() {
        return super.getString(FLD_PASSWORD);
    }

    public BotConfigMailSend password(final String value) {
        super.put(FLD_PASSWORD, value);
        return this;
    }

    /**
     * As in the POP3 settings, validity needs only host text and a positive port. The TLS and SSL
     * flags and the credentials take no part, so both flags may be true or both false and the
     * result is unchanged.
     */
    public boolean isValid() {
        return StringUtils.hasText(host()) && port() > 0;
    }

    // endregion
}
