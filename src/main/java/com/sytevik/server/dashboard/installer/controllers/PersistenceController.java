/*
 * Records an installed application for every company returned by ServiceAccount, creating or
 * updating one ModelApplication per company. The InstallItem overload builds the model values
 * once, including the app paths derived from the parent paths plus the app uid, and passes each
 * per-company copy to the ModelApplication overload. That overload upserts through the company's
 * ServiceApplication. A single shared instance is created lazily on the first call to instance().
 */
package com.sytevik.server.dashboard.installer.controllers;

import com.sytevik.server.dashboard.installer.model.InstallItem;
import com.sytevik.server.persistence.global.account.service.ServiceAccount;
import com.sytevik.server.persistence.storecompany.model.ModelApplication;
import com.sytevik.server.persistence.storecompany.service.ServiceApplication;

import org.taldaza.commons.util.PathUtils;

public class PersistenceController {


    //region FIELDs
    private static final String FLD_PATH_RELATIVE_PARENT = "path_relative_parent";
    private static final String FLD_PATH_ABSOLUTE_PARENT = "path_absolute_parent";
    private static final String FLD_PATH_RELATIVE = "path_relative";
    private static final String FLD_PATH_ABSOLUTE = "path_absolute";
    private static final String FLD_ICON = "icon";
    public static final String[] FIELDS = {
            FLD_PATH_RELATIVE_PARENT,
            FLD_PATH_ABSOLUTE_PARENT,
            FLD_PATH_RELATIVE,
            FLD_PATH_ABSOLUTE,
            FLD_ICON
    };
    //endregion

    //region SINGLETON PATTERN
    private static PersistenceController __instance;

    private PersistenceController() {
    }

    /**
     * Lazily creates the shared instance on the first call; later calls return that same object.
     */
    public static PersistenceController instance() {
        if (null == __instance) {
            __instance = new PersistenceController();
        }
        return __instance;
    }
    //endregion

    public void install(final InstallItem item) {
        final String app_uid = item.appUid();
        final String app_name = item.appName();
        final String app_description = item.appDescription();
        final String app_icon = item.appIcon();
        final String app_info_url = item.appInfoUrl();
        // The parent paths come from the InstallItem: the applications URL, prefixed with the root
        // URL when the root has text.
        final String path_parent_absolute = item.applicationsAbsoluteUrl();
        final String path_parent_relative = item.applicationsUrl();
        // Both app paths append the app uid to their parent; the absolute one uses combine and the
        // relative one uses concat.
        final String path_app_absolute = PathUtils.combine(path_parent_absolute, app_uid);
        final String path_app_relative = PathUtils.concat(path_parent_relative, app_uid);
        // A separate record is written for each company, so an app becomes visible under every
        // account company at once.
        final String[] companies = ServiceAccount.instance().companies();
        for (final String company_uid : companies) {
            // A new model is built per company because each record carries its own company uid.
            final ModelApplication app = new ModelApplication();
            app.uid(app_uid);
            app.companyUid(company_uid);
            app.name("", app_name);
            app.description("", app_description);
            app.infoUrl("", app_info_url);
            app.icon(app_icon);
            app.pathAbsolute(path_app_absolute);
            app.pathRelative(path_app_relative);
            app.pathAbsoluteParent(path_parent_absolute);
            app.pathRelativeParent(path_parent_relative);
            this.install(app);
        }
    }

    /**
     * Records with a null company uid are ignored; nothing is looked up or written for them.
     */
    public void install(final ModelApplication app) {
        final String company_uid = app.companyUid();
        if (null != company_uid) {
            // Looks the app up by uid within that company only, so the same uid can exist once per
            // company.
            ModelApplication entity = ServiceApplication.instance(company_uid).getByUid(app.uid());
            if (null == entity) {
                entity = app;
                // A new record uses the app uid as its key.
                entity.key(app.uid());
            } else {
                // For an existing record only the four path fields are refreshed; its name,
                // description, icon and info URL are kept.
                entity.pathRelativeParent(app.pathRelativeParent());
                entity.pathAbsoluteParent(app.pathAbsoluteParent());
                entity.pathAbsolute(app.pathAbsolute());
                entity.pathRelative(app.pathRelative());
            }
            ServiceApplication.instance(company_uid).upsert(entity);
        }
    }

}
