/*
 * Holds a postal address as a JSON object with the keys street_1, street_2, city, postal_code,
 * state and country. Each getter reads one key and each setter writes one key through the
 * superclass. Setters return the same Address so calls can be chained.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class Address extends JsonItem {

    private final static String FLD_STREET_1 = "street_1";
    private final static String FLD_STREET_2 = "street_2";
    private final static String FLD_CITY = "city";
    private final static String FLD_POSTAL_CODE = "postal_code";
    private final static String FLD_STATE = "state";
    private final static String FLD_COUNTRY = "country";

    public Address() {
        super();
    }

    public Address(JSONObject item) {
        super(item);
    }

    public String street1() {
        return super.getString(FLD_STREET_1);
    }

    /**
     * Writes only street_1; street2 writes a separate street_2 key, so the two address lines stay
     * apart rather than being joined.
     */
    public Address street1(String value) {
        super.put(FLD_STREET_1, value);
        return this;
    }

    public String street2() {
        return super.getString(FLD_STREET_2);
    }

    public Address street2(String value) {
        super.put(FLD_STREET_2, value);
        return this;
    }

    public String city() {
        return super.getString(FLD_CITY);
    }

    public Address city(String value) {
        super.put(FLD_CITY, value);
        return this;
    }

    /**
     * Country, postal code and state are plain strings; no format or length check is made here on
     * any address field.
     */
    public String country() {
        return super.getString(FLD_COUNTRY);
    }

    public Address country(String value) {
        super.put(FLD_COUNTRY, value);
        return this;
    }

    public String postalCode() {
        return super.getString(FLD_POSTAL_CODE);
    }

    public Address postalCode(String value) {
        super.put(FLD_POSTAL_CODE, value);
        return this;
    }

    public String state() {
        return super.getString(FLD_STATE);
    }

    public Address state(String value) {
        super.put(FLD_STATE, value);
        return this;
    }

}
