/*
 * Handles authenticated API webhook calls. It reads a token, checks it through the inherited auth
 * callback, parses the request parameter as a JSON object and passes it to PlatformApi for
 * processing. The resulting bot messages are written back as JSON: a single object when there is
 * one message, an array when there are several. A failure at any stage goes to one of the
 * inherited error writers.
 */
package com.sytevik.server.app.webserver.api.hooks.impl;

import com.sytevik.server.app.webserver.api.AbstractApi;
import com.sytevik.server.bot.channels.platforms.api.PlatformApi;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpServerContext;

public class HookApi extends AbstractApi {

    // -------------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------------

    private static final String PARAM_REQUEST = "request";

    // -------------------------------------------------------------------------
    // A P I
    // -------------------------------------------------------------------------

    public void handleRequest(HttpServerContext context) {
        final String token = super.getParamToken(context);
        // All of the work happens inside the auth callback, and a null err is the only condition
        // that lets the request proceed.
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String raw_request = super.getParam(context, PARAM_REQUEST);
                // When the parameter fails the JSON-object check, the client is told that the
                // request parameter is missing, and nothing is parsed or handled.
                if (StringUtils.isJSONObject(raw_request)) {
                    final JSONObject request = new JSONObject(raw_request);

                    try {
                        // HANDLE REQUEST.
                        BotOutMessage[] responses = PlatformApi.instance().handle(request);

                        Object response;
                        // Example: two messages give [m1.json(), m2.json()], and one message gives
                        // m1.json() unwrapped. An empty result reaches responses[0] and throws,
                        // which the catch below turns into an error response.
                        if (responses.length > 1) {
                            response = new JSONArray();
                            for (BotOutMessage item : responses) {
                                ((JSONArray) response).put(item.json());
                            }
                        } else {
                            response = responses[0].json();
                        }
                        super.writeJSON(context, response);

                    } catch (Throwable t) {
                        super.writeError(context, t, "handleRequest");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_REQUEST);
                }
            } else {
                // An auth error is written as is, so an invalid token never reaches the request
                // parameter or PlatformApi.
                super.writeError(context, err);
            }
        });
    }


}
