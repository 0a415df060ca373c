/*
 * Answers free text from the bot's knowledge base. Keywords are extracted from the text, then
 * entries of source "knowledge" are searched by those keywords, or, when that finds none, by
 * scanning the other non-crawler entries and matching their expressions. For each matched entity,
 * argument documents whose expressions match the text are preferred over the entity's main
 * document. A shared context item remembers the last entity and argument, so a follow-up text can
 * still be answered from the previous entity. Only when no knowledge document is found are crawled
 * "site" entries searched, and that reply gets the configured intro block and is localized.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.ontologies;

import com.sytevik.server.bot.engine.ai.learn.controllers.AiMessageBuilder;
import com.sytevik.server.bot.engine.ai.semantic.elements.KeywordsSolver;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.AbstractBotController;
import com.sytevik.server.bot.engine.workspace.bot.models.config.knowledge.BotConfigKnowledgeBase;
import com.sytevik.server.bot.engine.workspace.bot.models.config.knowledge.BotConfigKnowledgeBaseSite;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;
import com.sytevik.server.persistence.storebot.service.ServiceAiKnowledgeBase;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.html.web.WebKeywordDetector;

public class BotOntologyKnowledge extends AbstractBotController {

    /**
     * Crawler entries are excluded from the knowledge search and are the only source of the
     * crawler search.
     */
    private final static String SOURCE_CRAWLER = "site";
    private final static String SOURCE_KNOWLEDGE = "knowledge";

    /**
     * The context is fetched again through get() at every use in context().
     */
    private final BotOntologyKnowledgeContext _context_field;
    private final WebKeywordDetector _keyword_detector;
    /**
     * Minimum keyword length passed to the detector; 4 unless the first configured site sets
     * another value.
     */
    private int _key_size;
    /**
     * Statement evaluated and placed before crawler replies; blank means no intro.
     */
    private String _initial_block;
    private String _view_online_button_text;

    public BotOntologyKnowledge(Bot bot) {
        super(bot);

        // init
        _context_field = new BotOntologyKnowledgeContext(bot);
        _key_size = 4;
        _initial_block = "";
        _view_online_button_text = "";

        // keyword detector
        _keyword_detector = new WebKeywordDetector();

        // init
        init();
    }

    /**
     * Returns null when neither source yields a reply, which lets BotOntology fall back to a
     * domain uri.
     */
    public JSONArray match(String text) {
        //-----------------------------------------------------
        // SEARCH IN THE KNOWLEDGE
        //-----------------------------------------------------
        JSONArray response = searchInternalKnowledge(text);
        return response;
    }

    //---------------------------------------------------------------------------------------------
    // private
    //---------------------------------------------------------------------------------------------

    private void init(){

        // Only the first configured site is read; with no config, no sites or any exception, the
        // constructor's defaults remain.
        try {
            BotConfigKnowledgeBase config = super.bot().config().knowledgeBase();
            if (null != config && config.sitesArray().length() > 0) {

                BotConfigKnowledgeBaseSite main_site = config.sites().get(0);
                _key_size = main_site.keySize();
                _initial_block = main_site.introBlock();
                _view_online_button_text = main_site.viewOnlineButtonText();

            }
        }catch(Throwable ignored){}
    }

    //---------------------------------------------------------------------------------------------

    private BotOntologyKnowledgeContext.ContextItem context() {
        return _context_field.get();
    }

    /**
     * The weights produced by level are discarded; only the keyword set is returned, in that map's
     * key-set order.
     */
    private String[] keywords(String text) {
        // get document keywords
        _keyword_detector.minKeywordSize(_key_size);
        Map<String, Double> keywords = _keyword_detector.level(_keyword_detector.detect(text));
        Set<String> keys = keywords.keySet();
        return keys.toArray(new String[keys.size()]);
    }

    private JSONArray searchInternalKnowledge(String text) {

        //-----------------------------------------------------
        // get keywords
        //-----------------------------------------------------
        String[] keywords = keywords(text);

        //-----------------------------------------------------
        // knowledge sources
        //-----------------------------------------------------
        String lang = super.lang();

        // search
        Collection<ModelAiKnowledgeBase.Document> knowledge_results = getKnowledgeData(lang, keywords);
        // Knowledge hits are returned as built, without the intro block or localization that
        // crawler replies receive.
        if (null != knowledge_results && knowledge_results.isEmpty() == false) {

            JSONArray response_message = AiMessageBuilder.build(
                    knowledge_results,
                    _view_online_button_text
            );
            return response_message;
        }

        //-----------------------------------------------------
        // crawler data if the knowledge returned nothing
        //-----------------------------------------------------
        Collection<ModelAiKnowledgeBase> crawler_results = getCrawlerData(lang, keywords);
        if (null != crawler_results && crawler_results.size() > 0) {

            JSONArray response_message = AiMessageBuilder.build(
                    crawler_results,
                    _view_online_button_text
            );
            // An empty built message counts as no reply, so the method ends with null.
            if (null != response_message && response_message.length() > 0) {
                // add first block
                return addIntroBlockAndLocalize(response_message);
            }
        }
        //-----------------------------------------------------

        return null;
    }

    //---------------------------------------------------------------------------------------------

    private Collection<ModelAiKnowledgeBase> getCrawlerData(String lang, String[] keywords) {

        String bot_id = super.botId();

        // search algorithm first
        Collection<ModelAiKnowledgeBase> knowledge_results = ServiceAiKnowledgeBase
                .instance(bot_id)
                .getByKeywords(lang, SOURCE_CRAWLER, keywords, 5);


        // The fallback scans every entry whose source is not "knowledge" and keeps those whose
        // expressions match the space-joined keywords; it adds into the collection returned by
        // getByKeywords, so that collection must accept additions.
        if (knowledge_results.isEmpty() == true) {
            // Strong search algorithm
            ServiceAiKnowledgeBase.instance(bot_id)
                    .forEachNotSource(lang, new String[]{SOURCE_KNOWLEDGE}, item -> {
                                Collection<String> expressions = item.expressions();
                                if (expressions.isEmpty() == false) {
                                    boolean matched = KeywordsSolver.instance().matchKeywords(
                                            StringUtils.toString(keywords, " "),
                                            expressions.toArray(new String[expressions.size()]));
                                    if (matched) {
                                        knowledge_results.add(item);
                                    }
                                }
                                return false;
                            }
                    );
        }
        return knowledge_results;
    }

    //---------------------------------------------------------------------------------------------

    private Collection<ModelAiKnowledgeBase.Document> getKnowledgeData(String lang, String[] keywords) {

        String bot_id = super.botId();
        // Keywords joined by single spaces, so ["price","delivery"] becomes "price delivery";
        // entity and argument expressions are matched against this text.
        String text = StringUtils.toString(keywords, " ");
        // Keyed by document name in insertion order; addAll keeps the first document per name, so
        // duplicates from several entities collapse.
        Map<String, ModelAiKnowledgeBase.Document> result = new LinkedHashMap<>();

        // search algorithm first
        Collection<ModelAiKnowledgeBase> by_keywords =
                ServiceAiKnowledgeBase
                        .instance(bot_id)
                        .getByKeywords(lang, SOURCE_KNOWLEDGE, keywords, 5);
        // Each keyword hit is looked up with the default allowed, so it contributes at least its
        // main document; the context entity ends as the last hit that produced documents.
        if (by_keywords.isEmpty() == false) {

            by_keywords.forEach(entity -> {

                Collection<ModelAiKnowledgeBase.Document> documents = lookUpKbEntityDocuments(entity, text, true);
                addAll(documents, result);
                if (documents.isEmpty() == false) {
                    context().entity(entity.toString());
                }

            });

        } else {
            // Strong search algorithm
            ServiceAiKnowledgeBase.instance(bot_id)
                    .forEachNotSource(lang, new String[]{SOURCE_CRAWLER}, entity -> {

                                // Yields documents only for entities whose expressions match the
                                // text and that have a document.
                                Collection<ModelAiKnowledgeBase.Document> matched = matchEntity(text, entity);
                                if (matched.isEmpty() == false) {
                                    addAll(matched, result);
                                    context().entity(entity.toString());
                                }
                                return false;
                            }
                    );
        }

        // execute
        if (result.isEmpty() == true && context().isEmpty() == false && context().hasEntity()) {

            // get entity and clear context
            ModelAiKnowledgeBase ctx_entity = new ModelAiKnowledgeBase(context().entity());
            // When nothing matched but an entity is remembered, that entity is rebuilt from the
            // context and searched for arguments only, with no default document, so a follow-up
            // can still hit one of its arguments. The context is cleared before that lookup.
            context().clear();

            // check for values in the last entity
            Collection<ModelAiKnowledgeBase.Document> ctx_match =
                    lookUpKbEntityDocuments(ctx_entity, text, false);
            if (ctx_match.isEmpty() == false) {
                addAll(ctx_match, result);
            }
        }

        // clear context
        if (result.isEmpty() == true) {
            // A miss ends the follow-up chain: the next text starts with no remembered entity.
            context().clear();
        }

        return result.values();

    }

    //---------------------------------------------------------------------------------------------

    private Collection<ModelAiKnowledgeBase.Document> matchEntity(String text, ModelAiKnowledgeBase kb_item) {
        // Empty when the entity has no expressions, they don't match the text, or it has no
        // document; otherwise the documents from lookUpKbEntityDocuments with the default allowed.
        Collection<ModelAiKnowledgeBase.Document> response = new LinkedList<>();

        // keywords
        Collection<String> expressions = kb_item.expressions();
        if (expressions.isEmpty() == false) {
            boolean matched = KeywordsSolver
                    .instance()
                    .matchKeywords(
                            text,
                            expressions.toArray(new String[expressions.size()])
                    );
            if (null != kb_item.document() && matched) {
                // document and main arguments
                Collection<ModelAiKnowledgeBase.Document> documents = lookUpKbEntityDocuments(kb_item, text, true);
                response.addAll(documents);
            }
        }

        return response;
    }

    private Collection<ModelAiKnowledgeBase.Document> matchArguments(ModelAiKnowledgeBase entity, String text, BotOntologyKnowledgeContext.ContextItem context) {
        // Each argument map is wrapped and its expressions matched against the text. Every match
        // adds the argument's document, renamed to the pair of entity name and argument name, and
        // stores the argument in the context, so when several match the last one stays stored.
        Collection<ModelAiKnowledgeBase.Document> response = new LinkedList<>();

        // follow up arguments
        if (entity.arguments().isEmpty() == false) {
            for (Map<String, Object> map : entity.arguments()) {
                ModelAiKnowledgeBase.Argument argument = new ModelAiKnowledgeBase.Argument(map);
                Collection<String> expressions = argument.expressions();
                if (expressions.isEmpty() == false) {
                    // analyze arg
                    boolean matched = KeywordsSolver.instance()
                            .matchKeywords(
                                    text,
                                    expressions.toArray(new String[expressions.size()])
                            );
                    if (matched) {
                        // Ask for this argument (found in arguments)
                        ModelAiKnowledgeBase.Document document = argument.document();
                        document.name(new String[]{entity.name(), argument.name()});
                        response.add(document);

                        context.argument(argument.toString());

                    }
                }
            }
        }

        return response;
    }

    private Collection<ModelAiKnowledgeBase.Document> lookUpKbEntityDocuments(ModelAiKnowledgeBase entity, String text, boolean add_default) {
        Collection<ModelAiKnowledgeBase.Document> response = new LinkedList<>();

        // The main document is named after the entity before any lookup, so it carries that name
        // when added as the default or keyed in addAll.
        entity.document().name(entity.name());

        // follow up arguments.------------------------------------------------------------------
        Collection<ModelAiKnowledgeBase.Document> matched = matchArguments(entity, text, context());
        if (matched.isEmpty() == false) {
            response.addAll(matched);
        } else {
            // Clearing the stored argument when the entity changes keeps one entity's argument
            // from being replayed against another in the check below.
            if (context().equalsEntity(entity.json()) == false) {
                // if current entity is different to the last entity
                // context argument must be cleared.
                context().argument("");
            }
        }
        //----------------------------------------------------------------------------------------

        // verify remaining arguments --------------------------------------------------------
        if (response.isEmpty() == true && context().isEmpty() == false) {
            // Replays the last argument by using its name as the text to match this entity's
            // arguments, so a text about the same entity that names no argument still gets the
            // previously asked argument's document.
            JSONObject last_argument = context().argument();
            if (null != last_argument && last_argument.length() > 0) {
                String argument = ModelAiKnowledgeBase.Argument.name(last_argument);
                if (StringUtils.hasText(argument)) {
                    // check for values in the last entity
                    Collection<ModelAiKnowledgeBase.Document> ctx_matched = matchArguments(entity, argument, context());
                    if (ctx_matched.isEmpty() == false) {
                        response.addAll(ctx_matched);
                    }
                }
            }
        }
        //----------------------------------------------------------------------------------------

        // ADD DEFAULT DOCUMENT ------------------------------------------------------------------
        if (response.isEmpty() == true && add_default) {
            // add document and document arguments
            response.add(entity.document());
        }
        //----------------------------------------------------------------------------------------

        return response;

    }

    //---------------------------------------------------------------------------------------------

    private JSONArray addIntroBlockAndLocalize(JSONArray response_message) {
        // add first block
        if (null != response_message && StringUtils.hasText(_initial_block)) {
            // The intro is a statement run by the bot; only an array or object result is used,
            // otherwise the crawler message is localized alone.
            Object initial = super.bot().statements().eval(_initial_block);
            if (null != initial && (initial instanceof JSONArray || initial instanceof JSONObject)) {

                JSONArray response;
                if (initial instanceof JSONArray) {
                    response = (JSONArray) initial;
                } else {
                    response = new JSONArray();
                    response.put(initial);
                }

                // Crawler blocks are appended after the intro, so an intro object plus three
                // crawler blocks gives four blocks with the intro first; an array result is
                // extended in place.
                CollectionUtils.forEach(response_message, response::put);

                // LOCALIZE
                return super.bot().localize(response);
            }
        }
        // LOCALIZE
        return super.bot().localize(response_message);
    }

    //---------------------------------------------------------------------------------------------

    private static void addAll(
            Collection<ModelAiKnowledgeBase.Document> items,
            Map<String, ModelAiKnowledgeBase.Document> map) {
        // The first item per name wins; later items whose name is already present are ignored.
        items.forEach(item -> {
            if (map.containsKey(item.name()) == false) {
                map.put(item.name(), item);
            }
        });
    }

}
