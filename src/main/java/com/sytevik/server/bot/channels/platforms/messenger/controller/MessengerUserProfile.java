/*
 * Wraps a JSON object that holds a Messenger user's profile fields and gives chained getters and
 * setters over it, keyed by the field-name constants. On top of the stored values it derives a
 * language code with an "en" fallback, a gender that falls back to a guess from the first name,
 * and a gender code looked up from that gender. MessengerAPI.getUserProfile builds one from the
 * response body when that body is a JSON object, and an empty one otherwise.
 */
package com.sytevik.server.bot.channels.platforms.messenger.controller;

import com.sytevik.server.bot.IBotConstants;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.StringUtils;

public class MessengerUserProfile extends JsonItem {

    // -------------------------------------------------------------------------
    // CONSTANTS
    // -------------------------------------------------------------------------

    public static final String FB_GENDER_MALE = "male";
    public static final String FB_GENDER_FEMALE = "female";
    /**
     * These keys are among the fields named in the profile request URL, so each getter reads back
     * the value returned under that name.
     */
    private static final String FLD_FIRST_NAME = "first_name";
    private static final String FLD_LAST_NAME = "last_name";
    private static final String FLD_PROFILE_PIC = "profile_pic";
    private static final String FLD_LOCALE = "locale";
    private static final String FLD_TIMEZONE = "timezone";
    private static final String FLD_GENDER = "gender";

    // -------------------------------------------------------------------------
    // CTOR
    // -------------------------------------------------------------------------

    public MessengerUserProfile() {
        super();
    }

    public MessengerUserProfile(JSONObject item) {
        super(item);
    }

    /**
     * Takes the raw response text; callers check beforehand that it is a JSON object.
     */
    public MessengerUserProfile(String item) {
        super(item);
    }

    // -------------------------------------------------------------------------
    // GETTERS - SETTERS
    // -------------------------------------------------------------------------

    public String firstName() {
        return super.getString(FLD_FIRST_NAME);
    }

    /**
     * Setters return this so they chain, e.g. new
     * MessengerUserProfile().firstName("Anna").gender("female").
     */
    public MessengerUserProfile firstName(String value) {
        super.put(FLD_FIRST_NAME, value);
        return this;
    }

    public String lastName() {
        return super.getString(FLD_LAST_NAME);
    }

    public MessengerUserProfile lastName(String value) {
        super.put(FLD_LAST_NAME, value);
        return this;
    }

    public String profilePic() {
        return super.getString(FLD_PROFILE_PIC);
    }

    public MessengerUserProfile profilePic(String value) {
        super.put(FLD_PROFILE_PIC, value);
        return this;
    }

    public String locale() {
        return super.getString(FLD_LOCALE);
    }

    public MessengerUserProfile locale(String value) {
        super.put(FLD_LOCALE, value);
        return this;
    }

    public String language() {
        final String lang = LocaleUtils.getLanguage(this.locale());
        // Any locale that yields no language text, including a missing one, falls back to "en".
        return StringUtils.hasText(lang) ? lang : "en";
    }

    public String timezone() {
        return super.getString(FLD_TIMEZONE);
    }

    public MessengerUserProfile timezone(String value) {
        super.put(FLD_TIMEZONE, value);
        return this;
    }

    public String gender() {
        String fb_gender = super.getString(FLD_GENDER);
        if (StringUtils.hasText(fb_gender)) {
            return fb_gender;
        } else {
            // no gender from the platform: guess it from the first name
            String name = this.firstName();
            if (StringUtils.hasText(name)) {
                // The check is case-sensitive: "Anna" gives female, "Mark" and "ANNA" give male.
                if (name.endsWith("a")) {
                    return FB_GENDER_FEMALE;
                } else {
                    return FB_GENDER_MALE;
                }
            } else {
                return "";
            }
        }
    }

    public MessengerUserProfile gender(String value) {
        super.put(FLD_GENDER, value);
        return this;
    }

    public String genderCode() {
        // Uses gender() rather than the stored field, so the first-name guess also decides the
        // code.
        return IBotConstants.GENDER_MAP.get(this.gender());
    }

}
