/*
 * Base class for the API handlers. Every protected method forwards its arguments unchanged to the
 * matching static method of ApiHelper, so handlers can call them without naming it and also
 * inherit logging from AbstractLogEmitter. It holds no state. Status codes, error bodies and token
 * checks are all decided in ApiHelper.
 */
package com.sytevik.server.app.webserver.api;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.ext.netty.server.web.HttpServerContext;

/**
 * Base of the API handlers: token check, parameters and answers, handed on to ApiHelper.
 */
public abstract class AbstractApi extends AbstractLogEmitter {

    // -------------------------------------------------------------------------
    // p a r a m s
    // -------------------------------------------------------------------------

    protected String getParamToken(final HttpServerContext context) {
        // Reads the "app_token" parameter.
        return ApiHelper.getParamToken(context);
    }

    protected String getParam(final HttpServerContext context, final String name) {
        return ApiHelper.getParam(context, name);
    }

    /**
     * def_value is returned when the parameter is missing or blank.
     */
    protected String getParam(final HttpServerContext context, final String name, final String def_value) {
        return ApiHelper.getParam(context, name, def_value);
    }

    // -------------------------------------------------------------------------
    // a u t h
    // -------------------------------------------------------------------------

    protected void auth(final String token, final Delegates.SingleResultCallback<Boolean> callback) {
        // The callback is called exactly once, before this method returns, with (null, true) only
        // for an accepted token.
        ApiHelper.auth(token, callback);
    }

    // -------------------------------------------------------------------------
    // w r i t e
    // -------------------------------------------------------------------------

    protected void writeJSON(final HttpServerContext context, final Object value) {
        ApiHelper.writeJSON(context, value);
    }

    protected void writeHTML(final HttpServerContext context, final String html) {
        ApiHelper.writeHTML(context, html);
    }

    protected void writeRawValue(final HttpServerContext context, final String value) {
        ApiHelper.writeRawValue(context, value);
    }

    protected void writeError(final HttpServerContext context, final Throwable t) {
        // The answer is 401 for a bad token, 400 for a message in IConstants.HANDLED_ERRORS and
        // 500 for anything else.
        ApiHelper.writeError(context, t);
    }

    protected void writeError(final HttpServerContext context, final Throwable t, final String method_name) {
        ApiHelper.writeError(context, t, method_name);
    }

    protected void writeError(final HttpServerContext context, final String message) {
        ApiHelper.writeError(context, message);
    }

    protected void writeErroMissingParams(final HttpServerContext context, final String... names) {
        // Answers 400 with the given parameter names in a "params" array.
        ApiHelper.writeErroMissingParams(context, names);
    }

}
