/*
 * Holds one named money amount as a JSON object with the keys name and amount, with chained
 * setters.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class Adjustment extends JsonItem {

    private final static String FLD_NAME = "name";
    private final static String FLD_AMOUNT = "amount";

    public Adjustment() {
        super();
    }

    public Adjustment(JSONObject item) {
        super(item);
    }

    public String name() {
        return super.getString(FLD_NAME);
    }

    public Adjustment name(String value) {
        super.put(FLD_NAME, value);
        return this;
    }

    /**
     * Read and written as a double, so a value such as 0.1 carries the usual binary floating-point
     * rounding.
     */
    public double amount() {
        return super.getDouble(FLD_AMOUNT);
    }

    public Adjustment amount(double value) {
        super.put(FLD_AMOUNT, value);
        return this;
    }

}
