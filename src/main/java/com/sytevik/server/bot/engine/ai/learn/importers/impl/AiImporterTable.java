package com.sytevik.server.bot.engine.ai.learn.importers.impl;

import com.sytevik.server.bot.engine.ai.learn.importers.AbstractAiImporter;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.StringUtils;

/**
 * Imports rows given as column-to-value maps. Columns are matched to entity fields through
 * fieldMap(), and any other column becomes a document argument.
 */
public class AiImporterTable
        extends AbstractAiImporter<Collection<Map<String, String>>> {


    // constants

    private static final String FLD_LANG = "lang";

    private static final String FLD_UID = "uid";
    private static final String FLD_TITLE = "title";
    private static final String FLD_DESCRIPTION = "description";
    private static final String FLD_URL = "url";
    private static final String FLD_IMAGE = "image";

    private static final String[] FIELDS = new String[]{
            FLD_LANG,
            FLD_UID, FLD_TITLE, FLD_DESCRIPTION, FLD_URL, FLD_IMAGE
    };

    // fields

    // definisce un mapping tra i campi di default di questo importatore
    // ed i campi di input ricevuti dalle righe della tabella in ingresso
    // in modo da supportare trasparentemente formati di file diversi e da adattare
    // facilmente l'importeratore tabellare a formati custom.

    private final JsonItem _mapped_fields;
    /**
     * Expression lists per language and per argument name, looked up for every extra column during
     * the import.
     */
    private final ArgumentsLocalizable _mapped_arguments;


    // ctor

    public AiImporterTable(final String name) {
        super(name);
        _mapped_fields = new JsonItem();
        _mapped_arguments = new ArgumentsLocalizable();
        // Starts with an identity mapping, so each field reads the column with the same name until
        // fieldMap() is changed.
        init();
    }

    // api

    @Override
    public void start(Collection<Map<String, String>> rows) {
        if (null != rows) {
            rows.forEach(this::start);
        }
    }

    public void start(Map<String, String> row) {
        if (null != row) {
            importRow(row);
        }
    }

    // region public api

    public final JsonItem fieldMap() {
        return _mapped_fields;
    }

    public final ArgumentsLocalizable argumentMap() {
        return _mapped_arguments;
    }

    // endregion

    // region private api

    private void init() {
        for (String name : FIELDS) {
            _mapped_fields.put(name, name);
        }
    }

    /**
     * Reverse lookup from a column name to an entity field, ignoring case. Returns "" when the
     * column is not mapped.
     */
    private String entityFieldName(final String row_field) {
        final Set<String> keys = _mapped_fields.keys();
        for (String key : keys) {
            final String value = _mapped_fields.getString(key);
            if (value.equalsIgnoreCase(row_field)) {
                return key;
            }
        }
        return "";
    }

    private String rowFieldName(final String entity_field) {
        return _mapped_fields.getString(entity_field);
    }

    private String valueOf(final String entity_field, final Map<String, String> row) {
        return valueOf(entity_field, row, "");
    }

    /**
     * Returns def_val when the field has no column mapped, the row has no such column, or the
     * value is blank. An exact column-name match is preferred; otherwise case is ignored, as in
     * entityFieldName().
     */
    private String valueOf(
            final String entity_field,
            final Map<String, String> row,
            final String def_val) {

        String row_field = rowFieldName(entity_field);
        if (StringUtils.hasText(row_field)) {
            if (!row.containsKey(row_field)) {
                for (String row_key : row.keySet()) {
                    if (row_field.equalsIgnoreCase(row_key)) {
                        row_field = row_key;
                        break;
                    }
                }
            }
            if (row.containsKey(row_field)) {
                final String value = row.get(row_field);
                return StringUtils.hasText(value) ? value : def_val;
            }
        }
        return def_val;
    }

    private void importRow(final Map<String, String> row) {
        // genera il documento da questa riga
        final String uid = valueOf(FLD_UID, row).toLowerCase();
        // Rows without a uid produce no entity. The uid is lowercased, so values that differ only
        // in case give the same name and keyword.
        if (StringUtils.hasText(uid)) {
            // The row's lang column wins; otherwise the importer's own language is used.
            final String lang = valueOf(FLD_LANG, row, super.lang());
            final String title = valueOf(FLD_TITLE, row);
            final String description = valueOf(FLD_DESCRIPTION, row);
            final String url = valueOf(FLD_URL, row);
            final String image = valueOf(FLD_IMAGE, row);

            final ModelAiKnowledgeBase entity = new ModelAiKnowledgeBase();
            entity.name(uid);
            entity.lang(lang);
            entity.source("knowledge");
            entity.addKeyword(uid, 100.0);

            // add document
            if (StringUtils.hasText(title) && StringUtils.hasText(description) && StringUtils.hasText(image)) {
                entity.document().title(title);
                entity.document().description(description);
                entity.document().url(url);
                entity.document().image(image);
            } else {
                // Non-card rows keep only one text: the description if present, else the title.
                entity.document().text(StringUtils.hasText(description) ? description : title);
            }

            // add arguments
            row.keySet().forEach(row_key -> {
                // The column name is lowercased to form the argument name, so columns differing
                // only in case share the same settings.
                final String entity_field = entityFieldName(row_key);
                if (!StringUtils.hasText(entity_field)) {
                    // campo senza semantica:
                    // ne approfittiamo per definire gli argumenti del documento.
                    if (!CollectionUtils.contains(FIELDS, entity_field)) {
                        // solo i campi extra diventano argomenti
                        final String value = row.get(row_key);
                        if (StringUtils.hasText(value)) {
                            // get the arguments configured for this language
                            final ArgumentsLocalized argument_map = argumentMap().localized(lang);
                            // get the definition of this argument  and get all the expressions associated to this
                            final JSONArray expressions = argument_map.settings(row_key.toLowerCase()).expressions();
                            // aggiunge l'argomento
                            // nota: l'argomento viene sempre e comunque inserito all'interno della mappa arguments for documento
                            // in modo da consentire sempre la disambiguazione tra documenti anche quando non hanno regole di mapping
                            entity.addArgument(
                                    row_key.toLowerCase(),
                                    JsonWrapper.toArrayOfString(expressions),
                                    value);
                        }
                    }
                }
            });

            // compute key
            final String key = entity.calculateUid();
            // The key is computed only after the document and the arguments are filled in.
            entity.key(key);
            // invia l'item generato
            super.doItem(entity);
        }
    }

    // endregion

    // mappa le variabili di argomento e i loro sinonimi classificati per lingua
    public static class ArgumentsLocalizable extends JsonItem {

        public ArgumentsLocalizable() {
            super();
        }

        public ArgumentsLocalizable(Object item) {
            super(item);
        }

        /**
         * Creates an empty object for an unknown language instead of returning null.
         */
        public ArgumentsLocalized localized(final String lang) {
            if (!super.has(lang)) {
                super.put(lang, new JSONObject());
            }
            return new ArgumentsLocalized(super.getJSONObject(lang));
        }

    }

    public static class ArgumentsLocalized extends JsonItem {

        public ArgumentsLocalized() {
            super();
        }

        public ArgumentsLocalized(Object item) {
            super(item);
        }

        public ArgumentsSettings settings(final String argument_name) {
            if (!super.has(argument_name)) {
                super.put(argument_name, new JSONObject());
            }
            return new ArgumentsSettings(super.getJSONObject(argument_name));
        }
    }

    public static class ArgumentsSettings extends JsonItem {

        private static final String FLD_EXPRESSIONS = "expressions";

        public ArgumentsSettings() {
            super();
        }

        public ArgumentsSettings(Object item) {
            super(item);
        }

        // expressions

        public JSONArray expressions() {
            if (!super.has(FLD_EXPRESSIONS)) {
                super.put(FLD_EXPRESSIONS, new JSONArray());
            }
            return super.getJSONArray(FLD_EXPRESSIONS);
        }
    }

}
