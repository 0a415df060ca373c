/*
 * Fills a fresh knowledge base (random bot id) with five entries that differ in language, source,
 * timestamp and expressions, then checks three queries. The walk over Italian outside 'site' must
 * skip the entry with no expressions and the English one and visit the rest by timestamp
 * ascending. The keyword lookup must filter by language and source, and removing a source must
 * delete only that language's entries.
 */
package com.sytevik.server.persistence.storebot.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The knowledge base of one bot: the walk over a language outside some sources (filter and sort of its query),
 * the lookup by a keyword of any element of the keywords list, the removal of a source.
 */
class ServiceAiKnowledgeBaseTest {

    @Test
    void walkLookupAndRemove() {
        final ServiceAiKnowledgeBase kb = ServiceAiKnowledgeBase.instance("kb-" + UUID.randomUUID());
        kb.upsert(entry("greet", "it", "faq", 3, "ciao", "salve"));
        kb.upsert(entry("page", "it", "site", 1, "ciao", "pagina"));
        kb.upsert(entry("price", "it", "faq", 2, "prezzo", "costo"));
        kb.upsert(entry("bare", "it", "manual", 0, "ciao"));
        kb.upsert(entry("hello", "en", "faq", 0, "hello", "hi"));

        // it, not from "site", with expressions, oldest first; every entry visited whatever the callback returns
        final List<String> walked = new ArrayList<>();
        // walked.add returns true, so '&& false' makes every callback return false. 'page' is from
        // site and 'bare' has no expressions, so only price (2) and greet (3) are visited, in that
        // order.
        kb.forEachNotSource("it", new String[]{"site"}, item -> walked.add(item.name()) && false);
        assertEquals(List.of("price", "greet"), walked);

        // ciao is the keyword of greet, page and bare, but only greet is Italian and from faq.
        assertEquals(List.of("greet"), names(kb.getByKeyword("it", "faq", "ciao", 10)));

        // greet and price are the Italian faq entries; hello is English faq and stays, as the
        // counts show.
        assertEquals(2, kb.removeSource("it", "faq"));
        assertEquals(0, kb.countSource("it", "faq"));
        assertEquals(1, kb.countSource("it", "site"));
        assertEquals(1, kb.countSource("en", "faq"));
    }

    private static ModelAiKnowledgeBase entry(final String name, final String lang, final String source,
                                              final long timestamp, final String keyword, final String... expressions) {
        final ModelAiKnowledgeBase item = new ModelAiKnowledgeBase().name(name).lang(lang).source(source);
        // Timestamps set by hand, so the walk order is fixed by the test and not by upsert time.
        item.put(ModelAiKnowledgeBase.FLD_TIMESTAMP, timestamp);
        // Each entry gets one keyword, weight 1.
        item.addKeyword(keyword, 1D);
        item.expressions().addAll(Arrays.asList(expressions));
        return item;
    }

    private static List<String> names(final Iterable<ModelAiKnowledgeBase> items) {
        final List<String> response = new ArrayList<>();
        items.forEach(item -> response.add(item.name()));
        return response;
    }
}
