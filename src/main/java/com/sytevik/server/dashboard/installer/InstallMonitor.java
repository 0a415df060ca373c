/*
 * Scans one folder for zip packages, installs them in order of modification time with a fresh
 * PackageController for each, and moves every processed file out of the folder so later scans skip
 * it. monitor drives the loop and logs each result; moveDone moves the file or, if that fails,
 * deletes it. monitor and instance are both synchronized, so two scans on the shared instance
 * never overlap and cannot install the same file twice.
 */
package com.sytevik.server.dashboard.installer;

import com.sytevik.server.dashboard.installer.controllers.PackageController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;

import org.taldaza.commons.logging.AbstractLogEmitter;

/**
 * Installs the dashboard packages (zip files) dropped in the install folder, each once: after its
 * install, successful or not, a package is moved into the "installed" sub-folder.
 */
public class InstallMonitor
        extends AbstractLogEmitter {

    // ------------------------------------------------------------------------
    //                      c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String DIR_INSTALLED = "installed";

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    private InstallMonitor() {
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Installs every package in root (null: IDashboardInstallerConstants.PATH_INSTALL), oldest first,
     * through PackageController, then moves it to installed_root (null: root/installed).
     *
     * @return how many packages were installed
     */
    public synchronized int monitor(final String root, final String installed_root) {
        // Both folders are made absolute, so relative paths resolve against the working directory.
        final File folder = new File(null != root ? root : IDashboardInstallerConstants.PATH_INSTALL).getAbsoluteFile();
        // The default "installed" folder sits inside the scanned folder; its files are not
        // installed again because only plain files at the top level are listed.
        final File done = null != installed_root ? new File(installed_root).getAbsoluteFile() : new File(folder, DIR_INSTALLED);
        // The folder is created when it is missing, so a first run finds it empty and returns 0.
        folder.mkdirs();
        // The suffix test ignores case, so "BOT.ZIP" is picked up, while folders and other files
        // are left in place.
        final File[] packages = folder.listFiles(file -> file.isFile() && file.getName().toLowerCase().endsWith(".zip"));
        // listFiles gives null when the folder cannot be read, which counts as nothing to install.
        if (null == packages || packages.length == 0) {
            return 0;
        }
        // Oldest first, so of two packages dropped together, the one written earlier is installed
        // first.
        Arrays.sort(packages, Comparator.comparingLong(File::lastModified));
        int count = 0;
        for (final File file : packages) {
            final boolean installed = new PackageController().install(file);
            if (installed) {
                count++;
                super.info("monitor", "Installed package: " + file.getName());
            } else {
                super.warning("monitor", "Package not installed: " + file.getName());
            }
            // A package is moved even when its install failed, so a bad package is tried only
            // once.
            this.moveDone(file, done, installed);
        }
        return count;
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void moveDone(final File file, final File done, final boolean installed) {
        try {
            Files.createDirectories(done.toPath());
            // A failed package gets ".failed" appended, so shop.zip becomes shop.zip.failed and
            // stays apart from installed packages.
            final String name = installed ? file.getName() : file.getName().concat(".failed");
            // REPLACE_EXISTING lets a package overwrite an earlier one with the same name instead
            // of failing the move.
            Files.move(file.toPath(), new File(done, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // not moved: delete it so that it is not installed again
            super.error("moveDone", e);
            // If the delete also fails, the file stays in the folder and the next scan picks it up
            // again; only an error is logged.
            if (!file.delete()) {
                super.error("moveDone", "Cannot remove package: " + file.getAbsolutePath());
            }
        }
    }

    // ------------------------------------------------------------------------
    //                      s i n g l e t o n
    // ------------------------------------------------------------------------

    private static InstallMonitor __instance;

    public static synchronized InstallMonitor instance() {
        if (null == __instance) {
            // Created once under the class lock, so every caller shares one instance and therefore
            // one monitor lock.
            __instance = new InstallMonitor();
        }
        return __instance;
    }

}
