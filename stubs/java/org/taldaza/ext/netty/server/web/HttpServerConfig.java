/*
 * Holds a server's port and static root; setters chain, and the root is stored absolute and
 * normalized, or null.
 */
package org.taldaza.ext.netty.server.web;

import java.nio.file.Path;

/** Stand-in for the maker's library class (not served anywhere): the settings of an HTTP or web-socket server (port, static root), written from the project's callers. */
public class HttpServerConfig {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private int _port;
    private Path _root;

    // ------------------------------------------------------------------------
    //                      p r o p e r t i e s
    // ------------------------------------------------------------------------

    public int port() {
        return _port;
    }

    public HttpServerConfig port(int value) {
        _port = value;
        return this;
    }

    /** Folder of static files served when no route matches (null: none). */
    Path root() {
        return _root;
    }

    public HttpServerConfig root(Path value) {
        _root = null != value ? value.toAbsolutePath().normalize() : null;
        return this;
    }

}
