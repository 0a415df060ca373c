/*
 * Wraps a JSON object as a Messenger list-template payload. Each constructor sets template_type to
 * "list" and sets top_element_style to "large" when it is not already present. Elements and
 * buttons are JSON arrays that their getters create on first access. addElement appends each
 * element's json(), and elements() wraps the stored objects back as TemplateListElement. Setters
 * return this so calls can be chained.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.list;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons.MessengerButton;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;

public class PTemplateList extends JsonItem {

    // <editor-fold defaultstate="collapsed" desc="members">
    // TEMPLATES
    private static final String FLD_TEMPLATE_TYPE = "template_type";

    private static final String FLD_TOP_ELEMENT_STYLE = "top_element_style";

    private static final String FLD_ELEMENTS = "elements";

    private static final String FLD_BUTTONS = "buttons";

    private static final String TEMPLATE_TYPE_LIST = "list"; // template_type

    private static final String TOP_ELEMENT_STYLE_COMPACT = "compact";

    private static final String TOP_ELEMENT_STYLE_LARGE = "large";

    //</editor-fold>//
    // <editor-fold defaultstate="collapsed" desc="constructor">
    public PTemplateList() {
        init();
    }

    public PTemplateList(JSONObject item) {
        super(item);
        // init runs after super(item), so a top_element_style already in the loaded JSON is kept,
        // while template_type is always rewritten as "list".
        init();
    }

    // </editor-fold>//
    // <editor-fold defaultstate="collapsed" desc="getter/setter">
    public String templateType() {
        return super.getString(FLD_TEMPLATE_TYPE);
    }

    public String topElementStyle() {
        return super.getString(FLD_TOP_ELEMENT_STYLE);
    }

    public PTemplateList topElementStyle(String value) {
        super.put(FLD_TOP_ELEMENT_STYLE, value);
        return this;
    }

    // elements - <Elements {title, image_url, subtitle, default_action, buttons[]}>
    public JSONArray elementsArray() {
        // If the key is missing, reading stores a new empty array under it, so even this getter
        // changes the object and addElement always has an array to append to.
        if (!has(FLD_ELEMENTS)) {
            elementsArray(new JSONArray());
        }
        return super.getJSONArray(FLD_ELEMENTS);
    }

    public PTemplateList elementsArray(JSONArray value) {
        super.put(FLD_ELEMENTS, value);
        return this;
    }

    public TemplateListElement[] elements() {
        List<TemplateListElement> result = new LinkedList<>();
        final JSONArray btn_array = elementsArray();
        // The array is read through elementsArray(), so calling this on an object without elements
        // also stores an empty array.
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            // Entries that are not JSON objects are skipped: an array of [object, "x", object]
            // yields two elements.
            if (item instanceof JSONObject) {
                result.add(new TemplateListElement((JSONObject) item));
            }
        });
        return result.toArray(new TemplateListElement[result.size()]);
    }

    public PTemplateList addElement(TemplateListElement item) {
        // item must be non-null because its json() is read; elements keep the order in which they
        // are added.
        elementsArray().put(item.json());
        return this;
    }
    //</editor-fold>//
    // <editor-fold defaultstate="collapsed" desc="buttons">

    // buttons - <Buttons>
    public JSONArray buttonsArray() {
        if (!has(FLD_BUTTONS)) {
            buttonsArray(new JSONArray());
        }
        return super.getJSONArray(FLD_BUTTONS);
    }

    public PTemplateList buttonsArray(JSONArray value) {
        super.put(FLD_BUTTONS, value);
        return this;
    }

    public PTemplateList setButton(MessengerButton button) {
        // Any earlier buttons are dropped first, so this leaves at most one button, and a null
        // button leaves an empty array.
        buttonsArray(new JSONArray());
        if (null != button) {
            buttonsArray().put(button.json());
        }
        return this;
    }
//</editor-fold>//
    // <editor-fold defaultstate="collapsed" desc="helpers">

    private void init() {
        // args for template
        super.put(FLD_TEMPLATE_TYPE, TEMPLATE_TYPE_LIST);
        // The default applies only when no style came in, so a compact style loaded from JSON
        // survives construction.
        if (!super.has(FLD_TOP_ELEMENT_STYLE)) {
            topElementStyle(TOP_ELEMENT_STYLE_LARGE);
        }
    }

    // </editor-fold>//

}
