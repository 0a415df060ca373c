/*
 * Models a knowledge-base record as a map-backed document. It holds a name, a language, a source,
 * a timestamp, weighted keywords, expressions, a nested document (text, title, url and similar
 * fields) and a list of named arguments, each with its own expressions and document. Every
 * constructor runs init: it fills in the source and timestamp when absent and, when a document
 * exists, copies the record name into it. Keywords and arguments are built through the Keyword and
 * Argument wrappers and appended as plain maps. calculateUid derives an identity hash from this
 * content.
 */
package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.taldaza.commons.cryptograph.MD5;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.db.model.MapDocument;
import org.taldaza.ext.db.model.MapDocumentWrapper;

public class ModelAiKnowledgeBase extends BaseModel {

    public static final String COLL_NAME = "ai_knowledge_base";


    private static final String FLD_NAME = "name";
    public static final String FLD_TIMESTAMP = "timestamp";
    public static final String FLD_LANG = "lang";
    private static final String FLD_CHANNEL_TAGS = "broadcast_channel";
    public static final String FLD_KEYWORDS = "keywords"; // ARRAY
    public static final String FLD_EXPRESSIONS = "expressions"; // ARRAY
    public static final String FLD_SOURCE = "source";
    public static final String FLD_DOCUMENT = "document";  // MAP
    public static final String FLD_ARGUMENTS = "arguments"; // ARRAY

    public static final String SOURCE_KNOWLEDGE = "knowledge";
    public static final String SOURCE_CRAWLER = "site";

    // ctor:

    public ModelAiKnowledgeBase() {
        super();
        init();
    }

    public ModelAiKnowledgeBase(final Object item) {
        super(item);
        init();
    }


    /**
     * The channel tags are read from the "broadcast_channel" field, not from a field named after
     * the constant.
     */
    public Collection<String> channelTags() {
        return super.getList(FLD_CHANNEL_TAGS);
    }

    public String name() {
        return super.getString(FLD_NAME);
    }

    public ModelAiKnowledgeBase name(final String value) {
        super.put(FLD_NAME, value);
        return this;
    }


    public String lang() {
        return super.getString(FLD_LANG);
    }

    public ModelAiKnowledgeBase lang(final String value) {
        super.put(FLD_LANG, value);
        return this;
    }

    public String source() {
        return super.getString(FLD_SOURCE);
    }

    public ModelAiKnowledgeBase source(final String value) {
        super.put(FLD_SOURCE, value);
        return this;
    }

    public Document document() {
        return new Document(super.getMap(FLD_DOCUMENT));
    }


    public Collection<Map<String, Object>> keywords() {
        return super.getList(FLD_KEYWORDS);
    }

    public Collection<String> expressions() {
        return super.getList(FLD_EXPRESSIONS);
    }

    public Collection<Map<String, Object>> arguments() {
        return super.getList(FLD_ARGUMENTS);
    }

    /**
     * Arguments are indexed by their "name" field in list order, so when two arguments share a
     * name the later one's map replaces the earlier in the result.
     */
    public Map<String, Map<String, Object>> argumentsMap() {
        Map<String, Map<String, Object>> result = new HashMap<>();
        final Collection<Map<String, Object>> arguments = arguments();
        for (Map<String, Object> argument : arguments) {
            final String name = new Argument(argument).name();
            result.put(name, argument);
        }
        return result;
    }


    public ModelAiKnowledgeBase addArgument(final String name,
                                            final Collection<String> expressions,
                                            final String text) {
        // The expressions collection must be non-null here, since it is sized and copied before
        // delegating.
        return addArgument(name,
                expressions.toArray(new String[expressions.size()]),
                text);
    }

    public ModelAiKnowledgeBase addArgument(final String name,
                                            final String[] expressions,
                                            final String text) {
        ModelAiKnowledgeBase.Argument argument = new ModelAiKnowledgeBase.Argument();
        argument.name(name);
        // With no expressions given, the name becomes the only expression; for example, name
        // "hours" with an empty array yields expressions ["hours"].
        if (null != expressions && expressions.length > 0) {
            for (String expression : expressions) {
                argument.expressions().add(expression);
            }
        } else {
            argument.expressions().add(name);
        }
        // The text goes into the argument's own nested document, not into the record's document.
        argument.document().text(text);

        // add
        return addArgument(argument);
    }

