/*
 * Installs the files of one package into a per-application folder. The constructor merges the
 * package's install.json values into the default one read from ./dashboard/install, then resolves
 * the source root against the folder holding the package's install.json. For each file, install
 * checks that the config is ready, the file is eligible and not excluded. It then maps the path
 * relative to the source root into target/appUid and hands the copy to FileProcessor. Writes whose
 * canonical path falls outside that folder throw an IOException.
 */
package com.sytevik.server.dashboard.installer.processors;

import com.sytevik.server.dashboard.installer.model.InstallItem;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class FileInstaller {

    private static final String INSTALL_JSON = "install.json";
    /**
     * Resolved once when the class loads, from the process working directory.
     */
    private static final String DEFAULT_INSTALL_JSON = PathUtils.concat(
            PathUtils.getAbsolutePath("./dashboard/install"), INSTALL_JSON);

    private final String _source_root;
    private final InstallItem _config;
    private final FileProcessor _processor;

    public FileInstaller(final String source_root, final JSONObject config) {
        _config = getConfig(config);
        // The config's source subfolder is resolved against the folder that holds the package's
        // install.json.
        _source_root = PathUtils.combine(source_root, _config.source());
        _processor = new FileProcessor(_config);
    }

    public InstallItem config() {
        return _config;
    }

    /**
     * Both the app uid and the target must be non-blank, because process builds the destination
     * from target plus app uid.
     */
    public boolean isReady() {
        return StringUtils.hasText(_config.appUid()) &&
                StringUtils.hasText(_config.target());
    }

    public boolean install(final File file)
            throws IOException {
        // Returns true only when the file was actually processed; ineligible or excluded files
        // return false without side effects.
        if (this.isReady() && isInstallable(file)) {
            if (!this.isExcluded(file)) {
                process(file);
                return true;
            }
        }
        return false;
    }

    private InstallItem getConfig(final JSONObject config) {
        try {
            final String text = FileUtils.readFileToString(new File(DEFAULT_INSTALL_JSON));
            final InstallItem response = new InstallItem(text);
            // The package's values are merged into the defaults read from disk with
            // putAllNotEmpty.
            response.putAllNotEmpty(config, false);
            return response;
        } catch (Throwable ignored) {
            // On any read or parse failure the result holds only the init defaults, without the
            // package's values, so isReady stays false.
            return new InstallItem();
        }
    }

    private boolean isExcluded(final File file) {
        final String[] excluded = JsonWrapper.toArrayOfString(_config.exclude());
        for (final String path : excluded) {
            // Absolute patterns are used as given; relative ones are combined with the source root
            // before matching against the file's absolute path.
            final String pattern = PathUtils.isAbsolute(path)
                    ? path
                    : PathUtils.combine(_source_root, path);
            if (PathUtils.pathMatch(file.getAbsolutePath(), pattern)) {
                return true;
            }
        }
        return false;
    }

    private String relativizePath(final File file) {
        // Gives the file's path relative to the source root; process appends it to the target
        // folder.
        return PathUtils.subtract(_source_root, file.getAbsolutePath());
    }

    private void process(final File file)
            throws IOException {
        final String target_base = PathUtils.getAbsolutePath(_config.target());
        final String target_root = PathUtils.getAbsolutePath(
                PathUtils.concat(_config.target(), _config.appUid()));
        final String target_file = this.relativizePath(file);
        final String file_name = PathUtils.concat(target_root, target_file);
        final File target = new File(file_name);
        // Two checks: the app folder must lie strictly under the target base, so a uid resolving
        // to the base or beyond it fails; and the file must lie under the app folder.
        if (!isInside(new File(target_base), new File(target_root))
                || !isInside(new File(target_root), target)) {
            throw new IOException("Target path outside of installation folder: " + file_name);
        }
        _processor.copy(file, target);
    }

    private static boolean isInside(final File base, final File file)
            throws IOException {
        final String base_path = base.getCanonicalPath();
        final String prefix = base_path.endsWith(File.separator)
                ? base_path
                : base_path + File.separator;
        // Canonical paths resolve .. segments and links first, and a file equal to the base itself
        // never starts with the prefix.
        return file.getCanonicalPath().startsWith(prefix);
    }

    private static boolean isInstallable(final File file) {
        // Skips null, directories, hidden and missing files, files with blank names and
        // install.json itself.
        return null != file &&
                !file.isDirectory() &&
                !file.isHidden() &&
                file.exists() &&
                StringUtils.hasText(file.getName()) &&
                !isInstallInfoFile(file);
    }

    public static boolean isInstallInfoFile(File file) {
        return file.getName().equalsIgnoreCase(INSTALL_JSON);
    }

}
