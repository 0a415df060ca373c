package org.taldaza.ext.html.web.webindexer;

import org.json.JSONArray;
import org.taldaza.commons.util.JsonItem;

/**
 * Stand-in for the maker's library class (not served anywhere): the settings of one site for WebIndexer, written from
 * the project's callers. Keys: "url" (where the crawl starts), "exclude" (URLs, paths or words to skip),
 * "key_size" (shortest keyword), "max_pages" (default 50), "max_depth" (links followed from the start page, default 2),
 * "page_key_limit", "channel_tags", "default_image", "update_existing".
 */
public class WebIndexerSettings extends JsonItem {

    private static final String FLD_URL = "url";
    private static final String FLD_EXCLUDE = "exclude";
    private static final String FLD_KEY_SIZE = "key_size";
    private static final String FLD_MAX_PAGES = "max_pages";
    private static final String FLD_MAX_DEPTH = "max_depth";
    private static final String FLD_PAGE_KEY_LIMIT = "page_key_limit";
    private static final String FLD_CHANNEL_TAGS = "channel_tags";
    private static final String FLD_DEFAULT_IMAGE = "default_image";
    private static final String FLD_UPDATE_EXISTING = "update_existing";

    private static final int DEF_KEY_SIZE = 4;
    private static final int DEF_MAX_PAGES = 50;
    private static final int DEF_MAX_DEPTH = 2;

    // ------------------------------------------------------------------------
    // c'tor
    // ------------------------------------------------------------------------

    public WebIndexerSettings() {
        super();
    }

    /** item: a JSONObject, its text, or another JsonItem (whose JSON is then shared). */
    public WebIndexerSettings(Object item) {
        super(item instanceof JsonItem ? ((JsonItem) item).json() : item);
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    /** Channel tags of the site's pages (empty when not set). */
    public JSONArray channelTags() {
        final Object value = super.get(FLD_CHANNEL_TAGS);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /** Image for pages that have none. */
    public String defaultImage() {
        return super.getString(FLD_DEFAULT_IMAGE, "");
    }

    /** Most keywords kept per page; 0 keeps them all. */
    public int pageKeyLimit() {
        return super.getInt(FLD_PAGE_KEY_LIMIT, 0);
    }

    /** Whether a page indexed before is indexed again. */
    public boolean updateExisting() {
        return super.getBoolean(FLD_UPDATE_EXISTING, false);
    }

    // ------------------------------------------------------------------------
    // p a c k a g e  (read by WebIndexer)
    // ------------------------------------------------------------------------

    String url() {
        return super.getString(FLD_URL, "");
    }

    JSONArray exclude() {
        final Object value = super.get(FLD_EXCLUDE);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    int keySize() {
        final int value = super.getInt(FLD_KEY_SIZE, DEF_KEY_SIZE);
        return value > 0 ? value : DEF_KEY_SIZE;
    }

    int maxPages() {
        final int value = super.getInt(FLD_MAX_PAGES, DEF_MAX_PAGES);
        return value > 0 ? value : DEF_MAX_PAGES;
    }

    int maxDepth() {
        final int value = super.getInt(FLD_MAX_DEPTH, DEF_MAX_DEPTH);
        return Math.max(0, value);
    }
}
