package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.taldaza.commons.async.future.Task;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.logging.ILogEmitter;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.client.web.HttpClient;
import org.taldaza.ext.netty.client.web.HttpClientResponse;

public class DataLoader {

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    private static final String FILE = "file://";
    private final AbstractConnDriver _driver;
    private final ILogEmitter _logger;

    // ------------------------------------------------------------------------
    // c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public DataLoader(AbstractConnDriver driver) {
        _driver = driver;
        // Without a driver, a plain log emitter is used. load() still needs a driver, but
        // load(String) and the file fallbacks below work without one.
        _logger = null != _driver
                ? _driver.botLogger()
                : new AbstractLogEmitter();
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    public String load() {
        final String str_conn = _driver.connection().toString();
        return load(str_conn);
    }

    public String load(final String str_conn) {
        try {

            if (isFileConnection(str_conn))
                return loadFromFile(str_conn);
            else if (isObjectConnection(str_conn))
                return "[]";
            else
                // load as url
                return loadFromUrl(str_conn);

        } catch (Throwable t) {
            _logger.error("DataLoader.load", t);
        }
        return "[]";
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private boolean isFileConnection() {
        return isFileConnection(_driver.connection().toString());
    }

    private boolean isFileConnection(final String value) {
        return value.startsWith(FILE);
    }

    private boolean isObjectConnection() {
        return isObjectConnection(_driver.connection().toString());
    }

    private boolean isObjectConnection(final String value) {
        return StringUtils.isJSONObject(value);
    }

    private String loadFromFile(final String raw_path) throws Exception {
        String relative_path = raw_path.replace(FILE, "");
        final String root = null != _driver ? _driver.bot().root() : PathUtils.getAbsolutePath(".");
        final String encoding = null != _driver ? _driver.bot().config().encoding() : "UTF-8";
        String path = PathUtils.combine(root, relative_path);
        if (isInsideRoot(root, path) && FileUtils.exists(path)) {
            String text = FileUtils.readFileToString(new File(path), encoding);
            // A file that exists but does not hold JSON-array text also yields an empty array.
            if (StringUtils.isJSONArray(text))
                return text;
        }
        // not found, return empty array
        return "[]";
    }

    private static boolean isInsideRoot(final String root, final String path) {
        final Path base = Paths.get(null != root ? root : "").toAbsolutePath().normalize();
        final Path target = Paths.get(path).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /bots/ab does not count as inside
        // /bots/a.
        return target.startsWith(base);
    }

    private String loadFromUrl(final String url) throws Exception {
        return get(url);
    }

    private String get(final String url) throws Exception {
        // The HTTP client reports through callbacks. Wiring them to the task's fail and success
        // lets task.get() hand back the response.
        final Task<HttpClientResponse> task = new Task<HttpClientResponse>((t) -> {
            HttpClient client = new HttpClient();
            client.fail(t::fail);
            client.success(t::success);
            client.url(url);
            // Response text is always decoded as UTF-8. The bot's configured encoding applies only
            // to file reads.
            client.encoding("UTF-8");
            client.get().execute();
        });
        final HttpClientResponse response = task.get();
        if (null != response) {
            return response.contentAsString();
        }
        return null;
    }

}
