package com.sytevik.server.bot.installer.deploy;

import org.taldaza.commons.io.repository.deploy.FileDeployer;

public class BotDeployer extends FileDeployer {

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public BotDeployer(final String path) {
        // The flags after the path go to FileDeployer as they stand; overwrite and the /src
        // exclusion are then set explicitly.
        super("", path, true, false, false, false);
        super.setOverwrite(true);
        // Nothing under /src/ is deployed, and every other file replaces what is already at the
        // target.
        super.settings().excludeFileOrExts().add("/src/*");
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c    m ethods
    // ------------------------------------------------------------------------

    @Override
    public void deploy() {
        super.deploy();
    }

    /**
     * Returns the bytes unchanged, so each file is deployed exactly as read.
     */
    @Override
    public byte[] compile(byte[] data, String filename) {
        // do nothing
        return data;
    }

    @Override
    public byte[] compress(byte[] data, String filename) {
        // do nothing
        return null;
    }
}
