/*
 * Builds and reads one card of a generic template as a JSON object with a title, subtitle, image
 * URL, item URL and its own list of buttons. The text fields are plain string keys with chained
 * setters, and no length or format check is made here. Buttons live in a JSON array that is
 * created on first access. addButton appends each Button's JSON, and buttons() turns the array
 * back into Button wrappers, in array order.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;

public class ElementTemplateGeneric extends JsonItem {

    private final static String FLD_TITLE = "title";
    private final static String FLD_SUBTITLE = "subtitle";
    private final static String FLD_IMAGE_URL = "image_url";
    private final static String FLD_ITEM_URL = "item_url";
    private final static String FLD_BUTTONS = "buttons";

    public ElementTemplateGeneric() {
        super();
    }

    public ElementTemplateGeneric(JSONObject item) {
        super(item);
    }

    public String title() {
        return super.getString(FLD_TITLE);
    }

    public ElementTemplateGeneric title(String value) {
        super.put(FLD_TITLE, value);
        return this;
    }

    public String subtitle() {
        return super.getString(FLD_SUBTITLE);
    }

    public ElementTemplateGeneric subtitle(String value) {
        super.put(FLD_SUBTITLE, value);
        return this;
    }

    public String imageUrl() {
        return super.getString(FLD_IMAGE_URL);
    }

    public ElementTemplateGeneric imageUrl(String value) {
        super.put(FLD_IMAGE_URL, value);
        return this;
    }

    public String itemUrl() {
        return super.getString(FLD_ITEM_URL);
    }

    public ElementTemplateGeneric itemUrl(String value) {
        super.put(FLD_ITEM_URL, value);
        return this;
    }

    /**
     * Any read through here, buttons() included, adds an empty buttons array when none exists, so
     * the element then serializes with "buttons": [] even if no button was added.
     */
    public JSONArray buttonsArray() {
        if (!super.has(FLD_BUTTONS)) {
            buttonsArray(new JSONArray());
        }
        return super.getJSONArray(FLD_BUTTONS);
    }

    public ElementTemplateGeneric buttonsArray(JSONArray value) {
        super.put(FLD_BUTTONS, value);
        return this;
    }

    public Button[] buttons() {
        List<Button> result = new LinkedList<>();
        JSONArray btn_array = buttonsArray();
        // Entries that are not JSON objects are skipped. A Button built here has the default title
        // and payload limits, because limits are not stored in the JSON.
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            if (item instanceof JSONObject) {
                result.add(new Button((JSONObject) item));
            }
        });
        return result.toArray(new Button[result.size()]);
    }

    /**
     * Truncation was applied when the button's fields were set; appending does not check the
     * limits again.
     */
    public ElementTemplateGeneric addButton(Button button) {
        buttonsArray().put(button.json());
        return this;
    }

}
