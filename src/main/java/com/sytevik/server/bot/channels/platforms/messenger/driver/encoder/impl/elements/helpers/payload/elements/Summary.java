/*
 * Holds money totals as a JSON object with the keys subtotal, shipping_cost, total_cost and
 * total_tax, each read and written as a double through chained setters.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class Summary extends JsonItem {

    private final static String FLD_SUBTOTAL = "subtotal";
    private final static String FLD_SHIPPING_COST = "shipping_cost";
    private final static String FLD_TOTAL_COST = "total_cost";
    private final static String FLD_TOTAL_TAX = "total_tax";

    public Summary() {
        super();
    }

    public Summary(JSONObject item) {
        super(item);
    }

    public double subtotal() {
        return super.getDouble(FLD_SUBTOTAL);
    }

    public Summary subtotal(double value) {
        super.put(FLD_SUBTOTAL, value);
        return this;
    }

    public double shippingCost() {
        return super.getDouble(FLD_SHIPPING_COST);
    }

    public Summary shippingCost(double value) {
        super.put(FLD_SHIPPING_COST, value);
        return this;
    }

    public double totalCost() {
        return super.getDouble(FLD_TOTAL_COST);
    }

    /**
     * The total is stored as given and is not derived from the other fields. If the totals must
     * agree, for example a subtotal of 10.0, shipping of 2.5 and tax of 0.8 giving 13.3, the
     * caller has to compute it.
     */
    public Summary totalCost(double value) {
        super.put(FLD_TOTAL_COST, value);
        return this;
    }

    public double totalTax() {
        return super.getDouble(FLD_TOTAL_TAX);
    }

    public Summary totalTax(double value) {
        super.put(FLD_TOTAL_TAX, value);
        return this;
    }


}
