/*
 * Copies one package file to its destination and fills in templates for text-like files. Files
 * whose extension is txt, js, css, json or xml are read as text and written as UTF-8 after
 * FormatUtils.formatTemplate fills values from a model with '##' as both delimiters. Any other
 * file is copied byte for byte. The model is rebuilt from the InstallItem on each processed copy,
 * combining fixed app and URL entries with the config's variables.
 */
package com.sytevik.server.dashboard.installer.processors;

import com.sytevik.server.dashboard.installer.model.InstallItem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class FileProcessor {

    //region STATIC
    private static final String[] PROCESSABLE = {"txt", "js", "css", "json", "xml"};
    /**
     * Prefix and suffix are the same, so markers are delimited by '##' on both sides.
     */
    private static final String PREFIX = "##";
    private static final String SUFFIX = "##";
    private static final String APP_UID = "APP_UID";
    private static final String APP_NAME = "APP_NAME";
    private static final String APP_DESCRIPTION = "APP_DESCRIPTION";
    private static final String APP_ICON = "APP_ICON";
    private static final String APP_INFO_URL = "APP_INFO_URL";
    private static final String HOST = "HOST";
    private static final String URL_PARENT_RELATIVE = "URL_PARENT_RELATIVE";
    private static final String URL_PARENT_ABSOLUTE = "URL_PARENT_ABSOLUTE";
    private static final String URL_APP_RELATIVE = "URL_APP_RELATIVE";
    private static final String URL_APP_ABSOLUTE = "URL_APP_ABSOLUTE";
    //endregion

    //region PRIVATE FIELDs
    private final InstallItem _config;
    //endregion

    public FileProcessor(final InstallItem config) {
        _config = config;
    }

    public void copy(final File source, final File target)
            throws IOException {
        FileUtils.mkdirs(target.getAbsolutePath());
        // The false argument is taken to omit the leading dot, since PROCESSABLE holds bare names
        // like "js", unlike the ".zip" check in PackageController.
        final String ext = PathUtils.getFilenameExtension(source.getAbsolutePath(), false);
        // The extension check is case-sensitive against lower-case names, so "JS" falls to the raw
        // copy branch.
        if (CollectionUtils.contains(PROCESSABLE, ext)) {
            // perform template format
            final String text = FileUtils.readFileToString(source);
            // A template file with no text is skipped entirely, so no target file is written for
            // it.
            if (StringUtils.hasText(text)) {
                FileUtils.writeStringToFile(
                        target,
                        FormatUtils.formatTemplate(text, PREFIX, SUFFIX, this.getModel()),
                        "UTF-8");
            }
        } else {
            // raw copy
            FileUtils.copy(source, target);
        }
    }

    /**
     * Rebuilt on every template copy from the current config values.
     */
    private Map<String, String> getModel() {
        final Map<String, String> map = new HashMap<>();
        final String app_uid = _config.appUid();
        final String app_name = _config.appName();
        final String app_description = _config.appDescription();
        final String app_icon = _config.appIcon();
        final String app_info_url = _config.appInfoUrl();
        // HOST is the configured root URL, which defaults to an empty string.
        final String host = _config.rootUrl();
        final String path_parent_absolute = _config.applicationsAbsoluteUrl();
        final String path_parent_relative = _config.applicationsUrl();
        // The app URLs append the app uid to the parent URLs; the absolute one matches
        // InstallItem.appAbsoluteUrl.
        final String path_app_absolute = PathUtils.combine(path_parent_absolute, app_uid);
        final String path_app_relative = PathUtils.concat(path_parent_relative, app_uid);
        map.put(APP_UID, app_uid);
        map.put(APP_NAME, app_name);
        map.put(APP_DESCRIPTION, app_description);
        map.put(APP_ICON, app_icon);
        map.put(APP_INFO_URL, app_info_url);
        map.put(HOST, host);
        // url
        map.put(URL_PARENT_RELATIVE, path_parent_relative);
        map.put(URL_PARENT_ABSOLUTE, path_parent_absolute);
        map.put(URL_APP_RELATIVE, path_app_relative);
        map.put(URL_APP_ABSOLUTE, path_app_absolute);

        // add all input variables, if any:
        final Map<String, Object> variables = JsonWrapper.toMap(_config.variables());
        variables.forEach(
                (key, value) -> map.put(key, value.toString()));

        return map;
    }

}
