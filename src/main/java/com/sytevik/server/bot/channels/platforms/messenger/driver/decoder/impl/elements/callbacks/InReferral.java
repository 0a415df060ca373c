/*
 * Wraps a referral object, exposing its ref, type, source and ad id. It also offers
 * case-insensitive tests of the source against four known values. The sample shows this object
 * nested inside a postback, while InMessaging also wraps a top-level "referral" key with this
 * class.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * <pre>
 * postback":{
 *     "title":"Welcome!",
 *     "payload":"<POSTBACK_PAYLOAD>",
 *     "referral":{
 *         "ref":"<PRODUCT>",
 *         "source":"SHORTLINK",
 *         "type":"OPEN_THREAD"
 *     }
 * }
 * </pre>
 */
public class InReferral extends JsonItem {

    private static final String FLD_REF = "ref";
    private static final String FLD_TYPE = "type";
    private static final String FLD_SOURCE = "source"; // SHORTLINK, ADS, MESSENGER_CODE, DISCOVER_TAB
    /**
     * The ad id does not appear in the sample. When it is absent, the result is whatever getString
     * gives for a missing key.
     */
    private static final String FLD_AD_ID = "ad_id";

    private static final String SOURCE_SHORTLINK = "SHORTLINK";
    private static final String SOURCE_ADS = "ADS";
    private static final String SOURCE_MESSENGER_CODE = "MESSENGER_CODE";
    private static final String SOURCE_DISCOVER_TAB = "DISCOVER_TAB";

    public InReferral(JSONObject item) {
        super(item);
    }

    ///////////////////////////////////////////////////////////////
    // properties
    ///////////////////////////////////////////////////////////////

    public String ref() {
        return super.getString(FLD_REF);
    }

    public String type() {
        // Returns the referral's own "type" field, such as "OPEN_THREAD" in the sample. It is
        // unrelated to the event classification done by InMessaging.type().
        return super.getString(FLD_TYPE);
    }

    public String source() {
        return super.getString(FLD_SOURCE);
    }

    public String adId() {
        return super.getString(FLD_AD_ID);
    }

    ///////////////////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////////////////

    public boolean isShortLink() {
        // Each source test calls equalsIgnoreCase on the constant, so a null source gives false
        // and "shortlink" still counts as SHORTLINK.
        return SOURCE_SHORTLINK.equalsIgnoreCase(source());
    }

    public boolean isAds() {
        return SOURCE_ADS.equalsIgnoreCase(source());
    }

    public boolean isMessengerCode() {
        return SOURCE_MESSENGER_CODE.equalsIgnoreCase(source());
    }

    public boolean isDiscoverTab() {
        // A source outside the four known values makes all four tests return false, so callers
        // need their own branch for that case.
        return SOURCE_DISCOVER_TAB.equalsIgnoreCase(source());
    }


}