    public ModelAiKnowledgeBase addArgument(final Argument argument) {
        // The wrapper is unwrapped to its backing map, so the arguments list holds only plain
        // maps.
        return addArgument(argument.mapDocument());
    }

    public ModelAiKnowledgeBase addArgument(final Map<String, Object> argument) {
        // Nothing checks for an existing argument with the same name, so repeated adds append
        // entries side by side and argumentsMap later keeps the last one.
        arguments().add(argument);
        return this;
    }


    public ModelAiKnowledgeBase addKeywords(final List<Map.Entry<String, Double>> keywords) {
        // Entries are added in list order, each through addKeyword, so ranked keyword lists keep
        // their ranking in storage.
        keywords.forEach(this::addKeyword);
        return this;
    }

    public ModelAiKnowledgeBase addKeywords(final Map<String, Double> keywords) {
        keywords.entrySet().forEach(this::addKeyword);
        return this;
    }

    public ModelAiKnowledgeBase addKeyword(final Map.Entry<String, Double> keyword) {
        // The entry's Double is unboxed into weight(double), so an entry with a null weight fails
        // here.
        Keyword item = new Keyword()
                .keyword(keyword.getKey())
                .weight(keyword.getValue());
        keywords().add(item.mapDocument());
        return this;
    }

    public ModelAiKnowledgeBase addKeyword(final String keyword, final double weight) {
        Keyword item = new Keyword()
                .keyword(keyword)
                .weight(weight);
        keywords().add(item.mapDocument());
        return this;
    }

    /**
     * Entries whose keyword has no text are skipped, and the set removes exact duplicates; case is
     * kept, so "Bag" and "bag" both stay.
     */
    public Set<String> keywordsAsSet() {
        Set<String> response = new HashSet<>();
        Collection<Map<String, Object>> array = keywords();
        for (Map<String, Object> item : array) {
            final String keyword = new ModelAiKnowledgeBase.Keyword(new MapDocument(item)).keyword();
            if (StringUtils.hasText(keyword)) {
                response.add(keyword);
            }
        }
        return response;
    }

    public String[] keywordsAsArray() {
        Set<String> response = this.keywordsAsSet();
        // The array follows the HashSet's iteration order, which is not fixed; callers that need a
        // stable order must sort it, as calculateUid does.
        return response.toArray(new String[response.size()]);
    }

    /**
     * When the document has a URL, the uid is the MD5 of that URL alone. Otherwise the keywords
     * are passed through CollectionUtils.sortStringArrayCopyToLowerCase, turned into a string,
     * concatenated with lang, source and title, and hashed.
     */
    public String calculateUid() {
        try {
            if (StringUtils.hasText(document().url())) {
                String url = document().url();
                // hash
                return MD5.encode(url);
            }
            // por palabras clave, lang, source y title
            final String keywords = StringUtils.toString(CollectionUtils.sortStringArrayCopyToLowerCase(keywordsAsArray()));
            final String lang = lang();
            final String source = source();
            final String title = document().title();
            // hash
            return MD5.encode(keywords.concat(lang).concat(source).concat(title));
        } catch (Throwable e) {
            return RandomUtils.randomUUID();
        }
    }


    // internal:

    private void init() {
        // A record without a source is treated as crawled site content, and a record without a
        // timestamp is stamped at construction; both only fill gaps, so loaded records keep their
        // stored values.
        if (!super.has(FLD_SOURCE)) {
            this.source(SOURCE_CRAWLER);
        }
        if (!super.has(FLD_TIMESTAMP)) {
            long timestamp = DateUtils.timestamp();
            super.put(FLD_TIMESTAMP, timestamp);
        }
        // Document.name(String) lowercases the record name, so the nested name is always the
        // lowercase form; a record with a document but a null name makes toLowerCase throw and the
        // constructor fail.
        if (has(FLD_DOCUMENT)) {
            // el nombre del doc es el name
            document().name(name());
        }
    }


    // static classes:

    public static class Keyword extends MapDocumentWrapper {

