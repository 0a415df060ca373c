/*
 * Models a CRM contact in the "crm_contacts" collection as a map-backed document holding names,
 * locale data, gender, phone numbers, tags, custom data and a list of channel entries. The locale
 * setter derives language and country from the locale it is given. The locale getter does the
 * reverse: when no locale is saved, it builds one from language and country and stores it. Channel
 * entries are plain maps, each holding a uid that CUID builds from bot id, channel name and
 * channel id, and ChannelUid wraps such a map to read and update its user id, session count and
 * timestamps.
 */
package com.sytevik.server.persistence.storecompany.model;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.model.MapDocument;

public class ModelContact extends BaseModel {
    public static final String COLLECTION = "crm_contacts";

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
    public static final String FLD_CHANNEL_UIDS = "channel_uids";
    public static final String FLD_CUSTOM_DATA = "custom_data";

    public ModelContact() {
    }

    public ModelContact(Object item) {
        super(item);
    }

    public String firstName() {
        return super.getString(FLD_FIRST_NAME);
    }

    public ModelContact firstName(String value) {
        super.put(FLD_FIRST_NAME, value);
        return this;
    }

    public String lastName() {
        return super.getString(FLD_LAST_NAME);
    }

    public ModelContact lastName(String value) {
        super.put(FLD_LAST_NAME, value);
        return this;
    }

    public String profilePic() {
        return super.getString(FLD_PROFILE_PIC);
    }

    public ModelContact profilePic(String value) {
        super.put(FLD_PROFILE_PIC, value);
        return this;
    }

    /**
     * Reading can write. With no stored locale but a language or country present, it builds a
     * Locale with LocaleUtils and saves its toString through locale(String), which also rewrites
     * lang and country from it; a Locale for "it" and "IT" gives "it_IT". With none of the three
     * set, the stored value is returned and nothing is written.
     */
    public String locale() {
        String result = super.getString(FLD_LOCALE);
        if (!StringUtils.hasText(result)) {
            String lang = lang();
            String country = country();

            if (StringUtils.hasText(lang) || StringUtils.hasText(country)) {
                Locale _locale = LocaleUtils.getLocale(lang, country);
                result = _locale.toString();
                locale(result);
            }
        }
        return result;
    }

    /**
     * Language falls back to "en" and country to an empty string when the locale yields none; see
     * getLanguage and getCountry.
     */
    public ModelContact locale(String value) {
        super.putNotEmpty(FLD_LOCALE, value);
        super.putNotEmpty(FLD_LANG, ModelContact.getLanguage(value));
        super.putNotEmpty(FLD_COUNTRY, ModelContact.getCountry(value));
        return this;
    }

    public String lang() {
        return super.getString(FLD_LANG);
    }

    public ModelContact lang(String value) {
        super.putNotEmpty(FLD_LANG, value);
        return this;
    }

    public String country() {
        return super.getString(FLD_COUNTRY);
    }

    public ModelContact country(String value) {
        super.putNotEmpty(FLD_COUNTRY, value);
        return this;
    }

    public String timezone() {
        return super.getString(FLD_TIMEZONE);
    }

    public ModelContact timezone(String value) {
        super.put(FLD_TIMEZONE, value);
        return this;
    }

    /**
     * The stored code defaults to "m" and passes through GENDER_MAP on each read. The setter also
     * maps its argument before storing, and genderCode maps the result of gender() once more.
     */
    public String gender() {
        return IBotConstants.GENDER_MAP.get(super.getString(FLD_GENDER, "m"));
    }

    public ModelContact gender(String value) {
        super.put(FLD_GENDER, IBotConstants.GENDER_MAP.get(value));
        return this;
    }

    public String genderCode() {
        return IBotConstants.GENDER_MAP.get(gender());
    }

    public String email() {
        return super.getString(FLD_EMAIL);
    }

    public ModelContact email(String value) {
        super.put(FLD_EMAIL, value);
        return this;
    }

    public String mobile() {
        return super.getString(FLD_MOBILE);
    }

    public ModelContact mobile(String value) {
        super.put(FLD_MOBILE, value);
        return this;
    }

    public String phone() {
        return super.getString(FLD_PHONE);
    }

