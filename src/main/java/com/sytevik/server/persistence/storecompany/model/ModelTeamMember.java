/*
 * Represents a team member document of the sys_users collection as a map-backed model whose fluent
 * getters and setters each read or write one named field. Locale, language and country are kept
 * linked. Setting the locale rewrites language and country from it, and reading an unset locale
 * derives one from language and country and writes it back, so a plain read can change the
 * document. Gender is stored and read through IBotConstants.GENDER_MAP, initDefaults fills absent
 * fields with empty strings, and merge overlays a JSON object onto the model.
 */
package com.sytevik.server.persistence.storecompany.model;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.persistence.BaseModel;

import java.util.Locale;

import org.json.JSONObject;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.StringUtils;

public class ModelTeamMember extends BaseModel {

    // -----------------------------------------------------------------------
    // ENTITY FIELDS
    // -----------------------------------------------------------------------
    public static final String COLLECTION = "sys_users";
    public static final String FLD_COMPANY_UID = "company_uid";
    public static final String FLD_LOGIN_NAME = "login_name";
    public static final String FLD_LOGIN_PASSWORD = "login_password";
    public static final String FLD_FIRST_NAME = "first_name";
    public static final String FLD_LAST_NAME = "last_name";
    public static final String FLD_PROFILE_PIC = "profile_pic";
    public static final String FLD_LOCALE = "locale";
    public static final String FLD_LANG = "lang";
    public static final String FLD_COUNTRY = "country";
    public static final String FLD_TIMEZONE = "timezone";
    public static final String FLD_GENDER = "gender";
    public static final String FLD_EMAIL = "email";
    public static final String FLD_MOBILE = "mobile";
    public static final String FLD_PHONE = "phone";
    public static final String FLD_ACCOUNT_ID = "account_id";

    // -----------------------------------------------------------------------
    // ctor
    // -----------------------------------------------------------------------

    public ModelTeamMember() {
    }

    public ModelTeamMember(final Object item) {
        super(item);
    }

    // -----------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------

    public String companyUid() {
        return super.getString(FLD_COMPANY_UID);
    }

    public ModelTeamMember companyUid(final String value) {
        super.put(FLD_COMPANY_UID, value);
        return this;
    }

    public String accountId() {
        return super.getString(FLD_ACCOUNT_ID);
    }

    public ModelTeamMember accountId(final String value) {
        super.put(FLD_ACCOUNT_ID, value);
        return this;
    }

    public String loginName() {
        return super.getString(FLD_LOGIN_NAME);
    }

    public ModelTeamMember loginName(final String value) {
        super.put(FLD_LOGIN_NAME, value);
        return this;
    }

    public String loginPassword() {
        return super.getString(FLD_LOGIN_PASSWORD);
    }

    public ModelTeamMember loginPassword(final String value) {
        super.put(FLD_LOGIN_PASSWORD, value);
        return this;
    }

    public String firstName() {
        return super.getString(FLD_FIRST_NAME);
    }

    public ModelTeamMember firstName(final String value) {
        super.put(FLD_FIRST_NAME, value);
        return this;
    }

    public String lastName() {
        return super.getString(FLD_LAST_NAME);
    }

    public ModelTeamMember lastName(final String value) {
        super.put(FLD_LAST_NAME, value);
        return this;
    }

    public String profilePic() {
        return super.getString(FLD_PROFILE_PIC);
    }

    public ModelTeamMember profilePic(final String value) {
        super.put(FLD_PROFILE_PIC, value);
        return this;
    }

    /**
     * Returns the stored locale when it has text. Otherwise, if language or country has text, it
     * builds a Locale from them and takes its toString form (a java.util.Locale with language it
     * and country IT prints it_IT). It then stores that through locale(String), which also
     * rewrites lang and country. If all three are empty, the stored value is returned as it is.
     */
    public String locale() {
        // ricava il locale da lang e country se non impostato
        String result = super.getString(FLD_LOCALE);
        if (!StringUtils.hasText(result)) {
            final String lang = lang();
            final String country = country();
            if (StringUtils.hasText(lang) ||
                    StringUtils.hasText(country)) {
                final Locale locale = LocaleUtils.getLocale(lang, country);
                result = locale.toString();
                // aggiorna il model
                locale(result);
            }
        }
        return result;
    }