        /**
         * Keyword wraps one {keyword, weight} entry; its mapDocument() is the map appended to the
         * parent's keywords list.
         */
        private static final String FLD_KEYWORD = "keyword";
        private static final String FLD_WEIGHT = "weight";

        public Keyword() {
            super();
        }

        public Keyword(final MapDocument item) {
            super(item);
        }

        public String keyword() {
            return super.getString(FLD_KEYWORD);
        }

        public Keyword keyword(final String value) {
            super.put(FLD_KEYWORD, value);
            return this;
        }

        public double weight() {
            return super.getDouble(FLD_WEIGHT);
        }

        public Keyword weight(final double value) {
            super.put(FLD_WEIGHT, value);
            return this;
        }
    }


    /**
     * Document wraps the nested map stored under "document", both in a knowledge-base record and
     * in each Argument.
     */
    public static class Document extends MapDocumentWrapper {

        private static final String FLD_NAME = "name";
        private static final String FLD_DATE = "date";
        private static final String FLD_TEXT = "text";
        private static final String FLD_OUT_MESSAGE = "out_message";
        private static final String FLD_TITLE = "title";
        private static final String FLD_DESCRIPTION = "description";
        private static final String FLD_URL = "url";
        private static final String FLD_IMAGE = "image";

        public Document() {
            super();
        }

        public Document(final MapDocument item) {
            super(item);
        }

        public String name() {
            // Reading the name of a document that has none assigns a random UUID, so this getter
            // writes to the map and later reads return that same value.
            if (!super.has(FLD_NAME)) {
                super.put(FLD_NAME, RandomUtils.randomUUID());
            }
            return super.getString(FLD_NAME);
        }

        public Document name(final String value) {
            // Names are stored lowercased, and a null value throws from toLowerCase.
            super.put(FLD_NAME, value.toLowerCase());
            return this;
        }

        public Document name(final String[] tokens) {
            // The tokens pass through CollectionUtils.sortStringArrayCopyToLowerCase and are
            // joined with "-", and the result goes through name(String), so it is lowercased
            // again.
            String name = StringUtils.toString(CollectionUtils.sortStringArrayCopyToLowerCase(tokens), "-");
            name(name);
            return this;
        }

        public String text() {
            return super.getString(FLD_TEXT);
        }

        public Document text(final String value) {
            super.put(FLD_TEXT, value);
            return this;
        }

        public String title() {
            return super.getString(FLD_TITLE);
        }

        public Document title(final String value) {
            super.put(FLD_TITLE, value);
            return this;
        }

        public String description() {
            return super.getString(FLD_DESCRIPTION);
        }

        public Document description(final String value) {
            super.put(FLD_DESCRIPTION, value);
            return this;
        }

        public String image() {
            return super.getString(FLD_IMAGE);
        }

        public Document image(final String value) {
            super.put(FLD_IMAGE, value);
            return this;
        }


        public String date() {
            return super.getString(FLD_DATE);
        }

        public Document date(final String value) {
            super.put(FLD_DATE, value);
            return this;
        }

        public String url() {
            return super.getString(FLD_URL);
        }

        public Document url(final String value) {
            super.put(FLD_URL, value);
            return this;
        }

        public Collection<Map<String, Object>> outMessage() {
            return super.getList(FLD_OUT_MESSAGE);
        }

    }


    /**
     * Argument wraps one named entry of the arguments list; it stores its expressions and document
     * under the same "expressions" and "document" keys as the outer record.
     */
    public static class Argument extends MapDocumentWrapper {

        private static final String FLD_NAME = "name";

        public Argument() {
            super();
        }

        public Argument(final MapDocument item) {
            super(item);
        }

        public Argument(final Map<String, Object> item) {
            this(new MapDocument(item));
        }

        public String name() {
            return super.getString(FLD_NAME);
        }

        public Argument name(final String value) {
            super.put(FLD_NAME, value);
            return this;
        }

        public Collection<String> expressions() {
            return super.getList(FLD_EXPRESSIONS);
        }

        public Document document() {
            return new Document(super.getMap(FLD_DOCUMENT));
        }


        // static:

        public static String name(final Object item) {
            // Reads "name" from any object that JsonItem accepts, without building an Argument
            // wrapper first.
            return new JsonItem(item).getString(FLD_NAME);
        }
    }


}
