/*
 * Shared compile-time constants for the server: application and database schema versions, the
 * service host and access tokens, database names and name prefixes, the list of error keys treated
 * as handled, and i18n keys for errors and dates.
 */
package com.sytevik.server.app;

public interface IConstants {

    public static final String APP_VERSION = "1.3.1";
    public static final String DB_VERSION = "1.1.2";
    public static final String HTTP_HOST_URL = "http://services.apphost.example:4000";
    public static final String APP_TOKEN_API = "this-is-default-token";
    public static final String APP_TOKEN_SYSTEM = "<SYSTEM_TOKEN>";
    public static final String APP_TOKEN_BOT_BUILDER = "<BOT_BUILDER_TOKEN>";
    public static final String APP_TOKEN_BOT_BUILDER_EXT = "<BOT_BUILDER_EXT_TOKEN>";
    public static final String APP_TOKEN_BOT_DASHBOARD = "<BOT_DASHBOARD_TOKEN>";

    public static final String DB_GLOBAL = "conv_global";
    public static final String DB_BOT_PREFIX = "conv_bot_";
    public static final String DB_COM_PREFIX = "conv_com_";

    /**
     * These strings are the same values as ERR_USER_NOT_EXISTS, ERR_USER_EXISTS and
     * ERR_WRONG_LOGIN below, so renaming one of those keys means editing this array too; ERR_500
     * and ERR_MAILER_DOWN are not included.
     */
    public static final String[] HANDLED_ERRORS = {
            "err_user_not_exists",
            "err_user_exists",
            "err_wrong_login"
    };

    // I18N VALUES /////////////////////////////////////////////////////////////

    // errors.
    public static final String ERR_500 = "err_500";
    public static final String ERR_MAILER_DOWN = "err_mailer_down";
    public static final String ERR_USER_EXISTS = "err_user_exists";
    public static final String ERR_WRONG_LOGIN = "err_wrong_login";
    public static final String ERR_USER_NOT_EXISTS = "err_user_not_exists";

    // others.
    public static final String DATE_LONG = "date_long";
}
