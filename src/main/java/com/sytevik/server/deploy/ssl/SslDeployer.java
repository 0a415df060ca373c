/*
 * Copies the SSL resource files into the working folder's ssl folder through FileDeployer, set up
 * so that files already there are left in place.
 */
package com.sytevik.server.deploy.ssl;

import org.taldaza.commons.io.repository.deploy.FileDeployer;

/**
 * Deploys the SSL files shipped in this package (resources beside this class) into "./ssl" of the
 * working folder. Files already there are kept, so certificates put in place by hand are never replaced.
 */
public class SslDeployer
        extends FileDeployer {

    // ------------------------------------------------------------------------
    //                      c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String PATH_SSL = "./ssl";

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public SslDeployer(final boolean silent) {
        super("", PATH_SSL, silent, false, false, false);
        // Overwrite is turned off after the super constructor has run, so whatever that
        // constructor set, a deploy never replaces a file already in ./ssl; silent is passed
        // through unchanged.
        super.setOverwrite(false);
    }

}
