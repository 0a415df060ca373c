/*
 * Models one stored semantic keyword entry: a language, name, position, array of expressions and a
 * value. Both constructors ensure a position, defaulting to 1, and the expression array is created
 * on first read. expression() turns the stored array into a String array through
 * JsonWrapper.toArrayOfString.
 */
package com.sytevik.server.persistence.global.builder.model;

import org.json.JSONArray;
import org.taldaza.commons.util.JsonWrapper;

/*
   {
      "lang": "es",
      "name": "ct.elevator.money",
      "pos": 1,
      "expression": [
        "ascensor",
        "elevador"
      ],
      "value": "ascensor"
   }
 */
public class ModelBuilderBotSemanticKeywords extends BaseModelBuilderBotItem {

    public static final String COLLECTION = "builder_bot_semantic_keywords";

    public static final String FLD_LANG = "lang";
    public static final String FLD_POS = "pos";
    public static final String FLD_NAME = "name";
    public static final String FLD_EXPRESSION = "expression";
    public static final String FLD_VALUE = "value";

    public ModelBuilderBotSemanticKeywords() {
        // Position starts at 1 here, while the translation model starts at 0.
        pos(1);
    }

    /**
     * Only a missing position is filled; other fields stay as stored.
     */
    public ModelBuilderBotSemanticKeywords(Object item) {
        super(item);
        // validate
        if (!super.has(FLD_POS)) {
            pos(1);
        }
    }



    // +----------------------------------------------------------------------+
    // | PROPS
    // +----------------------------------------------------------------------+


    public String lang() {
        return super.getString(FLD_LANG);
    }

    public ModelBuilderBotSemanticKeywords lang(String value) {
        super.put(FLD_LANG, value);
        return this;
    }

    public String name() {
        return super.getString(FLD_NAME);
    }

    public ModelBuilderBotSemanticKeywords name(String value) {
        super.put(FLD_NAME, value);
        return this;
    }

    public int pos() {
        return super.getInt(FLD_POS);
    }

    public ModelBuilderBotSemanticKeywords pos(int value) {
        super.put(FLD_POS, value);
        return this;
    }

    /**
     * Writes an empty array straight through put when the field is absent, so the item gains
     * "expression" on first read.
     */
    public JSONArray expressionArray() {
        if (!super.has(FLD_EXPRESSION)) {
            super.put(FLD_EXPRESSION, new JSONArray());
        }
        return super.getJSONArray(FLD_EXPRESSION);
    }

    public ModelBuilderBotSemanticKeywords expression(JSONArray value) {
        super.put(FLD_EXPRESSION, value);
        return this;
    }

    /**
     * For the sample above, the two expressions give a String array of length 2; a missing field
     * gives an empty array.
     */
    public String[] expression() {
        return JsonWrapper.toArrayOfString(expressionArray());
    }

    /**
     * No default is set, so the value stays absent until set.
     */
    public String value() {
        return super.getString(FLD_VALUE);
    }

    public ModelBuilderBotSemanticKeywords value(String value) {
        super.put(FLD_VALUE, value);
        return this;
    }

}
