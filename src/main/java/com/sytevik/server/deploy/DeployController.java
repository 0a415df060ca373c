/*
 * Runs the server's startup deployment steps through one shared instance that is created on first
 * use. The private constructor builds an ordered list of file deployers, an SSL deployer followed
 * by a dashboard installer deployer. deploy() runs each file deployer in that order, then asks the
 * web deploy controller to deploy the webapp. In unit-test mode deploy() does nothing at all.
 */
package com.sytevik.server.deploy;

import com.sytevik.server.dashboard.deploy.WebDeployController;
import com.sytevik.server.dashboard.installer.IDashboardInstallerConstants;
import com.sytevik.server.dashboard.installer.deploy.DashboardInstallDeployer;
import com.sytevik.server.deploy.ssl.SslDeployer;

import java.util.Collection;
import java.util.LinkedList;

import org.taldaza.Lyj;
import org.taldaza.commons.io.repository.deploy.FileDeployer;
import org.taldaza.commons.logging.AbstractLogEmitter;

public class DeployController
        extends AbstractLogEmitter {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final Collection<FileDeployer> _deployers;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    private DeployController() {
        // A LinkedList keeps insertion order, so the deployers run in the order init() adds them.
        this._deployers = new LinkedList<>();
        // init() must come after the list is assigned, because it adds to that list.
        init();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public void deploy() {
        if (!Lyj.isTestUnitMode()) {
            // deploy ssl
            for (FileDeployer deployer : _deployers) {
                // Exceptions from a file deployer are not caught here, so one failure skips the
                // remaining deployers and the webapp step.
                deployer.deploy();
            }
            // deploy webapp
            try {
                WebDeployController.instance().deploy();
            } catch (Throwable t) {
                // Catching Throwable, Errors included, means a webapp failure is logged under
                // "deploy#webapp" and does not propagate.
                super.error("deploy#webapp", t);
            }
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void init() {
        // deployers
        _deployers.add(new SslDeployer(Lyj.isSilent()));
        _deployers.add(new DashboardInstallDeployer(IDashboardInstallerConstants.PATH_INSTALL));
    }

    // ------------------------------------------------------------------------
    //                      s i n g l e t o n
    // ------------------------------------------------------------------------

    private static DeployController __instance;

    public static DeployController instance() {
        // The first call builds the controller, and with it the deployer list; later calls return
        // that same instance.
        if (null == __instance) {
            __instance = new DeployController();
        }
        return __instance;
    }
}
