/*
 * Registers the webhook routes on a routing handler. POST to /hook/api/ goes to a HookApi
 * instance, while any method on /hook/facebook/version or /hook/facebook/ goes to a HookFacebook
 * instance. The constructor builds both handler objects before it calls init, and create is the
 * public way to obtain a router.
 */
package com.sytevik.server.app.webserver.api.hooks;

import com.sytevik.server.app.webserver.api.hooks.impl.HookApi;
import com.sytevik.server.app.webserver.api.hooks.impl.HookFacebook;

import org.taldaza.ext.netty.server.web.HttpServerConfig;
import org.taldaza.ext.netty.server.web.handlers.impl.RoutingHandler;

public class RouterHooks extends RoutingHandler {

    // -------------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------------

    private static final String PATH_HOOK = "/hook";
    /**
     * Sub-paths are built by concatenation, so PATH_HOOK_API is "/hook/api", and init appends a
     * trailing slash to register "/hook/api/".
     */
    private static final String PATH_HOOK_API = PATH_HOOK.concat("/api");
    private static final String PATH_HOOK_WEB = PATH_HOOK.concat("/web");
    private static final String PATH_HOOK_FACEBOOK = PATH_HOOK.concat("/facebook");

    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private final HookApi _api;
    private final HookFacebook _facebook;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    protected RouterHooks(HttpServerConfig config) {
        super(config);
        // Both fields must be assigned before init runs, because evaluating _api::handleRequest or
        // _facebook::main on a null field throws NullPointerException at once.
        _api = new HookApi();
        _facebook = new HookFacebook();
        init();
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private void init() {
        // web api.
        super.post(PATH_HOOK_API.concat("/"))
                .handler(_api::handleRequest);
        // facebook
        super.all(PATH_HOOK_FACEBOOK.concat("/version"))
                .handler(_facebook::version);
        // The Facebook root accepts every method, so HookFacebook.main can itself split GET
        // verification from POST delivery.
        super.all(PATH_HOOK_FACEBOOK.concat("/"))
                .handler(_facebook::main);
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public static RouterHooks create(HttpServerConfig config) {
        // Each call builds a new router with its own handler instances.
        return new RouterHooks(config);
    }

}
