package org.taldaza.commons.i18n.resourcebundle.bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.taldaza.commons.i18n.utils.I18nUtils;
import org.taldaza.commons.lang.CharEncoding;
import org.taldaza.commons.logging.Level;
import org.taldaza.commons.logging.Logger;
import org.taldaza.commons.logging.util.LoggingUtils;
import org.taldaza.commons.util.ExceptionUtils;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * classe per la gestione delle get/set di risorse localizzate.
 * vengono utilizzate file di properties nei path stabiliti dalle convenzioni i18n.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ResourceBundleManager {

    /**
     * charset di default usato nella lettura dei file di properties
     */
    private static String _encoding = CharEncoding.getDefault();

    /**
     * setta il charset usato nella lettura dei file di properties
     *
     * @param value valore, deve essere supportato, altrimenti viene ignorato
     */
    public static void setEncoding(String value) {
        // An unsupported or unknown charset is silently ignored and the previous value is kept.
        // The setting is static, so it applies to every later load by any caller.
        if (CharEncoding.isSupported(value)) {
            ResourceBundleManager._encoding = value;
        }
    }

    /**
     * rimuove dalla cache la risorsa associata al corrispettivo basename e locale.
     *
     * @param baseName base name del file di properties.
     * @param locale   locale della risorsa
     */
    public static void refreshBundle(String baseName, Locale locale) {
        I18nUtils.removeBundle(baseName, locale);
    }

    /**
     * cancella tutte le risorse cachete.
     */
    public static void clearBundle() {
        I18nUtils.clearBundle();
    }

    /**
     * carica una risorsa e restituisce un oggetto di tipo properties
     *
     * @param baseName base name del file di properties
     * @param locale   locale associata
     * @return Properties
     * @throws Exception in caso di errore
     */
    public static Properties getBundleProperties(String baseName, Locale locale) throws Exception {
        // A null bundle gives null rather than an empty Properties.
        final IResourceBundle rb = I18nUtils.getOrCreateBundle(baseName, locale, _encoding);
        return (null != rb) ? rb.getProperties() : null;
    }


    /**
     * ottiene una risorsa localizzata avente come contesto la cartella corrente del file di properties.
     * @param baseName basename (nella convenzione i18n il basename è il nome del file di properties senza l'estensione).
     * @param resourceKey chiave della risorsa da cercare
     * @param locale locale associata al file di properties
     * @return valore della risorisa
     */
    public static String getString(String baseName, String resourceKey, Locale locale){
        // A key missing from a loaded bundle yields null here.
        return getResourceString(baseName, resourceKey, locale, null);
    }
    public static String getString(String baseName, String resourceKey, Locale locale, String defaultValue) {
        return getResourceString(baseName, resourceKey, locale, defaultValue);
    }


    /**
     * ottiene una risorsa localizzata avente come contesto il package della classe.
     * @param callerClass classe del chiamante. utilizzato per creare il package di partenza.
     * @param baseName basename (nella convenzione i18n il basename è il nome del file di properties senza l'estensione).
     * @param resourceKey chiave della risorsa da cercare
     * @param classloader class loader per caricare il file di properties.
     * @return valore della risorisa
     */
    public static String getString(Class callerClass, String baseName, String resourceKey, ClassLoader classloader) {
        return ResourceBundleManager.getString(callerClass, baseName, resourceKey, Locale.getDefault(), classloader);
    }
    public static String getString(Class callerClass, String baseName, String resourceKey, Locale locale, ClassLoader classloader) {
        return ResourceBundleManager.getString(callerClass, baseName, resourceKey, locale, null, classloader);
    }
    public static String getString(Class callerClass, String baseName, String resourceKey, Locale locale, String defaultValue, ClassLoader classloader) {
        // The bundle is looked up next to the caller's package, as the package path joined to
        // baseName with "/".
        final String base = PathUtils.getPackagePath(callerClass).concat("/").concat(baseName);
        return getResourceString(base, resourceKey, locale, defaultValue, classloader);
    }
    public static String getString(String path, String baseName, String resourceKey, Locale locale, String defaultValue, ClassLoader classloader) {
        // Here the folder comes from a path string instead of a class, then baseName is appended
        // the same way.
        final String base = PathUtils.getClassPath(path).concat("/").concat(baseName);
        return getResourceString(base, resourceKey, locale, defaultValue, classloader);
    }


    /**
     * ottiene una risorsa localizzata avente come contesto la cartella della classe.
     * @param callerCalss Class del chiamante
     * @param resourceKey chiave della risorsa da cercare
     * @param classloader class loader per caricare il file di properties.
     * @return valore della risorsa
     */
    public static String getString(Class callerCalss, String resourceKey, ClassLoader classloader) {
        return ResourceBundleManager.getString(callerCalss, resourceKey, Locale.getDefault(), classloader);
    }

    public static String getString(Class callerCalss, String resourceKey, Locale locale, ClassLoader classloader) {
        return ResourceBundleManager.getString(callerCalss, resourceKey, locale, null, classloader);
    }

    public static String getString(Class callerCalss, String resourceKey, Locale locale, String defaultValue, ClassLoader classloader) {
        // With no baseName, the class path itself serves as the base name.
        final String base = PathUtils.getClassPath(callerCalss);
        return getResourceString(base, resourceKey, locale, defaultValue, classloader);
    }

    /**
     * ottiene una risorsa localizzata avente come contesto la cartella della classe.
     * @param path classe chiamante passata come path assoluto sotto forma di stringa
     * @param resourceKey chiave della risorsa da cercare
     * @param classloader class loader per caricare il file di properties.
     * @return valore della risorsa
     */
    public static String getString(String path, String resourceKey, ClassLoader classloader) {
        return ResourceBundleManager.getString(path, resourceKey, Locale.getDefault(), classloader);
    }
    public static String getString(String path, String resourceKey, Locale locale, ClassLoader classloader) {
        return ResourceBundleManager.getString(path, resourceKey, locale, null, classloader);
    }
    public static String getString(String path, String resourceKey, Locale locale, String defaultValue, ClassLoader classloader) {
        final String base = PathUtils.getClassPath(path);
        return getResourceString(base, resourceKey, locale, defaultValue, classloader);
    }

    /**
     * carica un oggetto di tipo Properties associato al specifico file di resources.
     * @param path basename (nella convenzione i18n il basename è il nome del file di properties senza l'estensione).
     * @param langCode stringa della lingua
     * @param classloader class loader per caricare il file di properties.
     * @return Properties
     * @throws Exception in caso di errore
     */
    public static Properties getProperties(String path, String langCode, ClassLoader classloader) throws Exception {
        // A null or blank langCode becomes a null locale, which is passed on unchanged rather than
        // replaced by the default locale.
        Locale locale = ((!StringUtils.hasText(langCode)) ? null : LocaleUtils.getLocaleFromString(langCode));
        return getProperties(path, locale, classloader);
    }

    /**
     * carica un oggetto di tipo Properties associato al specifico file di resources.
     * @param path basename (nella convenzione i18n il basename è il nome del file di properties senza l'estensione).
     * @param locale locale associata al file di properties
     * @param classloader class loader per caricare il file di properties.
     * @return Properties
     * @throws Exception in caso di errore
     */
    public static Properties getProperties(String path, Locale locale, ClassLoader classloader) throws Exception {
        Properties props = getAllProperties(path, locale, classloader);
        return props;
    }

    /**
     * carica un oggetto di tipo Properties associato al specifico file di resources.
     * @param path basename (nella convenzione i18n il basename è il nome del file di properties senza l'estensione).
     * @param langCode stringa della lingua
     * @return Properties
     * @throws Exception in caso di errore
     */
    public static Properties getProperties(String path, String langCode) throws Exception {
        // Same null-locale rule as the classloader variant above.
        Locale locale = ((!StringUtils.hasText(langCode)) ? null : LocaleUtils.getLocaleFromString(langCode));
        return getProperties(path, locale);
    }

    /**
     * carica un oggetto di tipo Properties associato al specifico file di resources.
     * @param path basename (nella convenzione i18n il basename è il nome del file di properties senza l'estensione).
     * @param locale locale associata al file di properties.
     * @return Properties
     * @throws Exception in caso di errore
     */
    public static Properties getProperties(String path, Locale locale) throws Exception {
        Properties props = getAllProperties(path, locale);
        return props;
    }

    /**
     * cerca tutti i file di properties all'interno di un folder e li carica in un'unico oggetto di tipo Properties.
     *
     * @param startFolder   cartella di partenza della scansione
     * @param baseName      nome base dei file di properties da cercare. tutti i file localizzati.
     * @param locale        locale per caricare i file res localizzati
     * @param classloader   class loader usato per creare gli oggetti properties.
     * @return              restituisce un unico oggetto di tipo Properties contenente tutti i valori,
     *                      senza tutelare se ci sono chiavi duplicate. In caso di chiavi uguali
     *                      di file diversi prevale l'ultima trovata.
     */
    public static Properties searchProperties(String startFolder, String baseName, Locale locale, ClassLoader classloader) {
        // Only files with exactly this name match, e.g. baseName "messages" matches
        // "messages.properties". A null baseName throws before any scan.
        final String name = baseName.concat(".properties");
        final Properties result = new Properties();
        final List<File> fileList = new ArrayList<>();
        FileUtils.listFiles(fileList, new File(startFolder), name);
        // Files are merged in the order listFiles returns them, so on duplicate keys the later
        // file's value overwrites the earlier one.
        for (File file : fileList) {
            try {
                final String fileName = file.getAbsolutePath();
                // Each file's absolute path is passed as the base name, so the file is loaded
                // through the same bundle lookup as the other methods.
                final Properties props = getProperties(fileName, locale, classloader);
                if (null != props) {
                    result.putAll(props);
                }
            } catch (Exception ex) {
                // A file that fails to load is logged and skipped, so the remaining files still
                // contribute and the method never throws for them.
                getLogger().log(Level.SEVERE, null, ExceptionUtils.getRealCause(ex));
            }
        }
        // Empty when no file matches.
        return result;
    }

    // region local utils

    private static Logger getLogger() {
        return LoggingUtils.getLogger(ResourceBundleManager.class);
    }

    /**
     * A bundle that loads but lacks the key gives defaultValue. Any exception, such as a missing
     * bundle, is logged at FINE and gives "" instead, ignoring defaultValue.
     */
    private static String getResourceString(String baseName, String resourceKey, Locale locale, String defaultValue, ClassLoader classloader) {
        try {
            final IResourceBundle rb = I18nUtils.getOrCreateBundle(baseName, locale, classloader, _encoding);
            final String result = rb.getString(resourceKey);
            return (result != null) ? result : defaultValue;
        } catch (Exception ex) {
            // The message includes base name, key and locale so a missing resource can be traced.
            // String.valueOf prints "null" for a null locale.
            getLogger().log(Level.FINE, String.format("Resource not found. BaseName='%s'; Key='%s'; Locale='%s'", baseName, resourceKey, String.valueOf(locale)), ex);
        }
        return "";
    }

    /**
     * Same contract as the classloader variant, but the bundle is loaded without a caller-supplied
     * class loader.
     */
    private static String getResourceString(String baseName, String resourceKey, Locale locale, String defaultValue) {
        try {
            final IResourceBundle rb = I18nUtils.getOrCreateBundle(baseName, locale, _encoding);
            final String result = rb.getString(resourceKey);
            return (result != null) ? result : defaultValue;
        } catch (Exception ex) {
            getLogger().log(Level.FINE, String.format("Resource not found. BaseName='%s'; Key='%s'; Locale='%s'", baseName, resourceKey, String.valueOf(locale)), ex);
        }
        return "";
    }

    /**
     * Unlike getResourceString, errors propagate to the caller here instead of being logged.
     */
    private static Properties getAllProperties(String baseName, Locale locale, ClassLoader classloader) throws Exception {
        final IResourceBundle rb = I18nUtils.getOrCreateBundle(baseName, locale, classloader, _encoding);
        return ((rb != null) ? rb.getProperties() : null);
    }
    private static Properties getAllProperties(String baseName, Locale locale) throws Exception {
        final IResourceBundle rb = I18nUtils.getOrCreateBundle(baseName, locale, _encoding);
        return ((rb != null) ? rb.getProperties() : null);
    }
    // endregion
}
