/*
 * Wraps a message template entry: a template body stored as JSON, an index, and a repeat mode that
 * says which part of the template is repeated. Reading the repeat mode gives "elements" when it is
 * unset. The template value is kept as a plain object, and templateArray returns it only when it
 * is a JSONArray.
 */
package com.sytevik.server.bot.engine.workspace.bot.models.template;

import org.json.JSONArray;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotTemplateItem extends JsonItem {

    // region Fields

    private static final String FLD_REPEAT = "repeat";

    private static final String FLD_TEMPLATE = "template";

    private static final String FLD_TEMPLATE_INDEX = "index";

    public static final String REPEAT_NONE = "none"; // repeat no element

    public static final String REPEAT_ELEMENTS = "elements"; // repeat elements in template/elements

    public static final String REPEAT_BUTTONS = "buttons"; // repeat buttons in template/elements/buttons, for first element

    public static final String REPEAT_TEMPLATE = "template"; // repeat template

    // endregion

    // region Constructors

    public BotTemplateItem() {
        super();
    }

    public BotTemplateItem(final Object item) {
        super(item);
    }

    // endregion

    // region BotTemplateItem

    public String repeat() {
        return super.getString(FLD_REPEAT, REPEAT_ELEMENTS);
    }

    public void repeat(final String value) {
        super.put(FLD_REPEAT, value);
    }

    public int index() {
        return super.getInt(FLD_TEMPLATE_INDEX);
    }

    public void index(final int index) {
        super.put(FLD_TEMPLATE_INDEX, index);
    }

    public boolean hasTemplate() {
        // Requires the key, a non-null value and non-blank text in the value's string form,
        // calling template() twice to check them. An empty JSONArray prints as "[]", which has
        // text, so it still counts as a template.
        return super.has(FLD_TEMPLATE) && null != template() && StringUtils.hasText(template().toString());
    }

    public Object template() {
        return super.get(FLD_TEMPLATE);
    }

    public JSONArray templateArray() {
        Object template = template();
        // Any other stored type, such as a JSONObject or a string, yields null instead of being
        // converted.
        return (template instanceof JSONArray) ? (JSONArray) template : null;
    }

    public void template(final JSONArray value) {
        super.put(FLD_TEMPLATE, value);
    }

    // endregion
}
