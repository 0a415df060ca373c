package com.sytevik.server.dashboard.installer.deploy;

import org.taldaza.commons.io.repository.deploy.FileDeployer;

/**
 * Deploys the dashboard install files to path, overwriting existing files and skipping anything
 * under /src/.
 */
public class DashboardInstallDeployer
        extends FileDeployer {


    public DashboardInstallDeployer(final String path) {
        super("", path, true, false, false, false);
        super.setOverwrite(true);
        super.settings().excludeFileOrExts().add("/src/*");
    }

    @Override
    public void deploy() {
        super.deploy();
    }

    /**
     * File content is deployed unchanged.
     */
    @Override
    public byte[] compile(byte[] data, String filename) {
        return data;
    }

    @Override
    public byte[] compress(byte[] data, String filename) {
        return null;
    }


}
