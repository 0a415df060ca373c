/*
 * Resolves the access token for a bot on a given channel. It reads the bot's configuration from
 * the workspace repository and keeps found tokens in an in-memory map keyed by channel and
 * platform bot id. getAccessToken consults the cache first and falls back to storage. A missing
 * configuration or any storage error comes back as an empty string.
 */
package com.sytevik.server.bot;

import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.persistence.global.install.model.ModelBot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.StringUtils;

public class BotAccessTokenController {

    // === props ===

    private final Map<String, String> _cached_tokens;
    /**
     * Controls only whether new tokens are stored; entries cached earlier are still served after
     * it is switched off, because lookups check the map regardless of the flag.
     */
    private boolean _enable_cache;

    // === static ===

    /**
     * The static instance of this singleton class.
     */
    private static BotAccessTokenController __instance;

    /**
     * The private constructor of this singleton class.
     */
    private BotAccessTokenController() {
        _enable_cache = true;
        _cached_tokens = new ConcurrentHashMap<>();
    }

    // === public ===

    public boolean cache() {
        return _enable_cache;
    }

    public BotAccessTokenController cache(boolean value) {
        _enable_cache = value;
        return this;
    }

    public String getAccessToken(String channel, String channel_bot_id) {
        String id = buildKey(channel, channel_bot_id);
        String item;
        if (isCached(channel, channel_bot_id)) {
            item = getCachedObject(channel, channel_bot_id);
        } else {
            item = getTokenFromStorage(channel, channel_bot_id);
            // Empty results are never cached, so a bot whose token was missing is looked up again
            // on the next call.
            if (_enable_cache && StringUtils.hasText(item)) {
                _cached_tokens.put(id, item);
            }
        }
        return item;
    }

    // === private ===

    private String buildKey(String channel, String channel_bot_id) {
        // For example, channel channel_telegram and bot id 123 give the key channel_telegram:123.
        return channel.concat(":").concat(channel_bot_id);
    }

    private boolean isCached(String channel, String channel_bot_id) {
        return _cached_tokens.containsKey(buildKey(channel, channel_bot_id));
    }

    private String getCachedObject(String channel, String channel_bot_id) {
        String id = buildKey(channel, channel_bot_id);
        if (_cached_tokens.containsKey(id)) {
            return _cached_tokens.get(id);
        }
        return "";
    }

    private String getTokenFromStorage(String channel, String channel_bot_id) {
        try {
            // The config is found by the platform bot id alone; channel only selects which uid and
            // token lists are read.
            ModelBot config = BotWorkspaceController.instance().repository().getBotConfigByChannelId(channel_bot_id);
            if (null == config) {
                return "";
            }
            String[] uids = config.uid(channel);
            String[] tokens = config.tokens(channel);
            if (tokens.length <= 0) {
                return "";
            }
            // In the case where we have saved platform IDs, retrieve the index of the particular channel bot ID and retrieve the corresponding access token.
            int index = CollectionUtils.indexOf(uids, channel_bot_id);
            // tokens[0] is supplied as the fallback value for CollectionUtils.get; the length
            // check above guarantees that it exists.
            return CollectionUtils.get(tokens, index, tokens[0]);
        } catch (Throwable e) {
            // Any exception while reading the configuration yields an empty token.
            return "";
        }
    }

    // === static ===

    /**
     * Gets the static singleton instance of this class.
     *
     * @return The static singleton instance of this class.
     */
    public static BotAccessTokenController instance() {
        if (null == __instance) {
            __instance = new BotAccessTokenController();
        }
        return __instance;
    }
}
