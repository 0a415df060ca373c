/*
 * Reads the mail.smtp settings block into typed values. The constructor picks the connection and
 * info sub-objects once, and each getter reads one key from one of them with the JSON library's
 * opt methods, so no getter throws on an absent or wrongly typed key. A null block or a missing
 * sub-object is replaced by an empty JSONObject, which keeps both fields non-null for every
 * getter.
 */
package com.sytevik.server.deploy.config;

import org.json.JSONObject;

/**
 * The "mail.smtp" settings block: connection{host, port, is_tls, is_ssl, username, password} and
 * info{from, reply_to}. Missing values read as "" / 0 / false.
 */
public class ConfigMailSmtp {

    // ------------------------------------------------------------------------
    //                      c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String FLD_CONNECTION = "connection";
    private static final String FLD_HOST = "host";
    private static final String FLD_PORT = "port";
    private static final String FLD_IS_TLS = "is_tls";
    private static final String FLD_IS_SSL = "is_ssl";
    private static final String FLD_USERNAME = "username";
    private static final String FLD_PASSWORD = "password";

    private static final String FLD_INFO = "info";
    private static final String FLD_FROM = "from";
    private static final String FLD_REPLY_TO = "reply_to";

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final JSONObject _connection;
    private final JSONObject _info;

    public ConfigMailSmtp(final JSONObject smtp) {
        // A null block is treated as empty, so new ConfigMailSmtp(null) gives an empty host and
        // port 0 instead of failing.
        final JSONObject block = null != smtp ? smtp : new JSONObject();
        // optJSONObject gives null both when the key is absent and when it holds a non-object such
        // as "connection": "x", and both cases fall back to an empty object.
        _connection = null != block.optJSONObject(FLD_CONNECTION) ? block.optJSONObject(FLD_CONNECTION) : new JSONObject();
        _info = null != block.optJSONObject(FLD_INFO) ? block.optJSONObject(FLD_INFO) : new JSONObject();
    }

    // ------------------------------------------------------------------------
    //                      c o n n e c t i o n
    // ------------------------------------------------------------------------

    public String connectionHost() {
        return _connection.optString(FLD_HOST, "");
    }

    public int connectionPort() {
        // optInt with no default gives 0 when the port is missing or is not a number.
        return _connection.optInt(FLD_PORT);
    }

    public boolean connectionIsTLS() {
        return _connection.optBoolean(FLD_IS_TLS, false);
    }

    public boolean connectionIsSSLS() {
        return _connection.optBoolean(FLD_IS_SSL, false);
    }

    public String connectionUsername() {
        return _connection.optString(FLD_USERNAME, "");
    }

    public String connectionPassword() {
        return _connection.optString(FLD_PASSWORD, "");
    }

    // ------------------------------------------------------------------------
    //                      i n f o
    // ------------------------------------------------------------------------

    public String infoFrom() {
        return _info.optString(FLD_FROM, "");
    }

    public String infoReplyTo() {
        return _info.optString(FLD_REPLY_TO, "");
    }

}
