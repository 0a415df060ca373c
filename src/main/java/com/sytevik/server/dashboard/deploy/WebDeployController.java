/*
 * Provides one shared instance of this WebAppsDeployController subclass, created on the first call
 * to instance. The private constructor stops other code from creating more instances.
 */
package com.sytevik.server.dashboard.deploy;

import org.taldaza.commons.io.repository.deploy.impl.WebAppsDeployController;

public class WebDeployController extends WebAppsDeployController {

    // region STATIC

    private static WebDeployController __instance; // singleton.

    public static WebDeployController instance() {
        if (null == __instance) {
            __instance = new WebDeployController();
        }
        return __instance;
    }

    // endregion

    // region CONSTRUCTORS

    private WebDeployController() {
        // nothing here.
    }

    // endregion

}
