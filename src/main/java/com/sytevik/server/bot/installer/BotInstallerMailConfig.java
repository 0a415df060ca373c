/*
 * Reads the "mail.installer" settings block afresh on every getter call, so a change in the loaded
 * configuration is seen by the next call without rebuilding this object. Each getter falls back to
 * a fixed default through the opt methods: false for enabled, 0 for port and "" for the strings.
 * The object holds no state, so any number of instances read the same values.
 */
package com.sytevik.server.bot.installer;

import org.json.JSONObject;
import org.taldaza.Lyj;

/**
 * Settings of the installer mailbox (settings.json, block "mail.installer": enabled, server, port,
 * user, password, subject). The mailbox is read by BotInstallerMailClient, which installs the bot
 * packages attached to the messages. Values are read at each call; missing ones read as "" / 0 /
 * false.
 */
public class BotInstallerMailConfig {

    // ------------------------------------------------------------------------
    // c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String SECTION = "mail.installer";

    private static final String FLD_ENABLED = "enabled";
    private static final String FLD_SERVER = "server";
    private static final String FLD_PORT = "port";
    private static final String FLD_USER = "user";
    private static final String FLD_PASSWORD = "password";
    private static final String FLD_SUBJECT = "subject";

    // ------------------------------------------------------------------------
    // c'tor
    // ------------------------------------------------------------------------

    public BotInstallerMailConfig() {
        super();
    }

    // ------------------------------------------------------------------------
    // public
    // ------------------------------------------------------------------------

    public boolean enabled() {
        return section().optBoolean(FLD_ENABLED, false);
    }

    /**
     * host of the mailbox server (POP3)
     */
    public String server() {
        return section().optString(FLD_SERVER, "");
    }

    public int port() {
        return section().optInt(FLD_PORT, 0);
    }

    public String user() {
        return section().optString(FLD_USER, "");
    }

    /**
     * Returns the "password" field as stored, or "" when it is missing.
     */
    public String psw() {
        return section().optString(FLD_PASSWORD, "");
    }

    /**
     * subject a message must carry to be installed ("" accepts every subject)
     */
    public String subject() {
        return section().optString(FLD_SUBJECT, "");
    }

    // ------------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------------

    private static JSONObject section() {
        // A null block is treated as missing and replaced by an empty object, so every getter then
        // returns its default instead of failing.
        final JSONObject section = Lyj.getConfiguration().getJSONObject(SECTION);
        return null != section ? section : new JSONObject();
    }

}
