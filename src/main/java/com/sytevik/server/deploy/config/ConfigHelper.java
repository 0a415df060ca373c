/*
 * Exposes blocks of the loaded settings as typed getters, and each call fetches its block anew
 * through section. Missing blocks and fields fall back to defaults: false for flags, 0 for ports
 * and "" for strings, so callers can test for those values instead of handling absent settings.
 * The shared instance holds no configuration, only the names of the sections and fields it looks
 * up.
 */
package com.sytevik.server.deploy.config;

import org.json.JSONObject;
import org.taldaza.Lyj;

/**
 * Reads the server settings (settings.json, through Lyj) that the servers, tasks, geocoder and e-mail sender need.
 * Values are read at each call, so a reloaded configuration is seen at once.
 */
public class ConfigHelper {

    // ------------------------------------------------------------------------
    //                      c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String SECTION_API = "api";
    private static final String SECTION_SOCKET = "socket";
    private static final String SECTION_WEB = "web";
    private static final String SECTION_TASKS = "tasks";
    private static final String SECTION_GOOGLE = "google";
    /**
     * This is a dotted name, and section passes it whole to the configuration lookup.
     */
    private static final String SECTION_MAIL_SMTP = "mail.smtp";

    private static final String FLD_ENABLED = "enabled";
    private static final String FLD_PORT = "port";
    private static final String FLD_HOST = "host";
    /**
     * The field of the "google" block that holds the key returned by apiGoogleMap.
     */
    private static final String FLD_MAPS_KEY = "maps_key";

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    private ConfigHelper() {
    }

    // ------------------------------------------------------------------------
    //                      a p i
    // ------------------------------------------------------------------------

    public boolean apiEnabled() {
        return section(SECTION_API).optBoolean(FLD_ENABLED, false);
    }

    public int apiPort() {
        // optInt without a default gives 0 when the port is missing or not a number; the socket
        // and web ports work the same way.
        return section(SECTION_API).optInt(FLD_PORT);
    }

    /**
     * Public base URL of the API (used in links sent by e-mail).
     */
    public String apiHost() {
        return section(SECTION_API).optString(FLD_HOST, "");
    }

    // ------------------------------------------------------------------------
    //                      s o c k e t   /   w e b
    // ------------------------------------------------------------------------

    public boolean socketEnabled() {
        return section(SECTION_SOCKET).optBoolean(FLD_ENABLED, false);
    }

    public int socketPort() {
        return section(SECTION_SOCKET).optInt(FLD_PORT);
    }

    public boolean webEnabled() {
        // Each server has its own enabled flag, so web can be on while socket is off.
        return section(SECTION_WEB).optBoolean(FLD_ENABLED, false);
    }

    public int webPort() {
        return section(SECTION_WEB).optInt(FLD_PORT);
    }

    // ------------------------------------------------------------------------
    //                      t a s k s   /   s e r v i c e s
    // ------------------------------------------------------------------------

    public boolean enableTask() {
        // Reads the "enabled" flag of the "tasks" block, so a missing block turns tasks off.
        return section(SECTION_TASKS).optBoolean(FLD_ENABLED, false);
    }

    /**
     * Google Maps API key ("" when not set).
     */
    public String apiGoogleMap() {
        return section(SECTION_GOOGLE).optString(FLD_MAPS_KEY, "");
    }

    /**
     * The "mail.smtp" block (same block BotConfigMail reads).
     */
    public ConfigMailSmtp mailStmp() {
        // Built from the block as read at this call, so a later configuration change needs a new
        // call; when "mail.smtp" is missing, an empty block is passed.
        return new ConfigMailSmtp(section(SECTION_MAIL_SMTP));
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    /**
     * The settings block at a dotted path; an empty object when missing.
     */
    private static JSONObject section(final String path) {
        // A null from the lookup is replaced by an empty object, which makes every getter return
        // its default.
        final JSONObject section = Lyj.getConfiguration().getJSONObject(path);
        return null != section ? section : new JSONObject();
    }

    // ------------------------------------------------------------------------
    //                      s i n g l e t o n
    // ------------------------------------------------------------------------

    private static ConfigHelper __instance;

    public static synchronized ConfigHelper instance() {
        if (null == __instance) {
            // Created once under the class lock; the helper keeps no settings, so sharing it never
            // hands out stale values.
            __instance = new ConfigHelper();
        }
        return __instance;
    }

}
