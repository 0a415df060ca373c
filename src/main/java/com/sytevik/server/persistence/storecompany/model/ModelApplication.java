/*
 * Models an application record of the "sys_applications" collection as a map-backed document with
 * chainable accessors. Company uid, uid, icon and the four path fields are plain strings, read
 * with getString and written with put. Name, description and info URL are stored per language
 * through the localization helpers of BaseModelLocalizable, so their getters and setters take a
 * language code.
 */
package com.sytevik.server.persistence.storecompany.model;

import com.sytevik.server.persistence.BaseModelLocalizable;

public class ModelApplication extends BaseModelLocalizable {
    /**
     * The collection name and the field keys below are public constants, so code outside the model
     * can refer to them.
     */
    public static final String COLLECTION = "sys_applications";

    public static final String FLD_COMPANY_UID = "company_uid";
    public static final String FLD_UID = "uid";
    public static final String FLD_PATH_RELATIVE_PARENT = "path_relative_parent";
    public static final String FLD_PATH_ABSOLUTE_PARENT = "path_absolute_parent";
    public static final String FLD_PATH_RELATIVE = "path_relative";
    public static final String FLD_PATH_ABSOLUTE = "path_absolute";
    public static final String FLD_ICON = "icon";

    public static final String FLD_NAME = "name";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_INFO_URL = "info_url";

/* object api */

    public ModelApplication() {
        // Only the no-argument constructor runs init(); the constructor that takes an existing
        // item passes it to the superclass and skips init().
        init();
    }

    public ModelApplication(Object item) {
        super(item);
    }

    public String companyUid() {
        return super.getString(FLD_COMPANY_UID);
    }

    /**
     * Setters return this so calls can be chained, for example new
     * ModelApplication().companyUid(c).uid(u).
     */
    public ModelApplication companyUid(String value) {
        super.put(FLD_COMPANY_UID, value);
        return this;
    }

    public String uid() {
        return super.getString(FLD_UID);
    }

    public ModelApplication uid(String value) {
        super.put(FLD_UID, value);
        return this;
    }

    public String icon() {
        return super.getString(FLD_ICON);
    }

    public ModelApplication icon(String value) {
        super.put(FLD_ICON, value);
        return this;
    }

    public String pathAbsolute() {
        return super.getString(FLD_PATH_ABSOLUTE);
    }

    public ModelApplication pathAbsolute(String value) {
        super.put(FLD_PATH_ABSOLUTE, value);
        return this;
    }

    public String pathAbsoluteParent() {
        return super.getString(FLD_PATH_ABSOLUTE_PARENT);
    }

    public ModelApplication pathAbsoluteParent(String value) {
        super.put(FLD_PATH_ABSOLUTE_PARENT, value);
        return this;
    }

    public String pathRelative() {
        return super.getString(FLD_PATH_RELATIVE);
    }

    public ModelApplication pathRelative(String value) {
        super.put(FLD_PATH_RELATIVE, value);
        return this;
    }

    public String pathRelativeParent() {
        return super.getString(FLD_PATH_RELATIVE_PARENT);
    }

    public ModelApplication pathRelativeParent(String value) {
        super.put(FLD_PATH_RELATIVE_PARENT, value);
        return this;
    }

    /**
     * Localized accessors take the language code first and delegate to i18nGetString and i18nSet
     * with the field key.
     */
    public String name(String lang) {
        return super.i18nGetString(lang, FLD_NAME);
    }

    public ModelApplication name(String lang, String value) {
        super.i18nSet(lang, FLD_NAME, value);
        return this;
    }

    public String description(String lang) {
        return super.i18nGetString(lang, FLD_DESCRIPTION);
    }

    public ModelApplication description(String lang, String value) {
        super.i18nSet(lang, FLD_DESCRIPTION, value);
        return this;
    }

    public String infoUrl(String lang) {
        return super.i18nGetString(lang, FLD_INFO_URL);
    }

    public ModelApplication infoUrl(String lang, String value) {
        super.i18nSet(lang, FLD_INFO_URL, value);
        return this;
    }

    /* internal api */

    private void init() {
    }
}
