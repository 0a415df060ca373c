package org.taldaza.commons.network;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

/**
 * Stand-in for the maker's library class (not served anywhere): GET of a URL's content as text (java.net.http),
 * written from the project's callers.
 */
public class URLUtils {

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private URLUtils() {
    }

    /**
     * Body of the URL (redirects followed), decoded with the charset the response names, UTF-8 otherwise.
     *
     * @throws Exception on a malformed URL, a network error or a status other than 2xx
     */
    public static String getUrlContent(final String url) throws Exception {
        final HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(TIMEOUT)
                .build();
        final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .GET()
                .build();
        final HttpResponse<byte[]> response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        final int status = response.statusCode();
        if (status < 200 || status > 299) {
            throw new Exception("GET '" + url + "' answered HTTP " + status);
        }
        final Charset charset = charset(response.headers().firstValue("Content-Type").orElse(""));
        return new String(response.body(), charset);
    }

    private static Charset charset(final String content_type) {
        for (final String part : content_type.split(";")) {
            final String p = part.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                final String name = p.substring(8).replace("\"", "").trim();
                try {
                    return Charset.forName(name);
                } catch (Exception ignored) {
                    // unknown charset: fall back to UTF-8
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

}
