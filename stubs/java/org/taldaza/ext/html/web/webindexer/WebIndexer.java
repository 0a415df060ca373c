package org.taldaza.ext.html.web.webindexer;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.taldaza.ext.html.web.WebKeywordDetector;

/**
 * Stand-in for the maker's library class (not served anywhere): crawls the sites it is given with jsoup (same host,
 * breadth first, within each site's limits) and hands every page's keywords, title, description, image, date and url
 * to the hooks a subclass overrides, written from the project's callers.
 */
public class WebIndexer {

    // ------------------------------------------------------------------------
    // c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String USER_AGENT = "Mozilla/5.0 (compatible; WebIndexer/1.0)";
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_DESCRIPTION = 300;
    private static final Pattern SKIP_EXTENSIONS = Pattern.compile(
            ".*\\.(?:pdf|zip|gz|rar|7z|jpe?g|png|gif|webp|svg|ico|bmp|mp[34]|avi|mov|wav|ogg|css|js|json|xml|docx?|xlsx?|pptx?|exe|dmg)$",
            Pattern.CASE_INSENSITIVE);

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    private final List<JSONObject> _sites;

    // ------------------------------------------------------------------------
    // c'tor
    // ------------------------------------------------------------------------

    /** settings: one JSON object per site (see WebIndexerSettings); anything else in the array is skipped. */
    public WebIndexer(JSONArray settings) {
        _sites = new ArrayList<>();
        if (null != settings) {
            for (int i = 0; i < settings.length(); i++) {
                final Object item = settings.opt(i);
                if (item instanceof JSONObject) {
                    _sites.add((JSONObject) item);
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Starts indexing in the background and returns at once. All the sites of this call form one task group; each
     * site is one task: onTaskStarted, then onTaskIndex per page (onTaskError per page that fails), then
     * onTaskFinished with the pages indexed. Anything else that fails goes to onError.
     */
    public void startIndexing() {
        final String task_group_id = UUID.randomUUID().toString();
        final List<JSONObject> sites = new ArrayList<>(_sites);
        final Thread thread = new Thread(() -> {
            for (final JSONObject site : sites) {
                try {
                    this.index(task_group_id, site);
                } catch (Throwable t) {
                    this.error(t);
                }
            }
        }, "web-indexer-" + task_group_id);
        thread.setDaemon(true);
        thread.start();
    }

    // ------------------------------------------------------------------------
    // p r o t e c t e d  (hooks)
    // ------------------------------------------------------------------------

    protected void onError(Throwable t) {
    }

    protected void onTaskError(String taskGroupId, String taskId, String url, Throwable t) {
    }

    protected void onTaskStarted(String taskGroupId, String taskId, WebIndexerSettings setting) {
    }

    protected void onTaskFinished(String taskGroupId, String taskId, Set<URL> paths) {
    }

    protected void onTaskIndex(String taskGroupId, String taskId, WebIndexerSettings setting, Map<String, Double> keywords,
                               String title, String description, String image, Date date, String url) {
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private void index(String task_group_id, JSONObject site) {
        final String task_id = UUID.randomUUID().toString();
        // each task works on its own copy: the hooks may add fields to it
        final WebIndexerSettings setting = new WebIndexerSettings(new JSONObject(site.toString()));
        final Set<URL> indexed = new LinkedHashSet<>();
        this.onTaskStarted(task_group_id, task_id, setting);
        try {
            final URL start;
            try {
                start = new URL(setting.url());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Invalid site url: '" + setting.url() + "'", e);
            }
            final List<String> exclude = new ArrayList<>();
            final JSONArray exclude_array = setting.exclude();
            for (int i = 0; i < exclude_array.length(); i++) {
                final String value = exclude_array.optString(i, "").trim();
                if (!value.isEmpty()) {
                    exclude.add(value);
                }
            }
            final WebKeywordDetector detector = new WebKeywordDetector();
            detector.minKeywordSize(setting.keySize());

            final Set<String> seen = new HashSet<>();
            final Deque<Object[]> queue = new ArrayDeque<>();
            queue.add(new Object[]{normalize(start.toString()), 0});
            seen.add(normalize(start.toString()));
            int fetched = 0;
            while (!queue.isEmpty() && fetched < setting.maxPages()) {
                final Object[] next = queue.poll();
                final String url = (String) next[0];
                final int depth = (Integer) next[1];
                fetched++;
                try {
                    final Connection.Response response = Jsoup.connect(url)
                            .userAgent(USER_AGENT)
                            .timeout(TIMEOUT_MS)
                            .followRedirects(true)
                            .execute();
                    final Document doc = response.parse();
                    final URL page_url = response.url();
                    if (!sameHost(start, page_url)) {
                        continue;
                    }
                    if (this.indexPage(task_group_id, task_id, setting, detector, doc, response, page_url)) {
                        indexed.add(page_url);
                    }
                    if (depth < setting.maxDepth()) {
                        for (final Element link : doc.select("a[href]")) {
                            final String href = normalize(link.absUrl("href"));
                            if (href.isEmpty() || seen.contains(href)) {
                                continue;
                            }
                            seen.add(href);
                            if (follow(start, href, exclude)) {
                                queue.add(new Object[]{href, depth + 1});
                            }
                        }
                    }
                } catch (UnsupportedMimeTypeException ignored) {
                    // not a page (a file behind a plain link): nothing to index
                } catch (Throwable t) {
                    this.taskError(task_group_id, task_id, url, t);
                }
            }
        } catch (Throwable t) {
            this.taskError(task_group_id, task_id, setting.url(), t);
        } finally {
            this.onTaskFinished(task_group_id, task_id, indexed);
        }
    }

    private boolean indexPage(String task_group_id, String task_id, WebIndexerSettings setting, WebKeywordDetector detector,
                              Document doc, Connection.Response response, URL page_url) {
        final String title = first(meta(doc, "og:title"), doc.title());
        String description = first(meta(doc, "description"), meta(doc, "og:description"));
        if (description.isEmpty()) {
            final Element paragraph = doc.selectFirst("p");
            description = null != paragraph ? paragraph.text() : "";
        }
        if (description.length() > MAX_DESCRIPTION) {
            description = description.substring(0, MAX_DESCRIPTION).trim() + "...";
        }
        String image = meta(doc, "og:image");
        if (image.isEmpty()) {
            final Element img = doc.selectFirst("img[src]");
            image = null != img ? img.absUrl("src") : "";
        } else {
            final Element og = doc.selectFirst("meta[property=og:image], meta[name=og:image]");
            final String abs = null != og ? og.absUrl("content") : "";
            image = abs.isEmpty() ? image : abs;
        }
        final Date date = date(doc, response);
        // the title and description weigh more than the rest of the page
        final String body = null != doc.body() ? doc.body().text() : "";
        final String text = String.join(" ", title, title, description, meta(doc, "keywords"), body);
        final Map<String, Double> keywords = detector.level(detector.detect(text));
        if (keywords.isEmpty()) {
            return false;
        }
        this.onTaskIndex(task_group_id, task_id, setting, keywords, title, description, image, date, page_url.toString());
        return true;
    }

    private void taskError(String task_group_id, String task_id, String url, Throwable t) {
        try {
            this.onTaskError(task_group_id, task_id, url, t);
        } catch (Throwable err) {
            this.error(err);
        }
    }

    private void error(Throwable t) {
        try {
            this.onError(t);
        } catch (Throwable ignored) {
            // the error hook itself failed: nothing left to tell
        }
    }

    private static boolean follow(URL start, String href, List<String> exclude) {
        final URL url;
        try {
            url = new URL(href);
        } catch (MalformedURLException e) {
            return false;
        }
        if (!url.getProtocol().startsWith("http") || !sameHost(start, url) || SKIP_EXTENSIONS.matcher(url.getPath()).matches()) {
            return false;
        }
        for (final String item : exclude) {
            if (item.contains("://") ? href.startsWith(item)
                    : item.startsWith("/") ? url.getPath().startsWith(item)
                    : href.contains(item)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameHost(URL a, URL b) {
        return strip(a.getHost()).equalsIgnoreCase(strip(b.getHost()));
    }

    private static String strip(String host) {
        return host.toLowerCase(Locale.ROOT).startsWith("www.") ? host.substring(4) : host;
    }

    /** The url without its #fragment. */
    private static String normalize(String url) {
        final int hash = null != url ? url.indexOf('#') : -1;
        return null == url ? "" : (hash >= 0 ? url.substring(0, hash) : url).trim();
    }

    private static String meta(Document doc, String name) {
        final Element element = doc.selectFirst("meta[name=" + name + "], meta[property=" + name + "]");
        return null != element ? element.attr("content").trim() : "";
    }

    private static String first(String... values) {
        for (final String value : values) {
            if (null != value && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /** Publication date of the page: its meta tags, a time element, the Last-Modified header, else now. */
    private static Date date(Document doc, Connection.Response response) {
        final Element time = doc.selectFirst("time[datetime]");
        final String value = first(
                meta(doc, "article:published_time"),
                meta(doc, "article:modified_time"),
                meta(doc, "date"),
                null != time ? time.attr("datetime") : "");
        if (!value.isEmpty()) {
            try {
                return Date.from(OffsetDateTime.parse(value).toInstant());
            } catch (Exception ignored) {
                try {
                    return Date.from(LocalDate.parse(value.length() >= 10 ? value.substring(0, 10) : value)
                            .atStartOfDay(ZoneId.systemDefault()).toInstant());
                } catch (Exception ignored2) {
                    // not a date we can read: try the next source
                }
            }
        }
        final String modified = response.header("Last-Modified");
        if (null != modified) {
            try {
                return Date.from(ZonedDateTime.parse(modified, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
            } catch (Exception ignored) {
                // unreadable header: now
            }
        }
        return new Date();
    }
}
