/*
 * Serves static files from the "htdocs" folder of the process's working folder on the web port,
 * using the HTTP server's root setting. The folder path is fixed at construction, but its
 * existence is checked only when start runs. A missing folder does not stop the start: it is
 * logged as a warning and the server listens anyway. stop never throws.
 */
package com.sytevik.server.app.webserver;

import com.sytevik.server.deploy.config.ConfigHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.ext.netty.server.web.HttpServer;
import org.taldaza.ext.netty.server.web.HttpServerConfig;

/**
 * The web server: static files from "htdocs/" in the working folder, on the web port.
 */
public class WebServer extends AbstractLogEmitter {

    // -------------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------------

    private static final String ROOT = "htdocs";

    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private final int _port;
    private final Path _root;
    private final HttpServer _server;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    public WebServer() {
        _port = ConfigHelper.instance().webPort();
        // Resolved once against the working folder; normalize removes "." and ".." segments, so
        // the logged path is the one served.
        _root = Paths.get(ROOT).toAbsolutePath().normalize();
        _server = new HttpServer(new HttpServerConfig().port(_port).root(_root));
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public WebServer start() throws Exception {
        // Checked at every start, not at construction, so a folder created later is picked up by
        // the next start.
        if (!Files.isDirectory(_root)) {
            super.warning("start", "WEB SERVER: FOLDER NOT FOUND (nothing to serve yet): " + _root);
        }
        _server.start();
        super.info("start", "WEB SERVER LISTENING ON PORT " + _port + ", SERVING " + _root);
        return this;
    }

    /**
     * Throwable is caught, so stop never throws; a failure is only logged.
     */
    public void stop() {
        try {
            _server.stop();
            super.info("stop", "WEB SERVER STOPPED");
        } catch (Throwable t) {
            super.error("stop", t);
        }
    }

}