    public ModelContact phone(String value) {
        super.put(FLD_PHONE, value);
        return this;
    }

    public Collection<String> tags() {
        return super.getList(FLD_TAGS);
    }

    public boolean hasTag(String tag) {
        return CollectionUtils.contains(tags(), tag);
    }

    /**
     * Blank tags are ignored, and a tag that is already present is not added twice.
     */
    public void addTag(String tag) {
        if (StringUtils.hasText(tag)) {
            // add a new tag
            if (!CollectionUtils.contains(tags(), tag)) {
                tags().add(tag);
            }
        }
    }

    public void removeTag(String tag) {
        if (StringUtils.hasText(tag)) {
            tags().remove(tag);
        }
    }

    /**
     * A contact with no tags matches anything; otherwise at least one given tag must be present.
     * Tags ["vip"] give true for input ["new","vip"] and false for ["new"]. An empty input array
     * gives false unless the contact has no tags.
     */
    public boolean matchTag(String[] tags) {
        Collection<String> existing_tags = tags();
        if (existing_tags.size() > 0) {
            for (String tag : tags) {
                if (CollectionUtils.contains(existing_tags, tag)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }



    public Collection<Map<String, Object>> channelUids() {
        return super.getList(FLD_CHANNEL_UIDS);
    }

    /**
     * Compares uids ignoring case and returns the matching element of channelUids() itself, not
     * the ChannelUid wrapper, so a caller's changes go into that entry. The result is null when
     * the list is empty or nothing matches.
     */
    public Map<String, Object> getChannelUid(String cuid) {
        Collection<Map<String, Object>> list = channelUids();
        if (null != list && !list.isEmpty()) {
            for (Map<String, Object> map : list) {
                ChannelUid item = new ChannelUid(map);
                if (item.uid().equalsIgnoreCase(cuid)) {
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Creates an entry only when the uid is not yet listed, and its uid is rebuilt from the parts
     * CUID parses, so "b1:web:42" is stored as "b1:web:42". An existing entry only gets its user
     * id replaced and keeps its counters and timestamps.
     */
    public Map<String, Object> addChannelUid(String cuid, String user_id) {
        Map<String, Object> channel_uid;
        channel_uid = getChannelUid(cuid);
        if (null == channel_uid) {
            channel_uid = new ChannelUid(new CUID(cuid)).userId(user_id);
            channelUids().add(channel_uid);
        } else {
            // update
            channel_uid.put(ChannelUid.FLD_USER_ID, user_id);
        }
        return channel_uid;
    }

    /**
     * Increments through a ChannelUid wrapper, then writes the new count and the current time as
     * last timestamp onto the entry map itself. A count of 2 becomes 3 and 3 is returned; the
     * method returns 0 when the uid is not listed.
     */
    public long incChannelUidSessionCount(String cuid) {
        Map<String, Object> item = getChannelUid(cuid);
        if (null != item) {
            ChannelUid wrapper = new ChannelUid(item);
            wrapper.incCountSessions();
            item.put(ChannelUid.FLD_COUNT_SESSIONS, wrapper.countSessions());
            item.put(ChannelUid.FLD_LAST_TIMESTAMP, DateUtils.now().getTime());
            return wrapper.countSessions();
        }
        return 0;
    }

    public MapDocument customData() {
        return super.getMap(FLD_CUSTOM_DATA);
    }

    /**
     * A space is added only when both parts have text: "Ann" and "Lee" give "Ann Lee", "Ann" alone
     * gives "Ann", and neither gives an empty string.
     */
    public String fullName() {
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
     * A null model is ignored; otherwise its fields are copied in with putAll, with the second
     * argument set to true.
     */
    public void merge(final JSONObject model) {
        if (null != model) {
            super.putAll(model, true);
        }
    }

    /**
     * Fills only absent fields and leaves existing values alone. A missing gender becomes the raw
     * "u" rather than a GENDER_MAP value, and timezone, locale, profile picture, tags and custom
     * data get no default.
     */
    public void initDefaults() {
        if (!this.has(FLD_EMAIL)) {
            this.put(FLD_EMAIL, "");
        }
        if (!this.has(FLD_GENDER)) {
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
    }

/* statics */

    private static String getLanguage(final String locale) {
        String lang = LocaleUtils.getLanguage(locale);
        return StringUtils.hasText(lang) ? lang : "en";
    }

    private static String getCountry(final String locale) {
        String country = LocaleUtils.getCountry(locale);
        return StringUtils.hasText(country) ? country : "";
    }

    /**
     * cuid: [bot_id, channel_name, channel_id]
     */
    public static class CUID {

        /**
         * The three parts of a channel uid, all null when parsing finds fewer than three tokens.
         */
        private String _bot_id;
        private String _channel_name;
        private String _channel_id;

        /**
         * Uses the first three ':'-separated tokens and ignores any further ones: "b1:web:42"
         * gives bot "b1", channel "web" and id "42". With two tokens or fewer, all three fields
         * stay null.
         */
        public CUID(String uid) {
            String[] tokens = split(uid);
            if (tokens.length > 2) {
                _bot_id = CollectionUtils.get(tokens, 0);
                _channel_name = CollectionUtils.get(tokens, 1);
                _channel_id = CollectionUtils.get(tokens, 2);
            }
        }

        public CUID(String bot_id, String channel_name, String channel_id) {
            _bot_id = bot_id;
            _channel_name = channel_name;
            _channel_id = channel_id;
        }

        @Override
        public String toString() {
            return concat(_bot_id, _channel_name, _channel_id);
        }

/* accessors */

        public String botId() {
            return _bot_id;
        }

        public String channelName() {
            return _channel_name;
        }

        public String channelId() {
            return _channel_id;
        }

        /* statics */

        private static String concat(final String bot_id, final String channel_name, final String channel_id) {
            // Reverse of split. Every part must be non-null, because String.concat throws
            // NullPointerException on a null argument or receiver.
            return bot_id.concat(":").concat(channel_name).concat(":").concat(channel_id);
        }

        private static String[] split(final String channel_uid) {
            return StringUtils.split(channel_uid, ":");
        }

        public static CUID create(String channel_uid) {
            return new CUID(channel_uid);
        }

        public static CUID create(String bot_id, String channel_name, String channel_id) {
            return new CUID(bot_id, channel_name, channel_id);
        }

    }

    /**
     * Wraps one channel entry map; every constructor runs init().
     */
    public static class ChannelUid extends MapDocument {
        public static final String FLD_UID = "uid";
        public static final String FLD_USER_ID = "user_id";
        public static final String FLD_COUNT_SESSIONS = "count_sessions";
        public static final String FLD_TIMESTAMP = "timestamp";
        public static final String FLD_LAST_TIMESTAMP = "last_timestamp";


        public ChannelUid() {
            init();
        }

        public ChannelUid(final Object item) {
            super(item);
            init();
        }

        public ChannelUid(final String bot_id, final String channel_name, final String channel_id){
            init();
            uid(new CUID(bot_id, channel_name, channel_id).toString());
        }

        public ChannelUid(CUID cuid){
            init();
            uid(cuid.toString());
        }

        @Override
        public MapDocument put(final String key, final Object value) {
            return super.put(key, value);
        }

        public String uid() {
            return super.getString(FLD_UID);
        }

        public ChannelUid uid(String value) {
            super.put(FLD_UID, value);
            return this;
        }

        public String userId() {
            return super.getString(FLD_USER_ID);
        }

        public ChannelUid userId(String value) {
            super.put(FLD_USER_ID, value);
            return this;
        }

        public long countSessions() {
            return super.getLong(FLD_COUNT_SESSIONS);
        }

        public ChannelUid countSessions(final long value) {
            super.put(FLD_COUNT_SESSIONS, value);
            return this;
        }

        public long incCountSessions() {
            countSessions(countSessions() + 1);
            return countSessions();
        }

        /**
         * Session count 0 and the creation timestamp are set only when missing. Last timestamp is
         * set to now on every construction, so wrapping an existing entry refreshes it.
         */
        private void init(){
            if (!super.has(FLD_COUNT_SESSIONS)){
                super.put(FLD_COUNT_SESSIONS, 0);
            }
            if (!super.has(FLD_TIMESTAMP)){
                super.put(FLD_TIMESTAMP, DateUtils.now().getTime());
            }
            super.put(FLD_LAST_TIMESTAMP, DateUtils.now().getTime());

        }
    }

}
