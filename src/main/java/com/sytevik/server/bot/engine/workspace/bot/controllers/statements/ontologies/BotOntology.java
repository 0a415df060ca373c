/*
 * Chooses one reply for a text by trying the bot's ontology sources in a fixed order: domain
 * matching, keyword matching, then knowledge search. The three controllers are created on first
 * use and reused afterwards. getKeywords and getDomains expose the raw ontology contents without
 * matching.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.ontologies;

import com.sytevik.server.bot.engine.ai.semantic.controllers.domain.DomainMatch;
import com.sytevik.server.bot.engine.ai.semantic.controllers.domain.DomainMatchList;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.AbstractBotController;

import java.util.Map;

import org.json.JSONArray;
import org.taldaza.commons.util.StringUtils;

public class BotOntology extends AbstractBotController {

    /**
     * The three sub-controllers stay null until their lazy getter first builds them.
     */
    private BotOntologyKeywords __keywords;
    private BotOntologyDomains __domains;
    private BotOntologyKnowledge __knowledge;

    public BotOntology(Bot bot) {
        super(bot);
    }

    public Map<String, JSONArray> getKeywords() {
        return keywords().getKeywords();
    }

    public Map<String, Map<String, JSONArray>> getDomains() {
        return domains().domains();
    }

    /**
     * If the first domain match has match params, its uri is the reply; otherwise keyword matching
     * runs. A null or blank result from either falls through to the knowledge search, and if that
     * returns null the first domain's uri is used even without params. A domain without params, a
     * "" keyword result and no knowledge hit return that domain's uri; with no domain match at all
     * the result is null.
     */
    public Object match(String text) {
        Object response = null;
        // match domain
        DomainMatchList matching = matchDomain(text);
        DomainMatch best_domain_match;
        if (null != matching && matching.isEmpty() == false) {
            // Only the first entry is considered, so the matcher's ordering decides which domain
            // wins.
            best_domain_match = matching.get(0);
            if (best_domain_match.hasMatchParams()) {
                response = best_domain_match.uri();
            } else {
                // match keywords
                response = matchKeyword(text);
            }
        } else {
            best_domain_match = null;
            // match keywords
            response = matchKeyword(text);
        }
        // in case that response is not a valid string
        if (null == response || StringUtils.hasText(response.toString()) == false) {
            // match knowledge
            response = matchKnowledge(text);
        } else {
            return response;
        }
        // in case that response is not a valid string
        if (null == response) {
            // check domain
            if (null != best_domain_match) {
                // take response
                response = best_domain_match.uri();
            }
        }
        return response;
    }

    private BotOntologyKeywords keywords() {
        if (null == __keywords) {
            __keywords = new BotOntologyKeywords(super.bot());
        }
        return __keywords;
    }

    private BotOntologyDomains domains() {
        if (null == __domains) {
            __domains = new BotOntologyDomains(super.bot());
        }
        return __domains;
    }

    private BotOntologyKnowledge knowledge() {
        if (null == __knowledge) {
            __knowledge = new BotOntologyKnowledge(super.bot());
        }
        return __knowledge;
    }

    private Object matchKeyword(String text) {
        return keywords().match(text);
    }

    private DomainMatchList matchDomain(String text) {
        return domains().match(text);
    }

    private JSONArray matchKnowledge(String text) {
        return knowledge().match(text);
    }
}
