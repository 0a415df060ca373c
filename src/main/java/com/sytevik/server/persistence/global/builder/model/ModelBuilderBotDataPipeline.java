/*
 * Models one stored data pipeline group: a named, described JSON item that holds an array of pipe
 * entries, each readable through the nested Pipeline wrapper. The wrapping constructor fills a
 * default name and description only when they are missing, and names pass through
 * Converter.toFileName both for the group and for each pipe. pipesArray creates the "pipes" field
 * on first read, and pipes() builds on it, turning each array entry into a Pipeline.
 */
package com.sytevik.server.persistence.global.builder.model;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.utils.Converter;

public class ModelBuilderBotDataPipeline extends BaseModelBuilderBotItemNamed {

    public static final String COLLECTION = "builder_bot_datapipelines";

    public static final String FLD_NAME = "name";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_PIPES = "pipes";

    // +----------------------------------------------------------------------+
    // | CONSTRUCTOR
    // +----------------------------------------------------------------------+

    public ModelBuilderBotDataPipeline() {
        // Defaults go through the overridden name(...), so "gr_pipeline" is converted like any
        // other name.
        name("gr_pipeline");
        description("This is a pipeline group");
    }

    /**
     * Only missing fields get defaults; a stored name or description is kept as it is.
     */
    public ModelBuilderBotDataPipeline(Object item) {
        super(item);
        // validate
        if (!super.has(FLD_NAME)) {
            name("gr_pipeline");
        }
        if (!super.has(FLD_DESCRIPTION)) {
            description("This is a pipeline group");
        }
    }

    // +----------------------------------------------------------------------+
    // | PROPS
    // +----------------------------------------------------------------------+

    @Override
    public ModelBuilderBotDataPipeline name(String value) {
        // Converts the name with Converter.toFileName before storing, as the other named models
        // here do.
        String valid_name = Converter.toFileName(value);
        super.name(valid_name);
        return this;
    }

    /**
     * An absent "pipes" field is written as an empty array before it is read, so a new group holds
     * an empty list after the first call.
     */
    public JSONArray pipesArray() {
        if (!super.has(FLD_PIPES)) {
            pipes(new JSONArray());
        }
        return super.getJSONArray(FLD_PIPES);
    }

    public ModelBuilderBotDataPipeline pipes(JSONArray value) {
        super.put(FLD_PIPES, value);
        return this;
    }

    // +----------------------------------------------------------------------+
    // | METHDODS
    // +----------------------------------------------------------------------+

    private Collection<Pipeline> pipes() {
        Collection<Pipeline> response = new LinkedList<>();
        JSONArray items = pipesArray();
        CollectionUtils.forEach(items, item -> {
            response.add(new Pipeline(item));
        });
        return response;
    }

    // +----------------------------------------------------------------------+
    // | Pipeline
    // +----------------------------------------------------------------------+

    public static class Pipeline extends JsonItem {

        /**
         * Only the name and script keys are private; datasource and action are public constants.
         */
        private static final String FLD_NAME = "name";
        public static final String FLD_DATASOURCE = "datasource";
        public static final String FLD_ACTION = "action";
        private static final String FLD_SCRIPT = "script";

        /**
         * Sets no defaults, so unlike the enclosing group a new pipe starts with none of its
         * fields present.
         */
        public Pipeline() {
        }

        public Pipeline(Object item) {
            super(item);
        }

        /**
         * True only when StringUtils.hasText accepts the stored script value.
         */
        public boolean isScript() {
            return StringUtils.hasText(script());
        }

        public String name() {
            return super.getString(FLD_NAME);
        }

        public Pipeline name(String value) {
            // Applies the same Converter.toFileName conversion as the group name.
            String valid_name = Converter.toFileName(value);
            super.put(FLD_NAME, valid_name);
            return this;
        }

        public String datasource() {
            return super.getString(FLD_DATASOURCE);
        }

        public Pipeline datasource(String value) {
            super.put(FLD_DATASOURCE, value);
            return this;
        }

        public String action() {
            return super.getString(FLD_ACTION);
        }

        public Pipeline action(String value) {
            super.put(FLD_ACTION, value);
            return this;
        }

        public String script() {
            return super.getString(FLD_SCRIPT);
        }

        public Pipeline script(String value) {
            super.put(FLD_SCRIPT, value);
            return this;
        }


    }


}
