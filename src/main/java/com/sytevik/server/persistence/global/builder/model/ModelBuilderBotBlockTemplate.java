/*
 * Models one stored block template as a JSON-backed named item with an index, a repeat mode, a
 * name, a description and a template array. Both constructors leave index, repeat, name and
 * description set: the no-argument one sets every default, while the wrapping one fills only the
 * fields the given item lacks. Setters store into the underlying item and return this so calls can
 * be chained.
 */
package com.sytevik.server.persistence.global.builder.model;

import org.json.JSONArray;
import org.taldaza.ext.script.utils.Converter;

public class ModelBuilderBotBlockTemplate extends BaseModelBuilderBotItemNamed {

    public static final String COLLECTION = "builder_bot_templates";

    public static final String FLD_NAME = "name";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_INDEX = "index";
    public static final String FLD_REPEAT = "repeat";
    public static final String FLD_TEMPLATE = "template";

    // - repeat values -
    public static final String REPEAT_TEMPLATE = "template";
    /**
     * Values for FLD_REPEAT; REPEAT_TEMPLATE is the one both constructors use as the default.
     */
    public static final String REPEAT_ELEMENTS = "elements";
    public static final String REPEAT_BUTTONS = "buttons";


    /**
     * Calls name(""), which goes through the override below, so even the default name passes
     * through Converter.toFileName.
     */
    public ModelBuilderBotBlockTemplate() {
        index(0);
        repeat(REPEAT_TEMPLATE);
        name("");
        description("");
    }

    /**
     * Existing fields are kept; for example, an item holding only index 3 keeps 3 and gains repeat
     * "template", an empty name and an empty description.
     */
    public ModelBuilderBotBlockTemplate(Object item) {
        super(item);
        // validate
        if (!super.has(FLD_INDEX)) {
            index(0);
        }
        if (!super.has(FLD_REPEAT)) {
            repeat(REPEAT_TEMPLATE);
        }
        if (!super.has(FLD_NAME)) {
            name("");
        }
        if (!super.has(FLD_DESCRIPTION)) {
            description("");
        }
    }

    // +----------------------------------------------------------------------+
    // | PROPS
    // +----------------------------------------------------------------------+

    @Override
    public ModelBuilderBotBlockTemplate name(String value) {
        // Every name, including the constructor defaults, is converted by Converter.toFileName
        // before the base class stores it.
        String valid_name = Converter.toFileName(value);
        super.name(valid_name);
        return this;
    }

    public int index() {
        return super.getInt(FLD_INDEX);
    }

    public ModelBuilderBotBlockTemplate index(int value) {
        super.put(FLD_INDEX, value);
        return this;
    }

    public String repeat() {
        return super.getString(FLD_REPEAT);
    }

    public ModelBuilderBotBlockTemplate repeat(String value) {
        super.put(FLD_REPEAT, value);
        return this;
    }

    /**
     * When the field is absent, an empty array is stored first, so the read below finds the field
     * and the item then contains "template".
     */
    public JSONArray templateArray() {
        if (!super.has(FLD_TEMPLATE)) {
            template(new JSONArray());
        }
        return super.getJSONArray(FLD_TEMPLATE);
    }

    public ModelBuilderBotBlockTemplate template(JSONArray value) {
        super.put(FLD_TEMPLATE, value);
        return this;
    }

}
