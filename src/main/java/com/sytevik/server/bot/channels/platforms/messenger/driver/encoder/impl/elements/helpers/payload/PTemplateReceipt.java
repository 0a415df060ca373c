/*
 * Builds and reads a JSON object of template type "receipt": recipient name, order number,
 * currency, payment method, timestamp and a list of line elements. Each constructor runs _init,
 * which writes template_type and a fresh timestamp, so wrapping an existing JSONObject replaces
 * both of those values. String fields go straight to the superclass store with chained setters.
 * Line items are appended as JSON through addElement and read back as ElementTemplateReceipt
 * wrappers by elements(), in array order.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements.ElementTemplateReceipt;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.JsonItem;

public class PTemplateReceipt extends JsonItem {

    private final static String FLD_TEMPLATE_TYPE = "template_type";
    private final static String FLD_RECIPIENT_NAME = "recipient_name";
    private final static String FLD_ORDER_NUMBER = "order_number";
    private final static String FLD_CURRENCY = "currency";
    private final static String FLD_PAYMENT_METHOD = "payment_method";
    private final static String FLD_TIMESTAMP = "timestamp";
    private final static String FLD_ORDER_URL = "order_url";
    private final static String FLD_ELEMENTS = "elements";
    private final static String FLD_ADDRESS = "address";
    private final static String FLD_SUMMARY = "summary";
    private final static String FLD_ADJUSTMENTS = "adjustments";

    private final static String TEMPLATE_TYPE_RECEIPT = "receipt";

    public PTemplateReceipt() {
        super();
        _init();
    }

    public PTemplateReceipt(JSONObject item) {
        super(item);
        _init();
    }

    public String templateType() {
        return super.getString(FLD_TEMPLATE_TYPE);
    }

    public String recipientName() {
        return super.getString(FLD_RECIPIENT_NAME);
    }

    public PTemplateReceipt recipientName(String value) {
        super.put(FLD_RECIPIENT_NAME, value);
        return this;
    }

    public String orderNumber() {
        return super.getString(FLD_ORDER_NUMBER);
    }

    public PTemplateReceipt orderNumber(String value) {
        super.put(FLD_ORDER_NUMBER, value);
        return this;
    }

    public String currency() {
        return super.getString(FLD_CURRENCY);
    }

    public PTemplateReceipt currency(String value) {
        super.put(FLD_CURRENCY, value);
        return this;
    }

    public String paymentMethod() {
        return super.getString(FLD_PAYMENT_METHOD);
    }

    public PTemplateReceipt paymentMethod(String value) {
        super.put(FLD_PAYMENT_METHOD, value);
        return this;
    }

    /**
     * Kept as a string, not a number; the value written by _init stays unless this setter is
     * called after construction.
     */
    public String timestamp() {
        return super.getString(FLD_TIMESTAMP);
    }

    public PTemplateReceipt timestamp(String value) {
        super.put(FLD_TIMESTAMP, value);
        return this;
    }

    /**
     * Creates and stores an empty array when the key is missing, so even a read through elements()
     * leaves "elements": [] in the JSON.
     */
    public JSONArray elementsArray() {
        if (!super.has(FLD_ELEMENTS)) {
            elementsArray(new JSONArray());
        }
        return super.getJSONArray(FLD_ELEMENTS);
    }

    public PTemplateReceipt elementsArray(JSONArray value) {
        super.put(FLD_ELEMENTS, value);
        return this;
    }

    public ElementTemplateReceipt[] elements() {
        List<ElementTemplateReceipt> result = new LinkedList<>();
        JSONArray btn_array = elementsArray();
        // Only JSON object entries become ElementTemplateReceipt wrappers; other entries are
        // skipped, and an empty array yields a zero-length result.
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            if (item instanceof JSONObject) {
                result.add(new ElementTemplateReceipt((JSONObject) item));
            }
        });
        return result.toArray(new ElementTemplateReceipt[result.size()]);
    }

    public PTemplateReceipt addElement(ElementTemplateReceipt item) {
        elementsArray().put(item.json());
        return this;
    }

    /**
     * Runs at the end of both constructors, after the superclass has taken any given JSONObject.
     */
    private void _init() {
        super.put(FLD_TEMPLATE_TYPE, TEMPLATE_TYPE_RECEIPT);
        // The timestamp is DateUtils.now().getTime() joined with an empty string, which gives its
        // decimal digits as text. Because every constructor overwrites it, a caller who needs
        // another time must call timestamp(String) afterwards.
        super.put(FLD_TIMESTAMP, DateUtils.now().getTime() + "");
    }
}
