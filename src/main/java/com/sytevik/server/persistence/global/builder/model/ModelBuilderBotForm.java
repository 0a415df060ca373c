/*
 * Models one stored form as a named JSON item holding a name, description and a form object. The
 * wrapping constructor adds a default name and description only if missing, and names pass through
 * Converter.toFileName.
 */
package com.sytevik.server.persistence.global.builder.model;

import org.json.JSONObject;
import org.taldaza.ext.script.utils.Converter;

public class ModelBuilderBotForm extends BaseModelBuilderBotItemNamed {

    public static final String COLLECTION = "builder_bot_forms";

    public static final String FLD_NAME = "name";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_FORM = "form";


    // +----------------------------------------------------------------------+
    // | CONSTRUCTOR
    // +----------------------------------------------------------------------+

    public ModelBuilderBotForm() {
        // The empty default name goes through the override, so it is converted too.
        name("");
        description("This is a form");
    }

    /**
     * Keeps any stored name and description and fills only the absent ones.
     */
    public ModelBuilderBotForm(Object item) {
        super(item);
        // validate
        if (!super.has(FLD_NAME)) {
            name("");
        }
        if (!super.has(FLD_DESCRIPTION)) {
            description("This is a form");
        }
    }

    // +----------------------------------------------------------------------+
    // | PROPS
    // +----------------------------------------------------------------------+

    @Override
    public ModelBuilderBotForm name(String value) {
        // Converts the name with Converter.toFileName before storing.
        String valid_name = Converter.toFileName(value);
        super.name(valid_name);
        return this;
    }

    /**
     * Unlike the array getters in this package, this read does not create the field when it is
     * absent.
     */
    public JSONObject form() {
        return super.getJSONObject(FLD_FORM);
    }

    public ModelBuilderBotForm form(JSONObject value) {
        super.put(FLD_FORM, value);
        return this;
    }


}
