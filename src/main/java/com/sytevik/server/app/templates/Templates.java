/*
 * Loads HTML templates as resources next to this class and fills their "{{name}}" placeholders in
 * two passes. The first pass replaces "{{i18n.key}}" with dictionary texts for a language; the
 * second replaces everything left with model values, HTML-escaped for pages and plain for
 * subjects. Because the second pass runs over the first pass's output, placeholders inside
 * dictionary texts get model values too. The singleton registers the three i18n classes with the
 * shared Dictionary once, on the first call to instance(). Subjects are not read from a file:
 * getSubject builds a one-placeholder text from the template's simple name.
 */
package com.sytevik.server.app.templates;

import com.sytevik.server.app.templates.emails.I18nEmails;
import com.sytevik.server.app.templates.html.I18nHtml;
import com.sytevik.server.app.templates.system.I18nSystem;
import com.sytevik.server.i18n.Dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.taldaza.commons.i18n.DictionaryController;

/**
 * HTML pages and e-mails built from the templates in this package ("html/email_confirmed" is
 * html/email_confirmed.html here). In a template "{{i18n.key}}" is the dictionary text of key in the
 * requested language (html_i18n, emails_i18n, system_i18n) and "{{name}}" the model's value of name,
 * HTML-escaped; dictionary texts may hold "{{name}}" too.
 */
public class Templates {

    // ------------------------------------------------------------------------
    //                      c o n s t a n t s
    // ------------------------------------------------------------------------

    private static final String EXT = ".html";
    /**
     * Stripped before the dictionary lookup: "i18n.welcome" looks up "welcome".
     */
    private static final String I18N = "i18n.";
    private static final String SUBJECT = ".subject";
    /**
     * Group 1 is a name of letters, digits, underscores, dots or hyphens, with blanks allowed
     * around it: "{{ user.name }}" gives "user.name".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([\\w.\\-]+)\\s*}}");

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final DictionaryController _dictionary;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    private Templates() {
        // Runs once, since the constructor is only called from instance().
        _dictionary = Dictionary.instance();
        _dictionary.register(I18nHtml.class);
        _dictionary.register(I18nEmails.class);
        _dictionary.register(I18nSystem.class);
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * The template `name` filled for lang (null or unknown = the default texts) and model.
     * Throws when there is no such template.
     */
    public String getTemplateHTML(final String lang, final String name, final Map<String, ?> model) {
        // load throws IllegalArgumentException for a missing template and IllegalStateException
        // when it can't be read.
        return this.fill(lang, load(name), model, true);
    }

    /**
     * The subject of the e-mail template `name`: the dictionary text "<file name>.subject"
     * (e.g. "confirm_account.subject"), filled with model.
     */
    public String getSubject(final String lang, final String name, final Map<String, ?> model) {
        // "emails/confirm_account" becomes "{{i18n.confirm_account.subject}}". If the dictionary
        // gives null, the placeholder survives the first pass and ends as the model's value under
        // that full name, or as an empty string.
        return this.fill(lang, "{{" + I18N + simpleName(name).concat(SUBJECT) + "}}", model, false);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static String simpleName(final String name) {
        // With no slash, lastIndexOf gives -1 and the whole name is kept.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static String load(final String name) {
        // No leading slash, so the resource is looked up relative to this class's package.
        // try-with-resources accepts a null resource, which is why the null check can sit inside
        // it.
        try (InputStream in = Templates.class.getResourceAsStream(name.concat(EXT))) {
            if (null == in) {
                throw new IllegalArgumentException("Missing template: " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read template: " + name, e);
        }
    }

    /**
     * Dictionary texts first (they may hold model placeholders), then the model's values.
     */
    private String fill(final String lang, final String text, final Map<String, ?> model, final boolean html) {
        // Only names starting with "i18n." are resolved here. Other names return null and stay for
        // the second pass. Dictionary texts are inserted without escaping.
        final String localized = replace(text, key -> key.startsWith(I18N)
                ? _dictionary.get(lang, key.substring(I18N.length()))
                : null);
        // Every remaining placeholder is replaced; a missing model or key gives "". Values are
        // appended to the result and are not scanned again, so a model value that itself contains
        // "{{x}}" stays literal.
        return replace(localized, key -> {
            final Object raw = null != model ? model.get(key) : null;
            final String plain = null != raw ? raw.toString() : "";
            return html ? escape(plain) : plain;
        });
    }

    /**
     * Replaces each placeholder by what resolver gives for its name (null leaves it as it is).
     */
    private static String replace(final String text, final Function<String, String> resolver) {
        final Matcher matcher = PLACEHOLDER.matcher(text);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String value = resolver.apply(matcher.group(1));
            // quoteReplacement makes "$" and "\" in values literal; a null value puts back the
            // whole matched placeholder.
            matcher.appendReplacement(result, Matcher.quoteReplacement(null != value ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String escape(final String text) {
        // "&" is replaced first, so the entities added after it are not escaped again: "<" ends as
        // "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ------------------------------------------------------------------------
    //                      s i n g l e t o n
    // ------------------------------------------------------------------------

    private static Templates __instance;

    /**
     * synchronized, so concurrent first calls build one instance and register the dictionaries
     * once.
     */
    public static synchronized Templates instance() {
        if (null == __instance) {
            __instance = new Templates();
        }
        return __instance;
    }
}
