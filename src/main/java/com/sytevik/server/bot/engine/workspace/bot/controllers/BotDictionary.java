/*
 * Serves a bot's translated messages from property bundles rooted at "<bot root>/i18n/i18n", on
 * top of FileI18nBundle, which loads the bundles and resolves locales. The available languages
 * come from the file names in "<bot root>/i18n", taking the suffix after the last underscore. get
 * looks up a key, retries a dotted key with only its first segment when the text is empty, and
 * unescapes Java escape sequences. Its overloads also substitute expressions from a Map or
 * JsonItem model.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.utils.ExpressionSolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.taldaza.commons.i18n.resourcebundle.FileI18nBundle;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringEscapeUtils;
import org.taldaza.commons.util.StringUtils;

public class BotDictionary extends FileI18nBundle {

    private static final String ROOT = "i18n";
    /**
     * Evaluates to "i18n/i18n". Bundles are loaded from this path under the bot root, while
     * getLanguages scans only the "i18n" folder.
     */
    private static final String BASE_PATH = ROOT.concat("/".concat(ROOT));

    private final String _bot_id;
    private final String _root;

    // --------------------------------------------------------------------------------
    //region CONSTRUCTOR
    // --------------------------------------------------------------------------------

    public BotDictionary(String bot_id, String bot_root) {
        super(PathUtils.combine(bot_root, BASE_PATH));
        _bot_id = bot_id;
        _root = bot_root;
    }

    // endregion

    // --------------------------------------------------------------------------------
    //region PUBLIC
    // --------------------------------------------------------------------------------

    @Override
    public String getName() {
        return _bot_id;
    }

    public String[] getLanguages() {
        List<String> response = new ArrayList<>();
        String root = PathUtils.combine(_root, ROOT);
        List<File> files = new ArrayList<>();
        FileUtils.listFiles(files, new File(root));
        for (File file : files) {
            // Directories in the listing are skipped. Example: "i18n_es.properties" yields "es",
            // and a name with no underscore, such as "i18n.properties", yields nothing. Two files
            // with the same suffix add the same language twice.
            if (file.isDirectory()) continue;
            String name = PathUtils.getFilename(file.getName(), false);
            if (name.contains("_")) {
                response.add(StringUtils.splitLast(name, "_")[1]);
            }
        }
        return response.toArray(new String[response.size()]);
    }

    public Properties getDictionary(String lang) {
        // An empty or null lang passes a null locale, which getDictionaries relies on to fetch the
        // default bundle.
        return super.getBundleProperties(
                StringUtils.hasText(lang) ? LocaleUtils.getLocaleByLang(lang) : null);
    }

    public Map<String, Properties> getDictionaries() {
        Map<String, Properties> response = new HashMap<>();
        String[] languages = getLanguages();
        for (String lang : languages) {
            Properties dictionary = getDictionary(lang);
            if (null != dictionary) {
                response.put(lang, dictionary);
            }
        }
        // añade el diccionario por defecto, si existe
        Properties dictionary = getDictionary("");
        if (null != dictionary) {
            response.put("default", dictionary);
        }
        return response;
    }

    public String get(Object raw_key) {
        // Uses English when no language is given.
        return get(raw_key, "en");
    }

    public String get(Object raw_key, Object raw_lang) {
        String key = StringUtils.toString(raw_key);
        String lang = StringUtils.toString(raw_lang);
        String response = super.getMessage(key, lang);
        // si no tiene valor y es una clave compuesta, prueba a buscar la parte inicial de la clave
        if (!StringUtils.hasText(response) && key.contains(".")) {
            // Example: "menu.items.title" with no text retries "menu" only, not "menu.items". An
            // empty second result is still unescaped and returned.
            response = super.getMessage(CollectionUtils.get(StringUtils.split(key, "."), 0, ""), lang);
        }
        // Turns literal escape sequences such as "\n" in the property text into real characters.
        return StringEscapeUtils.unescapeJava(response);
    }

    public String get(Object raw_key, Object raw_lang, Map model) {
        String text = get(raw_key, raw_lang);
        // The text is already unescaped by get, and the solved result is unescaped again, so
        // escapes introduced by model values are resolved too.
        String response = ExpressionSolver.solve(text, model);
        return StringEscapeUtils.unescapeJava(response);
    }

    public String get(Object raw_key, Object raw_lang, JsonItem model) {
        String text = get(raw_key, raw_lang);
        String response = ExpressionSolver.solve(text, model);
        return StringEscapeUtils.unescapeJava(response);
    }

    public void reset() {
        super.clearBundle();
    }
    // endregion

}
