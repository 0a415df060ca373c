/*
 * Builds one HTTP server on the API port from ConfigHelper, with the system router and the hooks
 * router attached as handlers in that order. The port is read and the routers are created in the
 * constructor, before start. start lets failures reach the caller, while stop never throws and
 * only logs.
 */
package com.sytevik.server.app.webserver;

import com.sytevik.server.app.webserver.api.hooks.RouterHooks;
import com.sytevik.server.app.webserver.api.sys.RouterSys;
import com.sytevik.server.deploy.config.ConfigHelper;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.ext.netty.server.web.HttpServer;
import org.taldaza.ext.netty.server.web.HttpServerConfig;

/**
 * The API server: the system API (RouterSys) and the hooks (RouterHooks) on the API port.
 */
public class ApiServer extends AbstractLogEmitter {

    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private final int _port;
    private final HttpServer _server;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    public ApiServer() {
        _port = ConfigHelper.instance().apiPort();
        final HttpServerConfig config = new HttpServerConfig().port(_port);
        // Both routers are created from the same config object the server is built with.
        _server = new HttpServer(config)
                .handler(RouterSys.create(config))
                .handler(RouterHooks.create(config));
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public ApiServer start() throws Exception {
        // Exceptions propagate, so the caller decides what a failed start means.
        _server.start();
        super.info("start", "API SERVER LISTENING ON PORT " + _port);
        return this;
    }

    public void stop() {
        // Throwable is caught, so stop never throws; a failure is only logged.
        try {
            _server.stop();
            super.info("stop", "API SERVER STOPPED");
        } catch (Throwable t) {
            super.error("stop", t);
        }
    }

}
