/*
 * Wraps one row of a list template as a JSON object with title, subtitle and image URL strings, a
 * default_action object and a buttons array. Setters write straight into the JSON and return this
 * for chaining. The default action is stored as a MessengerUrlButton's json() and read back as a
 * new MessengerUrlButton. The buttons array is created empty on first read, and buttons() wraps
 * each object entry as a MessengerButton.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.list;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons.MessengerButton;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons.MessengerUrlButton;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;

/**
 * Describes an element in a list
 */
public class TemplateListElement extends JsonItem {

    // <editor-fold defaultstate="collapsed" desc="members">
    // ELEMENT
    private final static String FLD_TITLE = "title";    //String. Title of the item.

    private final static String FLD_SUBTITLE = "subtitle";//String. Subtitle of the item.

    private final static String FLD_IMAGE_URL = "image_url";//String. URL for an image associated with the item.

    private final static String FLD_DEFAULT_ACTION = "default_action"; // Object

    private final static String FLD_BUTTONS = "buttons"; // Array
    //</editor-fold>//
    // <editor-fold defaultstate="collapsed" desc="constructor">

    public TemplateListElement() {
    }

    public TemplateListElement(JSONObject item) {
        super(item);
    }
    // </editor-fold>//
    // <editor-fold defaultstate="collapsed" desc="getter/setter">

    public String title() {
        return super.getString(FLD_TITLE);
    }

    public TemplateListElement title(String value) {
        super.put(FLD_TITLE, value);
        return this;
    }

    public String subtitle() {
        return super.getString(FLD_SUBTITLE);
    }

    public TemplateListElement subtitle(String value) {
        super.put(FLD_SUBTITLE, value);
        return this;
    }

    public String imageUrl() {
        return super.getString(FLD_IMAGE_URL);
    }

    public TemplateListElement imageUrl(String value) {
        super.put(FLD_IMAGE_URL, value);
        return this;
    }

    public MessengerUrlButton defaultAction() {
        // Each call builds a new MessengerUrlButton around the stored default_action object rather
        // than returning a cached one.
        return new MessengerUrlButton(super.getJSONObject(FLD_DEFAULT_ACTION));
    }

    public TemplateListElement defaultAction(MessengerUrlButton value) {
        // value must be non-null because json() is called on it; the result replaces any earlier
        // default action.
        super.put(FLD_DEFAULT_ACTION, value.json());
        return this;
    }
    //</editor-fold>//
    // <editor-fold defaultstate="collapsed" desc="buttons">

    // buttons - <Buttons>
    public JSONArray buttonsArray() {
        // A missing array is created and stored before reading, so both buttons() and addButton
        // work on an element that never had buttons.
        if (!super.has(FLD_BUTTONS)) {
            buttonsArray(new JSONArray());
        }
        return super.getJSONArray(FLD_BUTTONS);
    }

    public TemplateListElement buttonsArray(JSONArray value) {
        super.put(FLD_BUTTONS, value);
        return this;
    }

    public MessengerButton[] buttons() {
        List<MessengerButton> result = new LinkedList<>();
        final JSONArray btn_array = buttonsArray();
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            // Only JSON object entries become buttons, and each is wrapped as a plain
            // MessengerButton even when it was stored from a MessengerUrlButton.
            if (item instanceof JSONObject) {
                result.add(new MessengerButton((JSONObject) item));
            }
        });
        return result.toArray(new MessengerButton[result.size()]);
    }

    public TemplateListElement addButton(MessengerButton button) {
        // This appends, unlike PTemplateList.setButton which replaces; a null button throws
        // NullPointerException on the json() call.
        buttonsArray().put(button.json());
        return this;
    }
//</editor-fold>//
}
