/*
 * Wraps one Netty request and its response. The constructor decodes the path and query, then reads
 * multipart attributes for a non-GET multipart request or else the raw UTF-8 body, and adds path
 * parameters last through putFixed. Every write method ends in write, which lets only the first
 * response through under a lock and logs and drops later ones. It sets the content length and an
 * open CORS origin, and closes the connection after flushing unless keep-alive was asked.
 */
package org.taldaza.ext.netty.server.web;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the maker's library class (not served anywhere): one HTTP request and its single response, on Netty, written from the project's callers. */
public class HttpServerContext {

    private static final Logger LOGGER = Logger.getLogger(HttpServerContext.class.getName());

    /** The response of the request: plain status answers. */
    public class Response {

        private Response() {
        }

        public void writeOK() {
            write(HttpResponseStatus.OK, "text/plain; charset=UTF-8", new byte[0], null);
        }

        public void writeErrorFORBIDDEN() {
            write(HttpResponseStatus.FORBIDDEN, "text/plain; charset=UTF-8",
                    HttpResponseStatus.FORBIDDEN.reasonPhrase().getBytes(StandardCharsets.UTF_8), null);
        }

    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final ChannelHandlerContext _ctx;
    private final String _method;
    private final String _path;
    private final boolean _keep_alive;
    private final HttpParams _params;
    private final Response _response;
    private boolean _written;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    HttpServerContext(ChannelHandlerContext ctx, FullHttpRequest request, Map<String, String> path_params) {
        _ctx = ctx;
        _method = request.method().name();
        _keep_alive = HttpUtil.isKeepAlive(request);
        _response = new Response();
        final QueryStringDecoder query = new QueryStringDecoder(request.uri(), StandardCharsets.UTF_8);
        _path = query.path();
        _params = new HttpParams();
        for (final Map.Entry<String, List<String>> entry : query.parameters().entrySet()) {
            _params.put(entry.getKey(), HttpParams.single(entry.getValue()));
        }
        final String content_type = request.headers().get(HttpHeaderNames.CONTENT_TYPE);
        if (null != content_type && content_type.toLowerCase().startsWith("multipart/")
                && !HttpMethod.GET.equals(request.method())) {
            readMultipart(request);
        } else if (request.content().isReadable()) {
            _params.body(content_type, request.content().toString(StandardCharsets.UTF_8));
        }
        if (null != path_params) {
            for (final Map.Entry<String, String> entry : path_params.entrySet()) {
                _params.putFixed(entry.getKey(), entry.getValue());
            }
        }
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public String method() {
        return _method;
    }

    /** A parameter from the path (":name"), the body (form or JSON) or the query, as text; null when missing. */
    public String getParam(String name) {
        return this.params().getString(name);
    }

    /** All the parameters of the request (body parsed). */
    public HttpParams params() {
        _params.initialize();
        return _params;
    }

    public Response response() {
        return _response;
    }

    /** Writes JSON text as it is (200). */
    public void writeJson(String json) {
        this.writeJson(HttpResponseStatus.OK.code(), json);
    }

    /** Writes JSON text as it is with the given HTTP status. */
    public void writeJson(int status, String json) {
        write(HttpResponseStatus.valueOf(status), "application/json; charset=UTF-8",
                bytes(json), null);
    }

    public void writeHtml(String html) {
        write(HttpResponseStatus.OK, "text/html; charset=UTF-8", bytes(html), null);
    }

    /** Writes a value as plain text, unchanged. */
    public void writeText(String text) {
        write(HttpResponseStatus.OK, "text/plain; charset=UTF-8", bytes(text), null);
    }

    public void writeRedirect(String url) {
        write(HttpResponseStatus.FOUND, "text/plain; charset=UTF-8", new byte[0],
                Map.of(HttpHeaderNames.LOCATION, url));
    }

    // ------------------------------------------------------------------------
    //                      p a c k a g e
    // ------------------------------------------------------------------------

    String path() {
        return _path;
    }

    synchronized boolean written() {
        return _written;
    }

    void write(HttpResponseStatus status, String content_type, byte[] body, Map<CharSequence, String> headers) {
        synchronized (this) {
            if (_written) {
                LOGGER.warning("response already written for " + _method + " " + _path + ": " + status + " dropped");
                return;
            }
            _written = true;
        }
        final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                Unpooled.wrappedBuffer(body));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, content_type);
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
        response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        if (null != headers) {
            for (final Map.Entry<CharSequence, String> header : headers.entrySet()) {
                response.headers().set(header.getKey(), header.getValue());
            }
        }
        if (_keep_alive) {
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            _ctx.writeAndFlush(response);
        } else {
            _ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void readMultipart(FullHttpRequest request) {
        final HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(request);
        try {
            for (final InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                if (data instanceof Attribute) {
                    _params.put(data.getName(), ((Attribute) data).getValue());
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "unreadable multipart body for " + _path, e);
        } finally {
            decoder.destroy();
        }
    }

    private static byte[] bytes(String text) {
        return null != text ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

}
