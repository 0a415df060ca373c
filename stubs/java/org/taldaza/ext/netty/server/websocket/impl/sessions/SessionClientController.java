/*
 * Maps session ids (the channel's long id text) to channels; add removes a mapping when its
 * channel closes, only if it still points to that channel. open never fails, but write throws
 * IllegalStateException when the channel is missing or inactive, and otherwise sends the JSON text
 * ("null" for null).
 */
package org.taldaza.ext.netty.server.websocket.impl.sessions;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Stand-in for the maker's library class (not served anywhere): the open web-socket sessions by id (Netty channels), written from the project's callers. */
public class SessionClientController {

    /** An open session, to write messages to its client. */
    public static class SessionClient {

        private final String _uid;
        private final Channel _channel;

        private SessionClient(String uid, Channel channel) {
            _uid = uid;
            _channel = channel;
        }

        /** Sends the message as a text frame; fails when the session is closed or unknown. */
        public void write(JSONObject message) {
            if (null == _channel || !_channel.isActive()) {
                throw new IllegalStateException("web-socket session is not open: " + _uid);
            }
            _channel.writeAndFlush(new TextWebSocketFrame(null != message ? message.toString() : "null"));
        }
    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private static final SessionClientController __instance = new SessionClientController();

    private final Map<String, Channel> _sessions;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    private SessionClientController() {
        _sessions = new ConcurrentHashMap<>();
    }

    public static SessionClientController instance() {
        return __instance;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /** The client's address ("host:port") of the session, null when unknown. */
    public String addressOf(String uid) {
        final Channel channel = null != uid ? _sessions.get(uid) : null;
        if (null == channel) {
            return null;
        }
        final SocketAddress address = channel.remoteAddress();
        if (address instanceof InetSocketAddress) {
            final InetSocketAddress inet = (InetSocketAddress) address;
            return inet.getHostString() + ":" + inet.getPort();
        }
        return null != address ? address.toString() : null;
    }

    public boolean exists(String uid) {
        final Channel channel = null != uid ? _sessions.get(uid) : null;
        return null != channel && channel.isActive();
    }

    public SessionClient open(String uid) {
        return new SessionClient(uid, null != uid ? _sessions.get(uid) : null);
    }

    /** Registers the channel of a new session (the web-socket server calls it); returns the session id. */
    public String add(Channel channel) {
        final String uid = channel.id().asLongText();
        _sessions.put(uid, channel);
        channel.closeFuture().addListener(future -> _sessions.remove(uid, channel));
        return uid;
    }

}
