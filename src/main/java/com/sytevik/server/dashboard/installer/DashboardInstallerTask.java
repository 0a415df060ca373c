package com.sytevik.server.dashboard.installer;

import java.util.concurrent.TimeUnit;

import org.taldaza.commons.async.future.Timed;

/**
 * Runs the install monitor on a fixed interval given in seconds.
 */
public class DashboardInstallerTask extends Timed {

    // region CONSTANTS

    private static final TimeUnit UNIT = TimeUnit.SECONDS;

    // endregion

    // region FIELDS
    private boolean _working;
    // endregion

    // region STATIC FIELDS

    private static DashboardInstallerTask __instance; // singleton.

    // endregion

    // region CONSTRUCTORS

    public DashboardInstallerTask(int interval) {
        super(UNIT, 0, interval, 0, 0); // interval
    }

    // endregion

    // region PUBLIC API

    public void open() {
        super.start(this::handle);
    }

    public void close() {
        super.stop(true);
    }

    // endregion

    // region PRIVATE API


    private void handle(TaskInterruptor interruptor) {
        // A tick that arrives while the previous one is still running is skipped. The flag is
        // reset in finally even when monitor throws.
        if (!_working) {
            _working = true;
            try {
                InstallMonitor.instance().monitor(null, null);
            } catch (Throwable t) {
                super.error("handle", t);
            } finally {
                _working = false;
            }
        }
    }

    // endregion

    // region STATIC API

    public static DashboardInstallerTask instance() {
        // The shared instance always uses a 30 second interval. The public constructor makes
        // separate instances with other intervals.
        if (null == __instance) {
            // 30 초 마다...
            __instance = new DashboardInstallerTask(30);
        }
        return __instance;
    }

    // endregion

}
