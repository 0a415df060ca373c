/*
 * JSON-backed knowledge-base configuration that holds a "sites" array of site objects. sitesArray
 * creates an empty array when the key is absent, so even reading may add the key to the underlying
 * object. sites wraps each object entry as a BotConfigKnowledgeBaseSite, and hasSite compares only
 * URL hosts against those entries. siteLanguages returns an empty set as written.
 */
package com.sytevik.server.bot.engine.workspace.bot.models.config.knowledge;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;

public class BotConfigKnowledgeBase extends JsonItem {

    private final String FLD_SITES = "sites";

    // ------------------------------------------------------------------
    //  con
    // ------------------------------------------------------------------

    public BotConfigKnowledgeBase(JSONObject item) {
        // A null item becomes an empty object, so later reads never see a null backing object.
        super(null != item ? item : new JSONObject());
        init();
    }

    // ------------------------------------------------------------------
    //  public
    // ------------------------------------------------------------------

    public JSONArray sitesArray() {
        // Reading writes an empty array into the object, which then appears when it is serialised.
        if (!super.has(FLD_SITES)) {
            sites(new JSONArray());
        }
        return super.getJSONArray(FLD_SITES);
    }

    public BotConfigKnowledgeBase sites(JSONArray value) {
        super.put(FLD_SITES, value);
        return this;
    }

    public List<BotConfigKnowledgeBaseSite> sites() {
        final List<BotConfigKnowledgeBaseSite> response = new ArrayList<>();
        final JSONArray array = sitesArray();
        // Entries that are not JSON objects, such as plain strings, are skipped without error.
        CollectionUtils.forEach(array, item -> {
            if (item instanceof JSONObject) {
                response.add(new BotConfigKnowledgeBaseSite((JSONObject) item));
            }
        });
        return response;
    }

    /**
     * Verifica se esiste già una configurazione per un sito con quell'url
     *
     * @param surl Url del sito da verificare.
     * @return Restituisce true se esiste già una configurazione per il sito indicato.
     * In caso di eccezioni o discordanze, restituisce false.
     */
    public boolean hasSite(String surl) {
        try {
            final URL url = new URL(surl);
            List<BotConfigKnowledgeBaseSite> sites = sites();
            for (BotConfigKnowledgeBaseSite site : sites) {
                final URL check_url = new URL(site.url());
                if (check_url.getHost().equalsIgnoreCase(url.getHost())) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    public Set<String> siteLanguages() {
        // No site is consulted, so the result is always empty.
        Set<String> result = new HashSet<>();
        return result;
    }

    // ------------------------------------------------------------------
    //  private
    // ------------------------------------------------------------------

    private void init() {

    }

    // ------------------------------------------------------------------
    //  end - private
    // ------------------------------------------------------------------

}
