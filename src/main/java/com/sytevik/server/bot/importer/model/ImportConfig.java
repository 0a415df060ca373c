/*
 * Reads an import configuration from a JSON item through typed getters keyed by fixed field names:
 * the import kind, the language, the bot id and the CSV settings. The kind checks compare the type
 * field against the two type constants ignoring case, so "KB" and "kb" both count as a knowledge
 * base. The CSV field and argument maps come back wrapped in new JsonItem objects. The separator
 * falls back to ";" when its field is absent.
 */
package com.sytevik.server.bot.importer.model;

import org.taldaza.commons.util.JsonItem;

public class ImportConfig extends JsonItem {

    /**
     * File name constant for this configuration; the class itself only holds the name and reads
     * nothing from disk.
     */
    public static final String FILE_NAME = "config.json";

    // bot type
    public final static String TYPE_KNOWLEDGE_BASE = "kb";
    public final static String TYPE_BOT = "bot";

    // fields
    private final static String FLD_TYPE = "type";
    private final static String FLD_LANG = "lang";
    private final static String FLD_BOT_ID = "bot_id";
    private final static String FLD_CSV_SEPARATOR = "csv_separator";
    private final static String FLD_CSV_FIELDS_MAP = "csv_fields_map";
    private final static String FLD_CSV_ARGUMENTS_MAP = "csv_arguments_map";

    // -------------------------------------------------------------------------
    // c'tor
    // -------------------------------------------------------------------------

    public ImportConfig(final Object item) {
        super(item);
    }

    public boolean isTypeKnowledgeBase() {
        return this.type().equalsIgnoreCase(TYPE_KNOWLEDGE_BASE);
    }

    public boolean isTypeBot() {
        return this.type().equalsIgnoreCase(TYPE_BOT);
    }

    // -------------------------------------------------------------------------
    // public
    // -------------------------------------------------------------------------

    /**
     * get the type
     *
     * @return string
     */
    public String type() {
        return super.getString(FLD_TYPE);
    }

    /**
     * get the language
     *
     * @return string
     */
    public String lang() {
        return super.getString(FLD_LANG);
    }

    /**
     * get the bot id
     *
     * @return string
     */
    public String botId() {
        return super.getString(FLD_BOT_ID);
    }

    /**
     * gets the csv separation character(s)
     *
     * @return string, ";" by default
     */
    public String csvSeparator() {
        return super.getString(FLD_CSV_SEPARATOR, ";");
    }

    /**
     * get the csv field map configuration
     *
     * @return json object
     */
    public JsonItem csvFieldsMap() {
        // Each call builds a new wrapper over the nested object, so callers get a fresh JsonItem
        // rather than a cached one.
        return new JsonItem(super.getJSONObject(FLD_CSV_FIELDS_MAP));
    }

    /**
     * get the csv arguments map configuration
     *
     * @return json object
     */
    public JsonItem csvArgumentsMap() {
        return new JsonItem(super.getJSONObject(FLD_CSV_ARGUMENTS_MAP));
    }

}
