/*
 * Holds a chat user's profile as a key/value document through BaseModel, with fluent getters and
 * setters that read and write fixed field names. Locale, language and country are kept in step:
 * setting a locale also writes its language and country parts, and reading a missing locale
 * rebuilds it from the stored language and country. Tags live in a list field and are queried by
 * hasTag, addTag, removeTag and matchTag. Only the no-argument constructor fills in blank
 * defaults; profiles built from a map, JSON object or string keep exactly the fields they were
 * given.
 */
package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.StringUtils;

public class ModelUser extends BaseModel {

    // ----------------------------------------------
    // chiavi campi
    // ----------------------------------------------
    public static final String FLD_CHANNEL = "channel";
    public static final String FLD_CHANNEL_ID = "channel_id";
    public static final String FLD_CHANNEL_BOT_ID = "channel_bot_id";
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
    public static final String FLD_TAGS = "tags";
    public static final String FLD_IS_OPERATOR = "is_operator";
    public static final String FLD_IS_REMOVED = "is_removed";


    // ----------------------------------------------
    // costruttore
    // ----------------------------------------------

    public ModelUser() {
        // Defaults are applied here only; the other three constructors pass the data to BaseModel
        // and add nothing, so a loaded profile can lack email, gender, tags or other fields.
        initDefaults();
    }

    public ModelUser(Map<String, Object> item) {
        super(item);
    }

    public ModelUser(JSONObject item) {
        super(item);
    }

    public ModelUser(String item) {
        super(item);
    }

    // ----------------------------------------------
    // Propertys
    // ----------------------------------------------

    /**
     * canale
     *
     * @param value
     * @return
     */
    public ModelUser channel(String value) {
        super.put(FLD_CHANNEL, value);
        return this;
    }

    /**
     * canale
     *
     * @return
     */
    public String channel() {
        return super.getString(FLD_CHANNEL);
    }

    /**
     * id canale
     *
     * @param value
     * @return
     */
    public ModelUser channelId(String value) {
        super.put(FLD_CHANNEL_ID, value);
        return this;
    }

    /**
     * id canale
     *
     * @return
     */
    public String channelId() {
        return super.getString(FLD_CHANNEL_ID);
    }

    /**
     * id canale bot
     *
     * @param value
     * @return
     */
    public ModelUser channelBotId(String value) {
        super.put(FLD_CHANNEL_BOT_ID, value);
        return this;
    }

    /**
     * id canale bot
     *
     * @return
     */
    public String channelBotId() {
        return super.getString(FLD_CHANNEL_BOT_ID);
    }

    /**
     * nome
     *
     * @return
     */
    public String firstName() {
        return super.getString(FLD_FIRST_NAME);
    }

    /**
     * nome
     *
     * @param value
     * @return
     */
    public ModelUser firstName(String value) {
        super.put(FLD_FIRST_NAME, value);
        return this;
    }

    /**
     * cognome
     *
     * @return
     */
    public String lastName() {
        return super.getString(FLD_LAST_NAME);
    }

    /**
     * cognome
     *
     * @param value
     * @return
     */
    public ModelUser lastName(String value) {
        super.put(FLD_LAST_NAME, value);
        return this;
    }

    /**
     * pic profile
     *
     * @param value
     * @return
     */
    public ModelUser profilePic(String value) {
        super.put(FLD_PROFILE_PIC, value);
        return this;
    }

    /**
     * pic profile
     *
     * @return
     */
    public String profilePic() {
        return super.getString(FLD_PROFILE_PIC);
    }

    /**
     * lingua locale (es. it_IT), ricavata da lingua e paese se assente
     *
     * @return
     */
    public String locale() {
        // Falls back to the stored language and country when no locale text is saved, and caches
        // the rebuilt value so later calls read it directly.
        String result = super.getString(FLD_LOCALE);
        if (!StringUtils.hasText(result)) {
            String lang = lang();
            String country = country();
            // If both language and country are blank, nothing is derived or written and the stored
            // value, possibly null or empty, is returned as is.
            if (StringUtils.hasText(lang) || StringUtils.hasText(country)) {
                Locale locale = LocaleUtils.getLocale(lang, country);
                // Locale.toString joins language and country with an underscore, so lang "it" and
                // country "IT" give "it_IT".
                result = locale.toString();
                // Writing back through locale(String) also rewrites lang and country from the
                // rebuilt string.
                this.locale(result);
            }
        }
        return result;
    }

