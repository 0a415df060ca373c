/*
 * JSON-backed configuration of one knowledge-base site, stored under the keys url, exclude,
 * key_size, lang, default_image, intro_block and view_online_button_text. Each field pairs a
 * getter that reads its key with a setter that puts the value and returns this, so calls can be
 * chained. exclude is the only getter that creates its key, with an empty array, when it is
 * missing. The others read straight through JsonItem getString or getInt.
 */
package com.sytevik.server.bot.engine.workspace.bot.models.config.knowledge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class BotConfigKnowledgeBaseSite extends JsonItem {

    private final String FLD_URL = "url";
    private final String FLD_EXCLUDE = "exclude";
    private final String FLD_KEY_SIZE = "key_size";
    private final String FLD_LANG = "lang";
    private final String FLD_DEFAULT_IMAGE = "default_image";
    private final String FLD_INTRO_BLOCK = "intro_block";
    private static final String FLD_VIEW_ONLINE_BUTTON_TEXT = "view_online_button_text";

    // ------------------------------------------------------------------
    //  con
    // ------------------------------------------------------------------

    public BotConfigKnowledgeBaseSite(JSONObject item) {
        // A null item becomes an empty object, so a site can be built from scratch and filled
        // through the setters.
        super(null != item ? item : new JSONObject());
        init();
    }

    // ------------------------------------------------------------------
    //  public
    // ------------------------------------------------------------------

    public String lang() {
        return super.getString(FLD_LANG);
    }

    public BotConfigKnowledgeBaseSite lang(String value) {
        // Setters chain, for example new
        // BotConfigKnowledgeBaseSite(null).url(u).lang("it").keySize(3) builds a complete entry in
        // one expression.
        super.put(FLD_LANG, value);
        return this;
    }

    public String defaultImage() {
        return super.getString(FLD_DEFAULT_IMAGE);
    }

    public BotConfigKnowledgeBaseSite defaultImage(String value) {
        super.put(FLD_DEFAULT_IMAGE, value);
        return this;
    }

    public String introBlock() {
        return super.getString(FLD_INTRO_BLOCK);
    }

    public BotConfigKnowledgeBaseSite introBlock(String value) {
        super.put(FLD_INTRO_BLOCK, value);
        return this;
    }

    public String viewOnlineButtonText() {
        return super.getString(FLD_VIEW_ONLINE_BUTTON_TEXT);
    }

    public BotConfigKnowledgeBaseSite viewOnlineButtonText(String value) {
        super.put(FLD_VIEW_ONLINE_BUTTON_TEXT, value);
        return this;
    }

    public String url() {
        return super.getString(FLD_URL);
    }

    public BotConfigKnowledgeBaseSite url(String value) {
        super.put(FLD_URL, value);
        return this;
    }

    public JSONArray exclude() {
        // Like sitesArray in the parent config, reading adds an empty "exclude" array to the
        // object when the key is absent.
        if (!super.has(FLD_EXCLUDE)) {
            exclude(new JSONArray());
        }
        return super.getJSONArray(FLD_EXCLUDE);
    }

    public BotConfigKnowledgeBaseSite exclude(JSONArray value) {
        super.put(FLD_EXCLUDE, value);
        return this;
    }

    public int keySize() {
        // The value is read as an int through JsonItem getInt and is never created when missing,
        // unlike exclude.
        return super.getInt(FLD_KEY_SIZE);
    }

    public BotConfigKnowledgeBaseSite keySize(int value) {
        // The value is stored as a JSON number under "key_size".
        super.put(FLD_KEY_SIZE, value);
        return this;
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
