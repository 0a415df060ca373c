/*
 * Keeps one Bot per user session id so that repeated requests in a session reuse the same
 * instance. Each get overload with a session id looks it up in a shared map under that map's lock.
 * On a miss it asks BotWorkspaceController for a new Bot and stores it. A blank session id skips
 * the map and builds a fresh Bot on every call. remove drops an entry, so the next get for that
 * session builds a new one.
 */
package com.sytevik.server.bot.engine.workspace;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.global.install.model.ModelBot;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.util.StringUtils;

/**
 * Manager in charge of managing bots per user session id.
 *
 */
public class BotInstanceManager
{

    /**
     * Maps a session id to its Bot; every read and write locks on this map itself.
     */
    private final Map<String, Bot> _cache;

    private BotInstanceManager()
    {
        _cache = new HashMap<>();
    }

    public void clearCache()
    {
        synchronized (_cache)
        {
            _cache.clear();
        }
    }

    public Bot get(BotInMessage request) throws Exception
    {
        String key = request.sessionId();
        if (StringUtils.hasText(key)) {
            synchronized (_cache)
            {
                // The Bot is built while the lock is held, so other sessions wait for it; if
                // building throws, nothing is stored and the exception reaches the caller.
                if (!_cache.containsKey(key))
                {
                    Bot bot = BotWorkspaceController.instance().getBotByRequest(request);
                    _cache.put(key, bot);
                }
                return _cache.get(key);
            }
        }
        else {
            return BotWorkspaceController.instance().getBotByRequest(request);
        }
    }

    public Bot get(String sessionId, ModelBot model) throws Exception
    {
        if (StringUtils.hasText(sessionId)) {
            synchronized (_cache)
            {
                if (!_cache.containsKey(sessionId))
                {
                    Bot bot = BotWorkspaceController.instance().getBotByModel(model);
                    _cache.put(sessionId, bot);
                }
                return _cache.get(sessionId);
            }
        }
        else {
            return BotWorkspaceController.instance().getBotByModel(model);
        }
    }

    public Bot get(String sessionId, String model_id) throws Exception
    {
        if (StringUtils.hasText(sessionId)) {
            synchronized (_cache)
            {
                if (!_cache.containsKey(sessionId))
                {
                    // model_id is passed to getBotById, which looks it up as a channel id.
                    Bot bot = BotWorkspaceController.instance().getBotById(model_id);
                    _cache.put(sessionId, bot);
                }
                return _cache.get(sessionId);
            }
        }
        else {
            return BotWorkspaceController.instance().getBotById(model_id);
        }
    }

    /**
     * Passes an empty session id, so the result is never cached and each call builds a new Bot.
     */
    public Bot get(String bot_id) throws Exception {
        return get("", bot_id);
    }

    public Bot get(ModelBot model) throws Exception {
        return BotWorkspaceController.instance().getBotByModel(model);
    }

    public Bot remove(Bot bot)
    {
        String key = bot.sessionId();
        return remove(key);
    }

    public Bot remove(String session_id)
    {
        if (StringUtils.hasText(session_id))
        {
            synchronized (_cache)
            {
                return _cache.remove(session_id);
            }
        }
        return null;
    }

    // ::Singleton
    private static BotInstanceManager __instance;
    /**
     * The single manager is created on the first call.
     */
    public static BotInstanceManager instance()
    {
        if (null == __instance)
            __instance = new BotInstanceManager();
        return __instance;
    }

}
