/*
 * Models one stored data source as a named JSON item with a type, connection string, inline data
 * array and optional script. The wrapping constructor fills the name and description only if
 * absent, names go through Converter.toFileName, and the data array is created on first read.
 * isScript and isDataFile classify the source from its script text and its type.
 */
package com.sytevik.server.persistence.global.builder.model;

import org.json.JSONArray;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.utils.Converter;

public class ModelBuilderBotDataSource extends BaseModelBuilderBotItemNamed {

    public static final String COLLECTION = "builder_bot_datasources";

    public static final String FLD_NAME = "name";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_TYPE = "type";
    public static final String FLD_CONNECTION = "connection";
    public static final String FLD_DATA = "data";
    public static final String FLD_SCRIPT = "script";

    // - data source type -
    public static final String DATA_FILE_TYPE = "datafile";
    public static final String DATA_FILE_PATH = "datafiles/";


    // +----------------------------------------------------------------------+
    // | CONSTRUCTOR
    // +----------------------------------------------------------------------+

    public ModelBuilderBotDataSource() {
        // Uses the overridden name(...), so the empty default is also converted.
        name("");
        description("This is a datasource");
    }

    /**
     * Only name and description get defaults; type, connection, data and script stay absent until
     * set.
     */
    public ModelBuilderBotDataSource(Object item) {
        super(item);
        // validate
        if (!super.has(FLD_NAME)) {
            name("");
        }
        if (!super.has(FLD_DESCRIPTION)) {
            description("This is a datasource");
        }
    }


    // +----------------------------------------------------------------------+
    // | PROPS
    // +----------------------------------------------------------------------+

    public boolean isScript() {
        // True only when StringUtils.hasText accepts the script value.
        return StringUtils.hasText(script());
    }

    public boolean isDataFile() {
        // Compares case-insensitively with the constant on the left, so "DataFile" and "DATAFILE"
        // both match, and a null type gives false.
        return DATA_FILE_TYPE.equalsIgnoreCase(type());
    }

    @Override
    public ModelBuilderBotDataSource name(String value) {
        // Converts the name with Converter.toFileName before storing it.
        String valid_name = Converter.toFileName(value);
        super.name(valid_name);
        return this;
    }

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public ModelBuilderBotDataSource type(String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    public String connection() {
        return super.getString(FLD_CONNECTION);
    }

    public ModelBuilderBotDataSource connection(String value) {
        super.put(FLD_CONNECTION, value);
        return this;
    }

    /**
     * A missing "data" field is stored as an empty array before reading, so the item holds the
     * field afterwards.
     */
    public JSONArray data() {
        if (!super.has(FLD_DATA)) {
            data(new JSONArray());
        }
        return super.getJSONArray(FLD_DATA);
    }

    public ModelBuilderBotDataSource data(JSONArray value) {
        super.put(FLD_DATA, value);
        return this;
    }

    public String script() {
        return super.getString(FLD_SCRIPT);
    }

    public ModelBuilderBotDataSource script(String value) {
        super.put(FLD_SCRIPT, value);
        return this;
    }

}
