package org.taldaza.ext.netty.client.web;

import java.nio.charset.Charset;

/** Stand-in for the maker's library class (not served anywhere): an HTTP answer (status and body) as HttpClient gives it, written from the project's callers. */
public class HttpClientResponse {

    private final int _status;
    private final byte[] _content;
    private final Charset _charset;

    HttpClientResponse(final int status, final byte[] content, final Charset charset) {
        _status = status;
        _content = null != content ? content : new byte[0];
        _charset = charset;
    }

    /**
     * The body's bytes (empty when there is no body).
     */
    public byte[] content() {
        return _content;
    }

    /**
     * The body as text, in the client's encoding (else the answer's charset, else UTF-8).
     */
    public String contentAsString() {
        return new String(_content, _charset);
    }

    @Override
    public String toString() {
        return "HTTP " + _status + " (" + _content.length + " bytes)";
    }
}