    /**
     * Language and country are derived from the locale string, not from separate arguments. A
     * locale with no language part yields en, and one with no country yields an empty country (see
     * getLanguage and getCountry). All three writes use putNotEmpty rather than the plain put used
     * by most setters.
     */
    public ModelTeamMember locale(final String value) {
        super.putNotEmpty(FLD_LOCALE, value);
        // aggiorna l'attributo language
        super.putNotEmpty(FLD_LANG, getLanguage(value));
        // aggiorna l'attributo country
        super.putNotEmpty(FLD_COUNTRY, getCountry(value));
        return this;
    }

    public String lang() {
        return super.getString(FLD_LANG);
    }

    public ModelTeamMember lang(final String value) {
        // Uses putNotEmpty like country and locale, unlike the other setters.
        super.putNotEmpty(FLD_LANG, value);
        return this;
    }

    public String country() {
        return super.getString(FLD_COUNTRY);
    }

    public ModelTeamMember country(final String value) {
        super.putNotEmpty(FLD_COUNTRY, value);
        return this;
    }

    public String timezone() {
        return super.getString(FLD_TIMEZONE);
    }

    public ModelTeamMember timezone(final String value) {
        super.put(FLD_TIMEZONE, value);
        return this;
    }

    public String gender() {
        // An absent gender field is read as m before the lookup, so the result is GENDER_MAP's
        // entry for m; the map decides what a value without an entry yields.
        return IBotConstants.GENDER_MAP.get(super.getString(FLD_GENDER, "m"));
    }

    public ModelTeamMember gender(final String value) {
        // The argument is translated through GENDER_MAP before storing, so the field holds the
        // mapped form rather than the value passed in.
        super.put(FLD_GENDER, IBotConstants.GENDER_MAP.get(value));
        return this;
    }

    public String genderCode() {
        // Passes the already mapped gender() result through GENDER_MAP a second time.
        return IBotConstants.GENDER_MAP.get(gender());
    }

    public String email() {
        return super.getString(FLD_EMAIL);
    }

    public ModelTeamMember email(final String value) {
        super.put(FLD_EMAIL, value);
        return this;
    }

    public String mobile() {
        return super.getString(FLD_MOBILE);
    }

    public ModelTeamMember mobile(final String value) {
        super.put(FLD_MOBILE, value);
        return this;
    }

    public String phone() {
        return super.getString(FLD_PHONE);
    }

    public ModelTeamMember phone(final String value) {
        super.put(FLD_PHONE, value);
        return this;
    }

    /**
     * Joins first and last name with one space only when both have text. Ada and Lovelace give Ada
     * Lovelace, Ada with an empty last name gives Ada, and two empty names give an empty string,
     * never null.
     */
    public String fullName() {
        final String first_name = firstName();
        final String last_name = lastName();
        final StringBuilder sb = new StringBuilder();
        if (StringUtils.hasText(first_name)) {
            sb.append(first_name);
        }
        if (StringUtils.hasText(last_name)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(last_name);
        }
        return sb.toString();
    }

    public void merge(final JSONObject model) {
        // A null model is ignored; otherwise the JSON object's entries are copied in through
        // putAll.
        if (null != model) {
            super.putAll(model, true);
        }
    }

    /**
     * Only fields that has() reports as missing are filled, so existing values, including empty
     * ones, are kept. Gender defaults to u here, while the gender() read assumes m for a missing
     * field.
     */
    public void initDefaults() {
        // set default email
        if (!has(FLD_EMAIL)) {
            put(FLD_EMAIL, "");
        }
        // set default gender
        if (!has(FLD_GENDER)) {
            put(FLD_GENDER, "u");
        }
        if (!has(FLD_COUNTRY)) {
            put(FLD_COUNTRY, "");
        }
        if (!has(FLD_FIRST_NAME)) {
            put(FLD_FIRST_NAME, "");
        }
        if (!has(FLD_LAST_NAME)) {
            put(FLD_LAST_NAME, "");
        }
        if (!has(FLD_LANG)) {
            put(FLD_LANG, "");
        }
        if (!has(FLD_MOBILE)) {
            put(FLD_MOBILE, "");
        }
        if (!has(FLD_PHONE)) {
            put(FLD_PHONE, "");
        }
    }

    // -----------------------------------------------------------------------
    // PRIVATE
    // -----------------------------------------------------------------------

    private static String getLanguage(final String locale) {
        // Falls back to en when LocaleUtils yields no language text for the locale string.
        final String lang = LocaleUtils.getLanguage(locale);
        if (!StringUtils.hasText(lang)) {
            return "en";
        }
        return lang;
    }

    private static String getCountry(final String locale) {
        // Returns an empty string in place of a blank or null country result.
        final String country = LocaleUtils.getCountry(locale);
        if (!StringUtils.hasText(country)) {
            return "";
        }
        return country;
    }
}
