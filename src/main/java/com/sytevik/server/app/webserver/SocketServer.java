/*
 * Runs the web-socket server on the socket port. Each text frame reaches onText with its session
 * id, is parsed as a JSON object and is handed to the SocketController singleton. A frame that
 * does not parse is logged as a warning and dropped, and no reply is sent. start and stop wrap the
 * server with logging, and stop never throws.
 */
package com.sytevik.server.app.webserver;

import com.sytevik.server.app.webserver.controllers.SocketController;
import com.sytevik.server.deploy.config.ConfigHelper;

import org.json.JSONObject;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.ext.netty.server.web.HttpServerConfig;
import org.taldaza.ext.netty.server.websocket.WebSocketServer;

/**
 * The web-socket server of the web chat: each text frame is read as JSON and handed to
 * SocketController with its session id; sessions are kept in SessionClientController, where
 * Sender writes the replies.
 */
public class SocketServer extends AbstractLogEmitter {

    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private final int _port;
    private final WebSocketServer _server;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    public SocketServer() {
        _port = ConfigHelper.instance().socketPort();
        // onText is the frame handler, bound to this instance so it can log through
        // AbstractLogEmitter.
        _server = new WebSocketServer(new HttpServerConfig().port(_port), this::onText);
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public SocketServer start() throws Exception {
        _server.start();
        super.info("start", "SOCKET SERVER LISTENING ON PORT " + _port);
        return this;
    }

    public void stop() {
        try {
            _server.stop();
            super.info("stop", "SOCKET SERVER STOPPED");
        } catch (Throwable t) {
            super.error("stop", t);
        }
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private void onText(final String session_uid, final String text) {
        final JSONObject data;
        try {
            // Only a JSON object passes: a JSON array such as "[1]" or plain text throws and is
            // dropped.
            data = new JSONObject(text);
        } catch (Throwable t) {
            // The whole frame text is written to the log.
            super.warning("onText", "SESSION " + session_uid + " SENT A FRAME THAT IS NOT A JSON OBJECT: " + text);
            return;
        }
        // Reached only with a parsed object.
        SocketController.instance().notifyRequest(session_uid, data);
    }

}
