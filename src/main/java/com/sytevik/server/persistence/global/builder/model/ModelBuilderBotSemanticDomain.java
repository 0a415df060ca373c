/*
 * Models one stored semantic domain: a language, a name and an array of expressions. No
 * constructor sets defaults, and the expression array is created on first read. expression() turns
 * the stored array into a String array through JsonWrapper.toArrayOfString.
 */
package com.sytevik.server.persistence.global.builder.model;

import org.json.JSONArray;
import org.taldaza.commons.util.JsonWrapper;

/*
  {
    "lang": "es",
    "name": "ask.repeat",
    "expression": [
        "repite",
        "repite eso",
        "repite finalQuestion"
    ]
  }
*/
public class ModelBuilderBotSemanticDomain extends BaseModelBuilderBotItem {

    /**
     * Collection name, alongside the field keys below.
     */
    public static final String COLLECTION = "builder_bot_semantic_domains";

    public static final String FLD_LANG = "lang";
    public static final String FLD_NAME = "name";
    public static final String FLD_EXPRESSION = "expression";


    // +----------------------------------------------------------------------+
    // | CONSTRUCTOR
    // +----------------------------------------------------------------------+

    public ModelBuilderBotSemanticDomain() {
    }

    public ModelBuilderBotSemanticDomain(Object item) {
        super(item);
    }

    // +----------------------------------------------------------------------+
    // | PROPS
    // +----------------------------------------------------------------------+

    public String lang() {
        return super.getString(FLD_LANG);
    }

    public ModelBuilderBotSemanticDomain lang(String value) {
        super.put(FLD_LANG, value);
        return this;
    }

    public String name() {
        return super.getString(FLD_NAME);
    }

    public ModelBuilderBotSemanticDomain name(String value) {
        super.put(FLD_NAME, value);
        return this;
    }

    /**
     * Writes an empty array straight through put rather than the setter, so the item holds
     * "expression" after the first read.
     */
    public JSONArray expressionArray() {
        if (!super.has(FLD_EXPRESSION)) {
            super.put(FLD_EXPRESSION, new JSONArray());
        }
        return super.getJSONArray(FLD_EXPRESSION);
    }

    /**
     * Setter overload; the no-argument expression() below is the reader.
     */
    public ModelBuilderBotSemanticDomain expression(JSONArray value) {
        super.put(FLD_EXPRESSION, value);
        return this;
    }

    /**
     * Converts the stored array with JsonWrapper.toArrayOfString; the three expressions in the
     * sample above give a String array of length 3, and a missing field gives an empty array.
     */
    public String[] expression(){
        return JsonWrapper.toArrayOfString(expressionArray());
    }


}
