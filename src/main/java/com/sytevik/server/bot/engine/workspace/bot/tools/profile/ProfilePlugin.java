/*
 * Lets bot scripts read and change the current user's profile record. Each call fetches the
 * `ModelUser` from the bot's user profile. When there is none, getters return "", false or an
 * empty array, and setters do nothing. Scalar fields are written through the user profile's
 * `update` with a field-name key. Tag edits change the model directly and then call `upsert`. Data
 * items are converted to JSON before they are passed on.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.profile;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import org.json.JSONArray;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.ext.script.utils.Converter;

public class ProfilePlugin
        extends AbstractPlugin {

    public static final String NAME = "profile";
    /**
     * Field names passed as the key to the user profile's `update` call.
     */
    private static final String FLD_FIRST_NAME = "first_name";
    private static final String FLD_LAST_NAME = "last_name";
    private static final String FLD_PROFILE_PIC = "profile_pic";
    private static final String FLD_LOCALE = "locale";
    private static final String FLD_LANG = "lang";
    private static final String FLD_COUNTRY = "country";
    private static final String FLD_TIMEZONE = "timezone";
    private static final String FLD_GENDER = "gender";
    private static final String FLD_EMAIL = "email";
    private static final String FLD_MOBILE = "mobile";
    private static final String FLD_PHONE = "phone";
    private static final String FLD_IS_OPERATOR = "is_operator";
    private static final String FLD_TAGS = "tags";

    // CONSTRUCTOR
    public ProfilePlugin(final Bot bot) {
        super(bot);
    }

    // methods


    @Override
    public String toString() {
        return this.profile().toString();
    }

    public String key() {
        // Like the other getters, this returns an empty string rather than null when no profile is
        // loaded.
        return this.ready() ? this.profile().key() : "";
    }

    public String getLang() {
        return this.ready() ? this.profile().lang() : "";
    }

    public void setLang(final String value) {
        if (this.ready()) {
            // Setters go through `update` with the field name, so the write is handled by the user
            // profile and not by the model object.
            this.update(FLD_LANG, value);
        }
    }

    public String getFirsName() {
        return this.ready() ? this.profile().firstName() : "";
    }

    public void setFirsName(final String value) {
        if (this.ready()) {
            this.update(FLD_FIRST_NAME, value);
        }
    }

    public String getLastName() {
        return this.ready() ? this.profile().lastName() : "";
    }

    public void setLastName(final String value) {
        if (this.ready()) {
            this.update(FLD_LAST_NAME, value);
        }
    }

    public String getGender() {
        return this.ready() ? this.profile().gender() : "";
    }

    public void setGender(final String value) {
        if (this.ready()) {
            this.update(FLD_GENDER, value);
        }
    }

    public String getEmail() {
        return this.ready() ? this.profile().email() : "";
    }

    public void setEmail(final String value) {
        if (this.ready()) {
            this.update(FLD_EMAIL, value);
        }
    }

    public String getMobile() {
        return this.ready() ? this.profile().mobile() : "";
    }

    public void setMobile(final String value) {
        if (this.ready()) {
            this.update(FLD_MOBILE, value);
        }
    }

    public String getPhone() {
        return this.ready() ? this.profile().phone() : "";
    }

    public void setPhone(final String value) {
        if (this.ready()) {
            this.update(FLD_PHONE, value);
        }
    }

    public boolean getIsOperator() {
        // Short-circuits to false when no profile is loaded.
        return this.ready() && this.profile().isOperator();
    }

    public void setIsOperator(final boolean value) {
        if (this.ready()) {
            this.update(FLD_IS_OPERATOR, value);
        }
    }

    // tags

    public JSONArray getTags() {
        // Wraps the profile's tags in a new `JSONArray`; with no profile the array is empty.
        return this.ready() ? JsonWrapper.toJSONArray(this.profile().tags()) : new JSONArray();
    }

    public void setTags(final Object tags) {
        if (this.ready()) {
            // Converts arrays, lists or script values into a `JSONArray` and replaces the tags
            // field as a whole through `update`.
            final JSONArray array = Converter.toJsonArray(tags);
            this.update(FLD_TAGS, array);
        }
    }

    public void addTags(final Object value) {
        if (this.ready()) {
            final String[] array = Converter.toStringArray(value);
            // Each tag is added to the model first; `upsert` runs once after the loop, so
            // ["a","b"] gives two `addTag` calls and one write.
            for (String tag : array) {
                this.profile().addTag(tag);
            }
            super.bot().userProfile().upsert();
        }
    }

    public void addTag(final String value) {
        if (this.ready()) {
            this.profile().addTag(value);
            // Unlike `setTags`, this edits the model and then calls `upsert` on the user profile.
            super.bot().userProfile().upsert();
        }
    }

    public void removeTag(final String value) {
        if (this.ready()) {
            this.profile().removeTag(value);
            super.bot().userProfile().upsert();
        }
    }

    public boolean hasTag(final String value) {
        if (this.ready()) {
            return this.profile().hasTag(value);
        }
        return false;
    }

    // data

    public boolean addData(final Object item) {
        try {
            if (!this.ready()) {
                return false;
            }
            // Returns false only when no profile is loaded. `toJson` never returns null, so an
            // item that cannot be converted is passed on as an empty JSON object.
            super.bot().userProfile().addData(ProfilePlugin.toJson(item).json());
            return true;
        } catch (Throwable t) {
            throw t;
        }
    }

    public boolean addCustomData(final Object item) {
        try {
            if (!this.ready()) {
                return false;
            }
            super.bot().userProfile().addCustomData(ProfilePlugin.toJson(item).json());
            return true;
        } catch (Throwable t) {
            throw t;
        }
    }

    // - internal

    private boolean ready() {
        return null != this.profile();
    }

    private ModelUser profile() {
        return super.bot().userProfile().profile();
    }

    private void update(String key, Object value) {
        super.bot().userProfile().update(key, value);
    }

    private static JsonItem toJson(final Object item) {
        // A conversion that fails or gives an empty item becomes a new empty `JsonItem`, so
        // callers can always call `json()` on the result.
        JsonItem jitem = Converter.toJsonItem(item);
        if ((null != jitem) && (!jitem.isEmpty())) {
            return jitem;
        }
        return new JsonItem();
    }

}
