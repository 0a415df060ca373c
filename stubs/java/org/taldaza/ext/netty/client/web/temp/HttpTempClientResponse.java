package org.taldaza.ext.netty.client.web.temp;

/** Stand-in for the maker's library class (not served anywhere): the body of an answer to HttpTempClient, written from the project's callers. */
public class HttpTempClientResponse {

    private final byte[] _content;

    HttpTempClientResponse(final byte[] content) {
        _content = null != content ? content : new byte[0];
    }

    /**
     * The body's bytes (empty when there is no body).
     */
    public byte[] content() {
        return _content;
    }
}
