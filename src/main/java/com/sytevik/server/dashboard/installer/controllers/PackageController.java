/*
 * Installs an application from a .zip package: the archive is unzipped into a new GUID-named
 * folder under ./tmp, and the install.json found among the extracted files configures a
 * FileInstaller. Every extracted file is offered to that installer, and PersistenceController
 * records the app once at least one file is installed. The temp folder is deleted on every exit
 * from the unzip step. Callers only get a boolean; tryInstall swallows its own failures and
 * returns false.
 */
package com.sytevik.server.dashboard.installer.controllers;

import com.sytevik.server.dashboard.installer.processors.FileInstaller;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;
import org.taldaza.commons.cryptograph.GUID;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.ZipUtils;

public class PackageController
        extends AbstractLogEmitter {

    //region STATIC
    private static final String TEMP_PATH = PathUtils.getAbsolutePath("./tmp");
    //endregion

    public PackageController() {
    }

    /**
     * Returns false without unzipping anything when the name does not end in .zip, compared
     * case-insensitively.
     */
    public boolean install(final File file) {
        try {
            if (!isZip(file)) {
                return false;
            }
            return this.tryInstall(file);
        } catch (Throwable t) {
            super.error("install", t);
            return false;
        }
    }

    private boolean isZip(final File file) {
        try {
            // The true argument is taken to keep the leading dot, since the result is compared
            // with ".zip" including the dot.
            return PathUtils.getFilenameExtension(file.getName(), true)
                    .equalsIgnoreCase(".zip");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean tryInstall(final File file) {
        try {
            // A fresh GUID per call gives each installation its own folder, so concurrent or
            // repeated installs do not mix extracted files.
            final String temp_path = PathUtils.concat(TEMP_PATH, GUID.create());
            try {
                // 1 - create temp path
                FileUtils.mkdirs(temp_path);
                // 2- uncompress to temp path
                ZipUtils.unzip(file.getAbsolutePath(), temp_path);
                // 3 - process files:
                final List<File> files = new LinkedList<>();
                // The list also holds install.json itself, which is why the check below needs more
                // than one file.
                FileUtils.listFiles(files, new File(temp_path), "*.*", "", -1);
                if (!files.isEmpty()) {
                    // Takes the first install.json in list order; its parent folder becomes the
                    // source root for every other file.
                    final File info_file = getInstallInfoFile(files);
                    // When no install.json exists, readFile receives null, fails inside its own
                    // try and returns null, so the warning below is logged.
                    final JSONObject info = this.readFile(info_file);
                    if (null == info) {
                        super.warning("tryInstall", "MISSING 'install.json' configuration file.");
                    } else {
                        final FileInstaller installer = new FileInstaller(info_file.getParent(), info);
                        // Needs an app uid and a target in the merged config, plus at least one
                        // file besides install.json.
                        if (installer.isReady() && files.size() > 1) {
                            boolean installed = false;
                            // 4 - try installing each file item
                            for (final File installable_file : files) {
                                // Install is called before the OR, so every file is attempted even
                                // after one has succeeded.
                                final boolean file_installed = installer.install(installable_file);
                                installed = (installed || file_installed);
                            }
                            if (installed) {
                                // 5 - persist app
                                PersistenceController.instance()
                                        .install(installer.config());
                            }
                            // Returns true once the installer was ready, even if no file was
                            // copied and nothing was persisted.
                            return true;
                        }
                    }
                }
            } finally {
                // 6 - delete temp path;
                FileUtils.delete(temp_path);
            }
        } catch (Throwable ignored) {
        }
        // Reached for an empty extraction, a missing or unreadable install.json, an installer that
        // is not ready, a lone install.json, or any thrown error.
        return false;
    }

    /**
     * Gets the installer properties file
     *
     * @param files Files to query
     * @return the install.json file object
     */
    private File getInstallInfoFile(final List<File> files)
            throws IOException {
        // look each file...
        for (final File file : files) {
            if (FileInstaller.isInstallInfoFile(file)) return file;
        }
        return null;
    }

    private JSONObject readFile(final File file)
            throws IOException {
        try {
            // Rejects any file not named install.json (case-insensitive), so only that file is
            // parsed as JSON.
            if (!FileInstaller.isInstallInfoFile(file)) {
                return null;
            }
            final String text = FileUtils.readFileToString(file.getAbsoluteFile());
            // Invalid JSON throws here and is turned into a null result by the catch below.
            return new JSONObject(text);
        } catch (Throwable ignored) {
            return null;
        }
    }

}