    /**
     * imposta la lingua locale (es. it_IT)
     *
     * @param value
     * @return
     */
    public ModelUser locale(String value) {
        // The locale, its language part and its country part are each stored through putNotEmpty,
        // so these three fields change together on every call.
        super.putNotEmpty(FLD_LOCALE, value);
        // getLanguage substitutes "en" when the locale has no readable language, so a locale with
        // no language part still sets lang to "en".
        super.putNotEmpty(FLD_LANG, getLanguage(value));
        super.putNotEmpty(FLD_COUNTRY, getCountry(value));
        return this;
    }

    /**
     * lingua (es. it)
     *
     * @return
     */
    public String lang() {
        return super.getString(FLD_LANG);
    }

    /**
     * imposta la lingua (es. it)
     *
     * @param value
     * @return
     */
    public ModelUser lang(String value) {
        super.putNotEmpty(FLD_LANG, value);
        return this;
    }

    /**
     * paese (es. IT)
     *
     * @return
     */
    public String country() {
        return super.getString(FLD_COUNTRY);
    }

    /**
     * imposta il paese (es. IT)
     *
     * @param value
     * @return
     */
    public ModelUser country(String value) {
        super.putNotEmpty(FLD_COUNTRY, value);
        return this;
    }

    /**
     * timezone
     *
     * @return
     */
    public String timezone() {
        return super.getString(FLD_TIMEZONE);
    }

    /**
     * timezone
     *
     * @param value
     * @return
     */
    public ModelUser timezone(String value) {
        super.put(FLD_TIMEZONE, value);
        return this;
    }

    /**
     * sesso
     *
     * @return
     */
    public String gender() {
        // A missing gender field reads as "m" before the lookup, and the stored value is passed
        // through GENDER_MAP to produce the result.
        return IBotConstants.GENDER_MAP.get(super.getString(FLD_GENDER, "m"));
    }

    /**
     * sesso
     *
     * @param value
     * @return
     */
    public ModelUser gender(String value) {
        // The value stored is the map's translation of the argument, not the argument itself.
        super.put(FLD_GENDER, IBotConstants.GENDER_MAP.get(value));
        return this;
    }

    /**
     * sesso
     *
     * @return
     */
    public String genderCode() {
        // Applies GENDER_MAP to the already translated result of gender(), so this value has gone
        // through the map once more than gender().
        return IBotConstants.GENDER_MAP.get(this.gender());
    }

    /**
     * email
     *
     * @return
     */
    public String email() {
        return super.getString(FLD_EMAIL);
    }

    /**
     * email
     *
     * @param value
     * @return
     */
    public ModelUser email(String value) {
        super.put(FLD_EMAIL, value);
        return this;
    }

    /**
     * mobile
     *
     * @return
     */
    public String mobile() {
        return super.getString(FLD_MOBILE);
    }

    /**
     * mobile
     *
     * @param value
     * @return
     */
    public ModelUser mobile(String value) {
        super.put(FLD_MOBILE, value);
        return this;
    }

    /**
     * phone
     *
     * @return
     */
    public String phone() {
        return super.getString(FLD_PHONE);
    }

    /**
     * phone
     *
     * @param value
     * @return
     */
    public ModelUser phone(String value) {
        super.put(FLD_PHONE, value);
        return this;
    }

    /**
     * tags
     *
     * @return
     */
    public Collection<String> tags() {
        return super.getList(FLD_TAGS);
    }

    /**
     * controlla se ha un determinato tag
     *
     * @param tag
     * @return
     */
    public boolean hasTag(String tag) {
        // Looks the tag up in the collection returned by tags(); a profile with no tags never
        // matches.
        return CollectionUtils.contains(this.tags(), tag);
    }

    /**
     * aggiunge un tag
     *
     * @param tag
     */
    public void addTag(String tag) {
        // Blank tags are ignored, and a tag already present is not added a second time.
        if (StringUtils.hasText(tag)) {
            if (!CollectionUtils.contains(this.tags(), tag)) {
                this.tags().add(tag);
            }
        }
    }

    /**
     * rimuove un tag
     *
     * @param tag
     */
    public void removeTag(String tag) {
        // Blank tags are ignored; removing a tag that is not present changes nothing.
        if (StringUtils.hasText(tag)) {
            this.tags().remove(tag);
        }
    }

