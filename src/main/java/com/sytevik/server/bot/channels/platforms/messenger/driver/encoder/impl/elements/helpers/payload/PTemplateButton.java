/*
 * Builds and reads a JSON object of template type "button" that holds a text and a list of button
 * objects. Both constructors write template_type after the superclass is set up, so a wrapped
 * JSONObject always reports "button" whatever it held before. The buttons list is created on first
 * access. addButton appends each Button's JSON to that list, and buttons() reads it back as Button
 * wrappers, in array order.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements.Button;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;

public class PTemplateButton extends JsonItem {

    private final static String FLD_TEMPLATE_TYPE = "template_type";
    private final static String FLD_TEXT = "text";
    private final static String FLD_BUTTONS = "buttons";
    private final static String TEMPLATE_TYPE_BUTTON = "button";

    public PTemplateButton() {
        super();
        _init();
    }

    public PTemplateButton(JSONObject item) {
        super(item);
        _init();
    }

    public String templateType() {
        return super.getString(FLD_TEMPLATE_TYPE);
    }

    public String text() {
        return super.getString(FLD_TEXT);
    }

    public PTemplateButton text(String value) {
        super.put(FLD_TEXT, value);
        return this;
    }

    /**
     * Any read through here, buttons() included, adds an empty buttons array when none exists, so
     * the object then carries "buttons": [] even if no button was ever added.
     */
    public JSONArray buttonsArray() {
        if (!super.has(FLD_BUTTONS)) {
            buttonsArray(new JSONArray());
        }
        return super.getJSONArray(FLD_BUTTONS);
    }

    public PTemplateButton buttonsArray(JSONArray value) {
        super.put(FLD_BUTTONS, value);
        return this;
    }

    public Button[] buttons() {
        List<Button> result = new LinkedList<>();
        JSONArray btn_array = buttonsArray();
        // Entries that are not JSON objects are skipped, so the result can be shorter than the
        // array; an empty array gives a zero-length result.
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            if (item instanceof JSONObject) {
                result.add(new Button((JSONObject) item));
            }
        });
        return result.toArray(new Button[result.size()]);
    }

    public PTemplateButton addButton(Button button) {
        buttonsArray().put(button.json());
        return this;
    }

    /**
     * Runs last in both constructors, so a template_type already present in a wrapped JSONObject
     * is overwritten.
     */
    private void _init() {
        super.put(FLD_TEMPLATE_TYPE, TEMPLATE_TYPE_BUTTON);
    }
}
