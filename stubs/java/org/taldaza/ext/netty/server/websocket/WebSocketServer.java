/*
 * start builds the Netty server once, on the configured port. It uses one boss thread, default
 * workers and 16 handler threads, and the pipeline decodes HTTP, aggregates up to 64 KiB and
 * upgrades to web sockets on paths starting with "/". When a handshake completes, the channel is
 * registered with SessionClientController and its id is kept on the channel. Each text frame from
 * a registered channel goes to the TextHandler, whose exceptions are logged, not thrown. stop can
 * be called repeatedly, and a failed start calls it before rethrowing.
 */
package org.taldaza.ext.netty.server.websocket;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.taldaza.ext.netty.server.web.HttpServerConfig;
import org.taldaza.ext.netty.server.websocket.impl.sessions.SessionClientController;

/** Stand-in for the maker's library server (not served anywhere): a web-socket server on Netty; each client becomes a session in SessionClientController and each text frame goes to the listener with the session id. */
public class WebSocketServer {

    private static final Logger LOGGER = Logger.getLogger(WebSocketServer.class.getName());

    private static final int MAX_FRAME_SIZE = 1024 * 1024;
    private static final int HANDLER_THREADS = 16;
    private static final AttributeKey<String> SESSION_UID = AttributeKey.valueOf("session_uid");

    /** Receives each text frame of a session. */
    public interface TextHandler {
        void handle(String sessionUid, String text);
    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final HttpServerConfig _config;
    private final TextHandler _handler;
    private EventLoopGroup _boss;
    private EventLoopGroup _workers;
    private EventExecutorGroup _handlers;
    private Channel _channel;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public WebSocketServer(HttpServerConfig config, TextHandler handler) {
        _config = config;
        _handler = handler;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /** Binds the configured port on all interfaces (web sockets on any path). */
    public synchronized WebSocketServer start() throws InterruptedException {
        if (null == _channel) {
            _boss = new NioEventLoopGroup(1);
            _workers = new NioEventLoopGroup();
            _handlers = new DefaultEventExecutorGroup(HANDLER_THREADS);
            try {
                _channel = new ServerBootstrap()
                        .group(_boss, _workers)
                        .channel(NioServerSocketChannel.class)
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            protected void initChannel(SocketChannel ch) {
                                ch.pipeline()
                                        .addLast(new HttpServerCodec())
                                        .addLast(new HttpObjectAggregator(65536))
                                        .addLast(new WebSocketServerProtocolHandler("/", null, true,
                                                MAX_FRAME_SIZE, false, true))
                                        .addLast(_handlers, new FrameHandler());
                            }
                        })
                        .bind(_config.port()).sync().channel();
            } catch (InterruptedException | RuntimeException e) {
                this.stop();
                throw e;
            }
        }
        return this;
    }

    public synchronized void stop() {
        if (null != _channel) {
            _channel.close().awaitUninterruptibly();
            _channel = null;
        }
        for (final EventExecutorGroup group : new EventExecutorGroup[]{_boss, _workers, _handlers}) {
            if (null != group) {
                group.shutdownGracefully(0, 2, TimeUnit.SECONDS).awaitUninterruptibly();
            }
        }
        _boss = null;
        _workers = null;
        _handlers = null;
    }

    // ------------------------------------------------------------------------
    //                      E M B E D D E D
    // ------------------------------------------------------------------------

    private class FrameHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                ctx.channel().attr(SESSION_UID).set(SessionClientController.instance().add(ctx.channel()));
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            final String uid = ctx.channel().attr(SESSION_UID).get();
            if (null != uid && null != _handler) {
                try {
                    _handler.handle(uid, frame.text());
                } catch (Throwable t) {
                    LOGGER.log(Level.WARNING, "error handling a frame of session " + uid, t);
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.log(Level.FINE, "web-socket connection error", cause);
            ctx.close();
        }
    }

}
