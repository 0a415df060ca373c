package org.taldaza.ext.netty.server.web;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.taldaza.ext.netty.server.web.handlers.impl.RoutingHandler;

/** Stand-in for the maker's library server (not served anywhere): an HTTP server on Netty that runs routing handlers and serves static files from the configured root. */
public class HttpServer {

    private static final Logger LOGGER = Logger.getLogger(HttpServer.class.getName());

    private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;
    private static final int HANDLER_THREADS = 16;
    private static final Map<String, String> MIME_TYPES = Map.ofEntries(
            Map.entry("html", "text/html; charset=UTF-8"),
            Map.entry("htm", "text/html; charset=UTF-8"),
            Map.entry("css", "text/css; charset=UTF-8"),
            Map.entry("js", "application/javascript; charset=UTF-8"),
            Map.entry("json", "application/json; charset=UTF-8"),
            Map.entry("txt", "text/plain; charset=UTF-8"),
            Map.entry("xml", "application/xml; charset=UTF-8"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"),
            Map.entry("ico", "image/x-icon"),
            Map.entry("woff", "font/woff"),
            Map.entry("woff2", "font/woff2"),
            Map.entry("pdf", "application/pdf"));

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final HttpServerConfig _config;
    private final List<RoutingHandler> _routers;
    private EventLoopGroup _boss;
    private EventLoopGroup _workers;
    private EventExecutorGroup _handlers;
    private Channel _channel;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public HttpServer(HttpServerConfig config) {
        _config = config;
        _routers = new CopyOnWriteArrayList<>();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /** Adds a router; routers are asked in the order they were added. */
    public HttpServer handler(RoutingHandler router) {
        _routers.add(router);
        return this;
    }

    /** Binds the configured port on all interfaces; fails when the port can't be bound. */
    public synchronized HttpServer start() throws InterruptedException {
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
                                        .addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH))
                                        .addLast(_handlers, new RequestHandler());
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
        shutdown(_boss);
        shutdown(_workers);
        shutdown(_handlers);
        _boss = null;
        _workers = null;
        _handlers = null;
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static void shutdown(EventExecutorGroup group) {
        if (null != group) {
            group.shutdownGracefully(0, 2, TimeUnit.SECONDS).awaitUninterruptibly();
        }
    }

    private void dispatch(ChannelHandlerContext ctx, FullHttpRequest request) {
        final String method = request.method().name();
        if (HttpMethod.OPTIONS.equals(request.method())) {
            // CORS pre-flight
            final HttpServerContext context = new HttpServerContext(ctx, request, null);
            writeCors(context, request);
            return;
        }
        final String path = new QueryStringDecoder(request.uri()).path();
        final Map<String, String> path_params = new HashMap<>();
        RoutingHandler.Handler handler = null;
        boolean path_known = false;
        for (final RoutingHandler router : _routers) {
            path_params.clear();
            handler = router.find(method, path, path_params);
            if (null != handler) {
                break;
            }
            path_known = path_known || null != router.find(null, path, new HashMap<>());
        }
        final HttpServerContext context = new HttpServerContext(ctx, request, null != handler ? path_params : null);
        if (null != handler) {
            try {
                handler.handle(context);
                if (!context.written()) {
                    context.write(HttpResponseStatus.NO_CONTENT, "text/plain; charset=UTF-8", new byte[0], null);
                }
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "error handling " + method + " " + path, t);
                if (!context.written()) {
                    context.writeJson(HttpResponseStatus.INTERNAL_SERVER_ERROR.code(),
                            new JSONObject().put("error", String.valueOf(t.getMessage())).toString());
                }
            }
        } else if (path_known) {
            writeStatus(context, HttpResponseStatus.METHOD_NOT_ALLOWED);
        } else if (null != _config.root()
                && (HttpMethod.GET.equals(request.method()) || HttpMethod.HEAD.equals(request.method()))) {
            writeFile(context, path, HttpMethod.HEAD.equals(request.method()));
        } else {
            writeStatus(context, HttpResponseStatus.NOT_FOUND);
        }
    }

    private void writeFile(HttpServerContext context, String path, boolean head_only) {
        final Path root = _config.root();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            writeStatus(context, HttpResponseStatus.FORBIDDEN);
            return;
        }
        if (Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
            writeStatus(context, HttpResponseStatus.NOT_FOUND);
            return;
        }
        try {
            final String name = file.getFileName().toString();
            final int dot = name.lastIndexOf('.');
            final String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
            final String type = MIME_TYPES.getOrDefault(ext, "application/octet-stream");
            // HEAD: no body (the length header is that of the empty body)
            context.write(HttpResponseStatus.OK, type, head_only ? new byte[0] : Files.readAllBytes(file), null);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "unreadable file " + file, e);
            writeStatus(context, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private static void writeStatus(HttpServerContext context, HttpResponseStatus status) {
        context.write(status, "text/plain; charset=UTF-8",
                status.reasonPhrase().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void writeCors(HttpServerContext context, FullHttpRequest request) {
        final String headers = request.headers().get(HttpHeaderNames.ACCESS_CONTROL_REQUEST_HEADERS);
        context.write(HttpResponseStatus.OK, "text/plain; charset=UTF-8", new byte[0], Map.of(
                HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, "GET, POST, PUT, DELETE, OPTIONS",
                HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, null != headers ? headers : "Content-Type"));
    }

    // ------------------------------------------------------------------------
    //                      E M B E D D E D
    // ------------------------------------------------------------------------

    private class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            try {
                if (!request.decoderResult().isSuccess()) {
                    throw new IllegalArgumentException("undecodable request", request.decoderResult().cause());
                }
                dispatch(ctx, request);
            } catch (Throwable t) {
                // a request that can't be read (bad URI encoding, bad body...)
                LOGGER.log(Level.FINE, "bad request " + request.uri(), t);
                final byte[] body = String.valueOf(t.getMessage()).getBytes(StandardCharsets.UTF_8);
                final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.BAD_REQUEST, Unpooled.wrappedBuffer(body));
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
                response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.log(Level.FINE, "connection error", cause);
            ctx.close();
        }
    }

}
