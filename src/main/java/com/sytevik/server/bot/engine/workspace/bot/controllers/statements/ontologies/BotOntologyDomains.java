/*
 * Loads domain ontologies from language subfolders under the bot's ontologies/domains directory
 * and matches text against them. The constructor records each subfolder by lowercased name, and
 * file contents are read from disk again on every call. match reads the JSON array files of the
 * current language's folder, falling back to "default", and hands them to AiDomainMatcher.
 * domains() reads every folder for listing. Unreadable files and non-array contents are skipped,
 * with errors sent to the debug log.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.ontologies;

import com.sytevik.server.bot.engine.ai.semantic.controllers.domain.AiDomainMatcher;
import com.sytevik.server.bot.engine.ai.semantic.controllers.domain.DomainMatchList;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.AbstractBotController;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

public class BotOntologyDomains extends AbstractBotController {

    private static final String PATH = "ontologies/domains";
    private static final String DEFAULT = "default";
    private final String _path;
    private final String _encoding;
    /**
     * Lowercased folder name to folder, filled only by init() during construction.
     */
    private final Map<String, File> _directories;

    public BotOntologyDomains(Bot bot) {
        super(bot);
        _path = PathUtils.combine(bot.root(), PATH);
        _encoding = bot.model().encoding();
        _directories = new Hashtable<>();
        init();
    }

    /**
     * Every language gets an entry, even when its folder yields no valid file. Inner keys are file
     * names without extension: folder "en" with "sales.json" gives en to {sales to array}, and two
     * files with the same base name keep only the one read last.
     */
    public Map<String, Map<String, JSONArray>> domains() {
        Map<String, Map<String, JSONArray>> map = new HashMap<>();
        _directories.forEach((lang, dir) -> {
            Map<String, JSONArray> lang_ontologies = new HashMap<>();
            map.put(lang, lang_ontologies);
            List<File> files = files(dir);
            if (null != files && files.isEmpty() == false) {
                for (File file : files) {
                    JSONArray domain = domain(file);
                    if (null != domain) {
                        String key = PathUtils.getFilename(file.getAbsolutePath(), false);
                        lang_ontologies.put(key, domain);
                    }
                }
            }
        });
        return map;
    }

    /**
     * When no folder fits the language, the matcher still runs, with an empty collection.
     */
    public DomainMatchList match(String text) {
        // files
        Collection<JSONArray> domains = new LinkedList<>();
        List<File> files = files();
        if (null != files && files.isEmpty() == false) {
            for (File file : files) {
                JSONArray domain = domain(file);
                if (null != domain) {
                    domains.add(domain);
                }
            }
        }
        // match
        return AiDomainMatcher.instance().match(
                text,
                domains
        );
    }

    private void init() {
        File[] dirs = FileUtils.listDirs(_path);
        for (File dir : dirs) {
            load(dir);
        }
    }

    private void load(File dir) {
        try {
            // Keys are lowercased, so a mixed-case language only ever finds the "default" folder.
            String key = dir.getName().toLowerCase();
            _directories.put(key, dir);
        } catch (Throwable t) {
            super.debug("load", t.toString());
        }
    }

    /**
     * Exact language folder first, then "default"; null when neither exists, which files() turns
     * into a null list.
     */
    private File getRoot() {
        String lang = super.lang();
        if (_directories.containsKey(lang)) {
            return _directories.get(lang);
        }
        if (_directories.containsKey(DEFAULT)) {
            return _directories.get(DEFAULT);
        }
        return null;
    }

    private List<File> files() {
        try {
            File root = getRoot();
            return files(root);
        } catch (Throwable t) {
            super.debug("files", t.toString());
            return null;
        }
    }

    /**
     * Returns null for a null root or on any error, and every caller treats null like an empty
     * list.
     */
    private List<File> files(File root) {
        try {
            if (null == root) {
                return null;
            }
            List<File> files = new LinkedList<>();
            FileUtils.listFiles(files, root);
            return files;
        } catch (Throwable t) {
            super.debug("files", t.toString());
            return null;
        }
    }

    private String match(String text, File file) {
        try {
            domain(file);
        } catch (Throwable t) {
            super.bot().programLogger().error("match", t);
        }
        return "";
    }

    /**
     * Decodes the file with the bot model's encoding; null for a null file, for text that is not a
     * JSON array, or on a read or parse error.
     */
    private JSONArray domain(File file) {
        try {
            if (null == file) {
                return null;
            }
            String text = FileUtils.readFileToString(file, _encoding);
            if (StringUtils.isJSONArray(text) == false) {
                return null;
            }
            return new JSONArray(text);
        } catch (Throwable t) {
            super.debug("domain", t.toString());
            return null;
        }
    }
}
