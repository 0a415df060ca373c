/*
 * Turns a bot id into a WebSiteIndexer whose settings are that bot's configured site list. indexer
 * first looks the id up among builder bots and reads the sites from their knowledge configuration.
 * Only when that lookup yields null does it try deployed bot instances, which keep the sites under
 * their knowledge base configuration. Callers reach the class through the shared instance()
 * accessor.
 */
package com.sytevik.server.bot.engine.ai.learn.sources.web;

import com.sytevik.server.bot.engine.ai.learn.sources.web.impl.WebSiteIndexer;
import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBot;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBot;

import org.json.JSONArray;
import org.taldaza.commons.util.StringUtils;

public class WebSiteManager {
    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private static WebSiteManager __instance;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    private WebSiteManager() {
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public WebSiteIndexer indexer(String bot_id) throws Exception {
        // Builder bots take precedence: the deployed-bot lookup runs only when this returns null,
        // so an id known to both uses the builder configuration.
        ModelBuilderBot bot = bot(bot_id);
        if (null != bot) {
            // The sites array becomes the settings of the base WebIndexer, so it decides what the
            // new indexer crawls.
            JSONArray sites = bot.configuration().knowledge().sitesArray();
            return new WebSiteIndexer(bot_id, sites);
        } else {
            Bot bot_deployed = botDeployed(bot_id);
            if (null != bot_deployed) {
                JSONArray sites = bot_deployed.config().knowledgeBase().sitesArray();
                return new WebSiteIndexer(bot_id, sites);
            }
        }
        // Reached when neither lookup finds the bot, which includes a null or blank id, because
        // both helpers return null for it.
        throw new Exception("Bot not found: " + bot_id);
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private ModelBuilderBot bot(String bot_id) throws Exception {
        // A null or text-less id returns null without querying the service, so indexer falls
        // through to the "Bot not found" exception.
        if (StringUtils.hasText(bot_id)) {
            return ServiceBuilderBot.instance().get(bot_id);
        }
        return null;
    }

    private Bot botDeployed(String bot_id) throws Exception {
        if (StringUtils.hasText(bot_id)) {
            return BotInstanceManager.instance().get(bot_id);
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // s t a t i c
    // -------------------------------------------------------------------------

    public static WebSiteManager instance() {
        // The instance is built on the first call and returned unchanged on every later call.
        if (null == __instance) {
            __instance = new WebSiteManager();
        }
        return __instance;
    }

}
