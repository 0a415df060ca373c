/*
 * Keeps routes in registration order; get, post and all add a route whose handler is set
 * afterwards. find returns the handler of the first route that has one, whose method matches (null
 * on either side matches any) and whose segments match. Paths are trimmed and stripped of outer
 * slashes before splitting, so "/a/b/" gives ["a","b"]. A ":name" segment matches any non-empty
 * segment, and it is copied into params only once the whole route matches.
 */
package org.taldaza.ext.netty.server.web.handlers.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.taldaza.ext.netty.server.web.HttpServerConfig;
import org.taldaza.ext.netty.server.web.HttpServerContext;

/** Stand-in for the maker's library class (not served anywhere): routes of an HTTP server (method, path with ":name" segments) to handlers, written from the project's callers. */
public class RoutingHandler {

    /** A route's handler. */
    public interface Handler {
        void handle(HttpServerContext context);
    }

    /** A route (method, path pattern) waiting for its handler. */
    public static class Route {

        private final String _method;
        private final String[] _segments;
        private Handler _handler;

        private Route(String method, String path) {
            _method = method;
            _segments = segments(path);
        }

        public void handler(Handler handler) {
            _handler = handler;
        }

        // false when the path does not match; else the path parameters are put in params
        private boolean matches(String[] path, Map<String, String> params) {
            if (path.length != _segments.length) {
                return false;
            }
            for (int i = 0; i < path.length; i++) {
                final String segment = _segments[i];
                if (segment.startsWith(":") && segment.length() > 1) {
                    if (path[i].isEmpty()) {
                        return false;
                    }
                } else if (!segment.equals(path[i])) {
                    return false;
                }
            }
            for (int i = 0; i < path.length; i++) {
                if (_segments[i].startsWith(":") && _segments[i].length() > 1) {
                    params.put(_segments[i].substring(1), path[i]);
                }
            }
            return true;
        }
    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    // the settings of the server the routes belong to
    private final HttpServerConfig _config;
    private final List<Route> _routes;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public RoutingHandler(HttpServerConfig config) {
        _config = config;
        _routes = new CopyOnWriteArrayList<>();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * The handler of the first route matching the method (null: any method) and the path
     * (a trailing slash is not significant); the route's ":name" segments are put in params.
     * Null when none matches.
     */
    public Handler find(String method, String path, Map<String, String> params) {
        final String[] segments = segments(path);
        for (final Route route : _routes) {
            if (null != route._handler
                    && (null == method || null == route._method || route._method.equalsIgnoreCase(method))
                    && route.matches(segments, params)) {
                return route._handler;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------
    //                      p r o t e c t e d
    // ------------------------------------------------------------------------

    protected Route all(String path) {
        return this.add(null, path);
    }

    protected Route get(String path) {
        return this.add("GET", path);
    }

    protected Route post(String path) {
        return this.add("POST", path);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private Route add(String method, String path) {
        final Route route = new Route(method, path);
        _routes.add(route);
        return route;
    }

    private static String[] segments(String path) {
        String value = null != path ? path.trim() : "";
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value.isEmpty() ? new String[0] : value.split("/", -1);
    }

}
