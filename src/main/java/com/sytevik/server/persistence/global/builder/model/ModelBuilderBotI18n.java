/*
 * Models one stored translation entry with a language, name, value and position, extending the
 * plain item base rather than the named one. Only the position gets a default of 0, set by either
 * constructor when it is missing.
 */
package com.sytevik.server.persistence.global.builder.model;

public class ModelBuilderBotI18n extends BaseModelBuilderBotItem {

    public static final String COLLECTION = "builder_bot_i18n";

    public static final String FLD_LANG = "lang";
    public static final String FLD_NAME = "name";
    public static final String FLD_VALUE = "value";
    public static final String FLD_POS = "pos";

    public ModelBuilderBotI18n() {
        // Position starts at 0 here, while the keyword model starts at 1.
        pos(0);
    }

    /**
     * Only a missing position is filled; lang, name and value stay absent until set.
     */
    public ModelBuilderBotI18n(Object item){
        super(item);
        // validate
        if (!super.has(FLD_POS)) {
            pos(0);
        }
    }


    // +----------------------------------------------------------------------+
    // | PROPS
    // +----------------------------------------------------------------------+


    public String lang() {
        return super.getString(FLD_LANG);
    }

    public ModelBuilderBotI18n lang(String value) {
        super.put(FLD_LANG, value);
        return this;
    }


    public String name() {
        return super.getString(FLD_NAME);
    }

    /**
     * Stored as given; unlike the named models, this name is not passed through
     * Converter.toFileName.
     */
    public ModelBuilderBotI18n name(String value) {
        super.put(FLD_NAME, value);
        return this;
    }

    public String value() {
        return super.getString(FLD_VALUE);
    }

    public ModelBuilderBotI18n value(String value) {
        super.put(FLD_VALUE, value);
        return this;
    }

    public int pos() {
        return super.getInt(FLD_POS);
    }

    public ModelBuilderBotI18n pos(int value) {
        super.put(FLD_POS, value);
        return this;
    }


}
