package org.taldaza.commons.io.repository.deploy.impl;

import org.taldaza.commons.io.repository.deploy.FileDeployer;

/** Stand-in for the maker's library class (not served anywhere): deploys the web files shipped in the subclass's package into htdocs/; written from the project's callers. */
public class WebAppsDeployController extends FileDeployer {

    private static final String WEB_ROOT = "./htdocs";

    public WebAppsDeployController() {
        super("", WEB_ROOT, true, false, false, false);
        super.setOverwrite(true);
    }
}
