/*
 * Builds and reads a JSON object of template type "generic" whose only other content is a list of
 * card elements. Both constructors end by writing template_type, so wrapping an existing
 * JSONObject replaces whatever type it had. addElement appends each element's JSON to a lazily
 * created array, and elements() turns that array back into ElementTemplateGeneric wrappers, in
 * array order.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements.ElementTemplateGeneric;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;

public class PTemplateGeneric extends JsonItem {

    private final static String FLD_TEMPLATE_TYPE = "template_type";
    private final static String FLD_ELEMENTS = "elements";
    private final static String TEMPLATE_TYPE_GENERIC = "generic";

    public PTemplateGeneric() {
        super();
        _init();
    }

    public PTemplateGeneric(JSONObject item) {
        super(item);
        _init();
    }

    public String templateType() {
        return super.getString(FLD_TEMPLATE_TYPE);
    }

    /**
     * Creates and stores an empty array when the key is missing, so reading elements() also adds
     * "elements": [] to the JSON.
     */
    public JSONArray elementsArray() {
        if (!has(FLD_ELEMENTS)) {
            elementsArray(new JSONArray());
        }
        return super.getJSONArray(FLD_ELEMENTS);
    }

    public PTemplateGeneric elementsArray(JSONArray value) {
        super.put(FLD_ELEMENTS, value);
        return this;
    }

    public ElementTemplateGeneric[] elements() {
        List<ElementTemplateGeneric> result = new LinkedList<>();
        JSONArray btn_array = elementsArray();
        // Entries that are not JSON objects are dropped; with no elements the result is a
        // zero-length array, never null.
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            if (item instanceof JSONObject) {
                result.add(new ElementTemplateGeneric((JSONObject) item));
            }
        });
        return result.toArray(new ElementTemplateGeneric[result.size()]);
    }

    public PTemplateGeneric addElement(ElementTemplateGeneric item) {
        elementsArray().put(item.json());
        return this;
    }

    private void _init() {
        super.put(FLD_TEMPLATE_TYPE, TEMPLATE_TYPE_GENERIC);
    }
}
