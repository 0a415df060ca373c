/*
 * Models one stored script as a named JSON item with a name, description and body text. The
 * wrapping constructor fills the name and description only when absent, and the no-argument one
 * sets both.
 */
package com.sytevik.server.persistence.global.builder.model;

public class ModelBuilderBotScript extends BaseModelBuilderBotItemNamed {

    public static final String COLLECTION = "builder_bot_scripts";

    public static final String FLD_NAME = "name";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_BODY = "body";


    // +----------------------------------------------------------------------+
    // | CONSTRUCTOR
    // +----------------------------------------------------------------------+

    public ModelBuilderBotScript() {
        // Sets the name with the inherited name(...) directly, as this class does not override it.
        name("index");
        description("Main index.js file");
    }

    /**
     * Keeps stored values and fills only a missing name or description.
     */
    public ModelBuilderBotScript(Object item) {
        super(item);
        // validate
        if (!super.has(FLD_NAME)) {
            name("index");
        }
        if (!super.has(FLD_DESCRIPTION)) {
            description("Main index.js file");
        }
    }

    // +----------------------------------------------------------------------+
    // | PROPS
    // +----------------------------------------------------------------------+


    public String body() {
        // The body gets no default, so it stays absent until set.
        return super.getString(FLD_BODY);
    }

    public ModelBuilderBotScript body(String value) {
        super.put(FLD_BODY, value);
        return this;
    }


}
