/*
 * Holds one install configuration as JSON, with a getter and a chaining setter for each key. Both
 * constructors call init after the JSON is loaded, so defaults fill only keys that are absent and
 * never replace values already given. FileInstaller builds it from the default install.json text
 * and merges the package's config into it. FileProcessor and PersistenceController read the app
 * fields and the URLs derived by the helper methods.
 */
package com.sytevik.server.dashboard.installer.model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class InstallItem
        extends JsonItem {

    //region PRIVATE FIELDs
    private static final String FLD_TARGET = "target";
    private static final String FLD_SOURCE = "source";
    private static final String FLD_EXCLUDE = "exclude";
    private static final String FLD_APPLICATIONS_URL = "applications_url";
    private static final String FLD_ROOT_URL = "root_url";
    private static final String FLD_APP_UID = "app_uid";
    private static final String FLD_APP_NAME = "app_name";
    private static final String FLD_APP_DESCRIPTION = "app_description";
    private static final String FLD_APP_ICON = "app_icon";
    private static final String FLD_APP_INFO_URL = "app_info_url";
    private static final String FLD_VARIABLES = "variables";
    //endregion

    //region CTOR
    public InstallItem() {
        init();
    }

    /**
     * FileInstaller passes the text of the default install.json here; init then adds only the keys
     * that text lacks.
     */
    public InstallItem(Object o) {
        super(o);
        init();
    }
    //endregion

    //region PUBLIC PROPERTIES
    public String target() {
        // Base folder for installed files; FileInstaller appends the app uid and keeps every
        // copied file below that folder.
        return super.getString(FLD_TARGET);
    }

    public InstallItem target(String value) {
        super.put(FLD_TARGET, value);
        return this;
    }

    public String source() {
        // Subfolder, relative to the folder holding install.json, that FileInstaller treats as the
        // root of the package's files; init gives it no default.
        return super.getString(FLD_SOURCE);
    }

    public InstallItem source(String value) {
        super.put(FLD_SOURCE, value);
        return this;
    }

    public JSONArray exclude() {
        // Path patterns that FileInstaller skips; relative entries are resolved against the source
        // root.
        return super.getJSONArray(FLD_EXCLUDE);
    }

    public InstallItem exclude(JSONArray value) {
        super.put(FLD_EXCLUDE, value);
        return this;
    }

    public String applicationsUrl() {
        return super.getString(FLD_APPLICATIONS_URL);
    }

    public InstallItem applicationsUrl(String value) {
        super.put(FLD_APPLICATIONS_URL, value);
        return this;
    }

    public String rootUrl() {
        // Also exposed to templates as HOST, and prefixed to the applications URL when it has
        // text.
        return super.getString(FLD_ROOT_URL);
    }

    public InstallItem rootUrl(String value) {
        super.put(FLD_ROOT_URL, value);
        return this;
    }

    public String appUid() {
        // Defaults to an empty string, which keeps FileInstaller.isReady false until the config
        // supplies a uid.
        return super.getString(FLD_APP_UID);
    }

    public InstallItem appUid(String value) {
        super.put(FLD_APP_UID, value);
        return this;
    }

    public String appName() {
        return super.getString(FLD_APP_NAME);
    }

    public InstallItem appName(String value) {
        super.put(FLD_APP_NAME, value);
        return this;
    }

    public String appDescription() {
        return super.getString(FLD_APP_DESCRIPTION);
    }

    public InstallItem appDescription(String value) {
        super.put(FLD_APP_DESCRIPTION, value);
        return this;
    }

    public String appIcon() {
        return super.getString(FLD_APP_ICON);
    }

    public InstallItem appIcon(String value) {
        super.put(FLD_APP_ICON, value);
        return this;
    }

    public String appInfoUrl() {
        return super.getString(FLD_APP_INFO_URL);
    }

    public InstallItem appInfoUrl(String value) {
        super.put(FLD_APP_INFO_URL, value);
        return this;
    }

    public JSONObject variables() {
        // Extra key/value pairs that FileProcessor adds to the template model, each value
        // converted with toString.
        return super.getJSONObject(FLD_VARIABLES);
    }

    public InstallItem variables(JSONObject value) {
        super.put(FLD_VARIABLES, value);
        return this;
    }

    //endregion

    //region UTILS
    public String applicationsAbsoluteUrl() {
        // With the default empty root the result is the applications URL alone, so
        // "./applications" stays "./applications".
        final String root = this.rootUrl();
        return (StringUtils.hasText(root))
                ? PathUtils.combine(root, this.applicationsUrl())
                : this.applicationsUrl();
    }

    public String appAbsoluteUrl() {
        // Appends the app uid to the absolute applications URL.
        return PathUtils.combine(this.applicationsAbsoluteUrl(), this.appUid());
    }

    public String appRelativeUrl() {
        // Appends the app uid to the relative applications URL.
        return PathUtils.combine(this.applicationsUrl(), this.appUid());
    }
    //endregion

    //region INIT
    private void init() {
        // Defaults are written only for absent keys; source and the app name, description, icon
        // and info URL get no default here.
        if (!super.has(FLD_TARGET)) {
            this.target("./htdocs/dashboard/applications/");
        }
        if (!super.has(FLD_APPLICATIONS_URL)) {
            this.applicationsUrl("./applications");
        }
        if (!super.has(FLD_ROOT_URL)) {
            this.rootUrl("");
        }
        if (!super.has(FLD_EXCLUDE)) {
            this.exclude(new JSONArray());
        }
        if (!super.has(FLD_APP_UID)) {
            this.appUid("");
        }
        if (!super.has(FLD_VARIABLES)) {
            this.variables(new JSONObject());
        }
    }
    //endregion

}
