/*
 * Holds one receipt line as a JSON object: title, subtitle, image URL and currency as strings, and
 * quantity and price as doubles. Each getter reads one key and each setter writes one key through
 * the superclass, and the setters return the element for chaining.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class ElementTemplateReceipt extends JsonItem {

    private final static String FLD_TITLE = "title";
    private final static String FLD_SUBTITLE = "subtitle";
    private final static String FLD_IMAGE_URL = "image_url";
    private final static String FLD_QUANTITY = "quantity";
    private final static String FLD_PRICE = "price";
    private final static String FLD_CURRENCY = "currency";

    public ElementTemplateReceipt() {
        super();
    }

    public ElementTemplateReceipt(JSONObject item) {
        super(item);
    }

    public String title() {
        return super.getString(FLD_TITLE);
    }

    public ElementTemplateReceipt title(String value) {
        super.put(FLD_TITLE, value);
        return this;
    }

    public String subtitle() {
        return super.getString(FLD_SUBTITLE);
    }

    public ElementTemplateReceipt subtitle(String value) {
        super.put(FLD_SUBTITLE, value);
        return this;
    }

    public String imageUrl() {
        return super.getString(FLD_IMAGE_URL);
    }

    public ElementTemplateReceipt imageUrl(String value) {
        super.put(FLD_IMAGE_URL, value);
        return this;
    }

    /**
     * Currency is kept on each line, separate from the currency field of PTemplateReceipt; nothing
     * here checks that the two match.
     */
    public String currency() {
        return super.getString(FLD_CURRENCY);
    }

    public ElementTemplateReceipt currency(String value) {
        super.put(FLD_CURRENCY, value);
        return this;
    }

    /**
     * Quantity is a double, so fractional values such as 1.5 are accepted; nothing here keeps it
     * whole or positive.
     */
    public double quantity() {
        return super.getDouble(FLD_QUANTITY);
    }

    public ElementTemplateReceipt quantity(double value) {
        super.put(FLD_QUANTITY, value);
        return this;
    }

    /**
     * Nothing here multiplies price by quantity or relates it to any total.
     */
    public double price() {
        return super.getDouble(FLD_PRICE);
    }

    public ElementTemplateReceipt price(double value) {
        super.put(FLD_PRICE, value);
        return this;
    }

}