    /**
     * controlla se match con qualcuno dei tags
     * Nota:
     * se l'utente non e' taggato, non viene escluso
     *
     * @param tags
     * @return
     */
    public boolean matchTag(String[] tags) {
        // An untagged user matches any filter, while a tagged user needs at least one shared tag:
        // user tags [a, b] with filter [c, a] give true, with filter [c] give false.
        Collection<String> subscriber_tags = this.tags();
        if (subscriber_tags.size() > 0) {
            // The tags array must not be null when the user has tags, because it is iterated
            // directly.
            for (String tag : tags) {
                if (CollectionUtils.contains(subscriber_tags, tag)) {
                    return true;
                }
            }
            return false;
        }
        // Reached only when the user has no tags, so the filter is not consulted at all.
        return true;
    }

    /**
     * operatore
     *
     * @return
     */
    public boolean isOperator() {
        return super.getBoolean(FLD_IS_OPERATOR);
    }

    /**
     * operatore
     *
     * @param value
     * @return
     */
    public ModelUser isOperator(boolean value) {
        super.put(FLD_IS_OPERATOR, value);
        return this;
    }

    /**
     * rimosso
     *
     * @return
     */
    public boolean isRemoved() {
        return super.getBoolean(FLD_IS_REMOVED);
    }

    /**
     * rimosso
     *
     * @param value
     * @return
     */
    public ModelUser isRemoved(boolean value) {
        super.put(FLD_IS_REMOVED, value);
        return this;
    }

    /**
     * controlla se l'utente ha il canale impostato
     *
     * @return
     */
    public boolean hasChannel() {
        return StringUtils.hasText(this.channel());
    }

    /**
     * compone il nome completo dell'utense (nome + cognome)
     *
     * @return
     */
    public String fullName() {
        // Joins the non-blank parts with one space: first "A" and last "B" give "A B", only last
        // "B" gives "B", and neither gives an empty string.
        String first_name = firstName();
        String last_name = lastName();
        StringBuilder sb = new StringBuilder();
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

    /**
     * merge modello
     *
     * @param model
     */
    public void merge(JSONObject model) {
        // Delegates with only_existing_fields set to true.
        merge(model, true);
    }

    /**
     * merge modello
     *
     * @param model
     */
    public void merge(JSONObject model, boolean only_existing_fields) {
        if (null != model) {
            // A null model is ignored; otherwise every key is copied by BaseModel.putAll, with the
            // flag passed on unchanged.
            super.putAll(model, only_existing_fields);
        }
    }

    /**
     * valori iniziali di default
     */
    public void initDefaults() {
        // Each field is written only when absent, so values already present are kept and a second
        // call changes nothing.
        if (!this.has(FLD_EMAIL)) {
            this.put(FLD_EMAIL, "");
        }
        if (!this.has(FLD_GENDER)) {
            // Writes "u" directly rather than through gender(String), so the GENDER_MAP
            // translation is not applied to this default.
            this.put(FLD_GENDER, "u");
        }
        if (!this.has(FLD_COUNTRY)) {
            this.put(FLD_COUNTRY, "");
        }
        if (!this.has(FLD_FIRST_NAME)) {
            this.put(FLD_FIRST_NAME, "");
        }
        if (!this.has(FLD_LAST_NAME)) {
            this.put(FLD_LAST_NAME, "");
        }
        if (!this.has(FLD_LANG)) {
            this.put(FLD_LANG, "");
        }
        if (!this.has(FLD_MOBILE)) {
            this.put(FLD_MOBILE, "");
        }
        if (!this.has(FLD_PHONE)) {
            this.put(FLD_PHONE, "");
        }
        if (!this.has(FLD_TAGS)) {
            this.tags(); // inizializza i tags
        }
    }

    // ----------------------------------------------
    // Static
    // ----------------------------------------------

    private static String getLanguage(String locale) {
        String lang = LocaleUtils.getLanguage(locale);
        // "en" is the fallback used when the locale has no language part.
        return StringUtils.hasText(lang) ? lang : "en";
    }

    private static String getCountry(String locale) {
        String country = LocaleUtils.getCountry(locale);
        return StringUtils.hasText(country) ? country : "";
    }

    public static String buildKey(String channel, String channel_id) {
        // Joins channel and channel id with an underscore: "web" and "42" give "web_42"; a null
        // argument throws NullPointerException.
        return channel.concat("_").concat(channel_id);
    }

}
