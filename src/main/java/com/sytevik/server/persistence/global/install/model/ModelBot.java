/*
 * Bot record holding identity, per-channel uid and token lists, storage path, encoding, version,
 * name, description, session timeout and plugin names, all kept as fields of the underlying model
 * map. The no-argument constructor gives a new bot a random key and a path from PathUtils, while
 * the Object constructor wraps existing data and sets neither. Getters for channel data create an
 * empty channel property the first time, and setters return this so calls can be chained.
 */
package com.sytevik.server.persistence.global.install.model;

import com.sytevik.server.persistence.BaseModel;
import com.sytevik.server.persistence.commons.BaseChannelArrayProperty;

import java.util.Map;

import org.json.JSONArray;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.RandomUtils;

public class ModelBot extends BaseModel {

    public static final String FLD_UID = "uid";
    public static final String FLD_ACCOUNT_ID = "account_id";
    public static final String FLD_COMPANY_UID = "company_uid";
    public static final String FLD_TOKENS = "tokens";
    public static final String FLD_PATH = "path";
    public static final String FLD_ENCODING = "encoding";
    public static final String FLD_VERSION = "version";
    public static final String FLD_NAME = "name";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_SESSION_TIMEOUT = "session_timeout";
    public static final String FLD_PLUGINS = "plugins";

    /**
     * For brand-new bots only; loaded records keep the key and path they were stored with.
     */
    public ModelBot() {
        super();
        this.key(RandomUtils.randomUUID());
        this.path(PathUtils.getDateTimePath(0));
    }

    public ModelBot(Object item) {
        super(item);
    }

    public String companyUid() {
        return this.getString(FLD_COMPANY_UID);
    }

    public ModelBot companyUid(String value) {
        super.put(FLD_COMPANY_UID, value);
        return this;
    }

    public String accountId() {
        return this.getString(FLD_ACCOUNT_ID);
    }

    public ModelBot accountId(String value) {
        super.put(FLD_ACCOUNT_ID, value);
        return this;
    }

    /**
     * Reading writes an empty channel property into the model when uid is absent, so even a read
     * leaves the field present. The result wraps the stored map.
     */
    public BaseChannelArrayProperty uid() {
        if (!super.has(FLD_UID)) {
            uid(new BaseChannelArrayProperty());
        }
        Map<String, Object> uid_map = super.getMap(FLD_UID);
        return new BaseChannelArrayProperty(uid_map);
    }

    public ModelBot uid(BaseChannelArrayProperty value) {
        super.put(FLD_UID, value.json());
        return this;
    }

    /**
     * Values of one channel as strings; a missing or empty channel gives a zero-length array
     * rather than null.
     */
    public String[] uid(String channel) {
        JSONArray array = uid().getValue(channel);
        if (null != array && array.length() > 0) {
            return JsonWrapper.toArrayOfString(array);
        }
        return new String[0];
    }

    /**
     * Lazily creates the tokens field the same way uid() does.
     */
    public BaseChannelArrayProperty tokens() {
        if (!super.has(FLD_TOKENS)) {
            tokens(new BaseChannelArrayProperty());
        }
        return new BaseChannelArrayProperty(super.getMap(FLD_TOKENS));
    }

    public ModelBot tokens(BaseChannelArrayProperty value) {
        super.put(FLD_TOKENS, value.json());
        return this;
    }

    /**
     * Same rule as uid(channel): no tokens for the channel yields an empty array.
     */
    public String[] tokens(String channel) {
        JSONArray array = tokens().getValue(channel);
        if (null != array && array.length() > 0) {
            return JsonWrapper.toArrayOfString(array);
        }
        return new String[0];
    }

    public String path() {
        return this.getString(FLD_PATH);
    }

    public ModelBot path(String value) {
        super.put(FLD_PATH, value);
        return this;
    }

    public String encoding() {
        // Falls back to "UTF-8" when the field is unset.
        return this.getString(FLD_ENCODING, "UTF-8");
    }

    public ModelBot encoding(String value) {
        super.put(FLD_ENCODING, value);
        return this;
    }

    public String version() {
        // Falls back to "1.0.0" when the field is unset.
        return this.getString(FLD_VERSION, "1.0.0");
    }

    public ModelBot version(String value) {
        super.put(FLD_VERSION, value);
        return this;
    }

    public String name() {
        return this.getString(FLD_NAME);
    }

    public ModelBot name(String value) {
        super.put(FLD_NAME, value);
        return this;
    }

    public String description() {
        return this.getString(FLD_DESCRIPTION);
    }

    public ModelBot description(String value) {
        this.put(FLD_DESCRIPTION, value);
        return this;
    }

    public int sessionTimeout() {
        return this.getInt(FLD_SESSION_TIMEOUT);
    }

    public ModelBot sessionTimeout(int value) {
        super.put(FLD_SESSION_TIMEOUT, value);
        return this;
    }

    /**
     * Empty array when no plugin has ever been added.
     */
    public String[] plugins() {
        if (super.has(FLD_PLUGINS)) {
            JSONArray array = super.getJSONArray(FLD_PLUGINS);
            return JsonWrapper.toArrayOfString(array);
        }
        return new String[0];
    }

    /**
     * Creates the array on first use and appends name only if plugins() does not already list it,
     * so adding the same name twice keeps one entry.
     */
    public ModelBot addPlugin(String name) {
        if (!super.has(FLD_PLUGINS)) {
            super.put(FLD_PLUGINS, new JSONArray());
        }
        if (!CollectionUtils.contains(this.plugins(), name)) {
            super.getJSONArray(FLD_PLUGINS).put(name);
        }
        return this;
    }

    /**
     * Builds a new array and puts it in place before copying, while array still refers to the old
     * list. Matching ignores case and non-string entries are dropped, so ["a","B",5] without "b"
     * becomes ["a"].
     */
    public ModelBot removePlugin(String name) {
        if (super.has(FLD_PLUGINS)) {
            JSONArray array = super.getJSONArray(FLD_PLUGINS);
            JSONArray new_array = new JSONArray();
            super.put(FLD_PLUGINS, new_array);
            CollectionUtils.forEach(array, (value, index, key) -> {
                if (value instanceof String && !((String) value).equalsIgnoreCase(name)) {
                    new_array.put(value);
                }
            });
        }
        return this;
    }
}
