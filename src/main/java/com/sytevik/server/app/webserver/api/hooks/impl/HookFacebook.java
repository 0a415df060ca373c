/*
 * Serves the Messenger webhook endpoints. version returns a fixed version string, and main
 * dispatches by HTTP method. GET, and any method other than POST, runs the subscription handshake:
 * hub.challenge is echoed back only when hub.mode is subscribe and hub.verify_token matches the
 * expected token, and otherwise the reply is 403 Forbidden. POST passes the initialized request
 * params to PlatformMessenger and always answers OK.
 */
package com.sytevik.server.app.webserver.api.hooks.impl;

import com.sytevik.server.app.webserver.api.AbstractApi;
import com.sytevik.server.bot.channels.platforms.messenger.PlatformMessenger;

import org.taldaza.ext.netty.server.web.HttpParams;
import org.taldaza.ext.netty.server.web.HttpServerContext;

public class HookFacebook extends AbstractApi {

    // -------------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------------

    private static final String VERSION = "1.0.1";
    /**
     * These parameter names are the ones the Facebook webhook subscription handshake sends.
     */
    private static final String PARAM_HUB_MODE = "hub.mode";
    private static final String PARAM_HUB_CHALLENGE = "hub.challenge";
    private static final String PARAM_HUB_VERIFY_TOKEN = "hub.verify_token";
    private static final String MODE_SUBSCRIBE = "subscribe";

    // -------------------------------------------------------------------------
    // A P I
    // -------------------------------------------------------------------------

    // "/hook/facebook/version"
    public void version(HttpServerContext context) {
        super.writeJSON(context, VERSION);
    }

    // "/hook/facebook/"
    public void main(HttpServerContext context) {
        String method = context.method();
        if (method.equals("GET")) {
            verify(context);
        } else if (method.equals("POST")) {
            handle(context);
        } else {
            // Methods other than GET and POST also go through verification, so they receive either
            // the challenge or Forbidden.
            verify(context);
        }
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private void verify(HttpServerContext context) {
        String mode = context.getParam(PARAM_HUB_MODE);
        String token = context.getParam(PARAM_HUB_VERIFY_TOKEN);

        // Calling equalsIgnoreCase on the constant means a null mode or null token simply fails
        // the check instead of throwing, and both comparisons ignore case.
        if (MODE_SUBSCRIBE.equalsIgnoreCase(mode)
                && "<MESSENGER_VERIFY_TOKEN>".equalsIgnoreCase(token)) {

            String challenge = context.getParam(PARAM_HUB_CHALLENGE);

            // The challenge is echoed as a raw value rather than as JSON, because the handshake
            // expects the exact value back.
            super.writeRawValue(context, challenge);

        } else {
            context.response().writeErrorFORBIDDEN();
        }
    }

    private void handle(HttpServerContext context) {
        final HttpParams params = context.params().initialize();
        // OK is written even when params is null and nothing is handled, so the sender always sees
        // success.
        if (null != params) {
            PlatformMessenger.instance().handle(params);
        }
        context.response().writeOK();
    }

}
