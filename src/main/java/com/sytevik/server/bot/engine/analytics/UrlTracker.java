/*
 * Handles tracked visits that belong to a bot and may forward an action from the visit to that
 * bot. track checks for a bot_id parameter, reads the bot, session and url values, and passes on a
 * reduced set of parameters. trackBot finds the deployed bot through BotInstanceManager from
 * session and bot id. If an action parameter is present, parseAction builds a BotUriAction from
 * the remaining parameters and evaluates it on the bot's statements. Lookup failures go to this
 * class's logger and action failures go to the bot's program logger; neither reaches the caller.
 */
package com.sytevik.server.bot.engine.analytics;

import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;

import java.util.Map;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpParams;

public class UrlTracker extends AbstractLogEmitter {

    /**
     * Request parameter names: bot_id marks a visit as belonging to a bot, and bot_id, session_id
     * and url are removed before the action is parsed.
     */
    public static String PARAM_TRACK_ID = "track_id";
    public static String PARAM_BOT_ID = "bot_id";
    public static String PARAM_SESSION_ID = "session_id";
    public static String PARAM_URL = "url";
    public static String PARAM_ACTION = "action";

    public static String PARAM_MODE = "mode";
    public static String PARAM_TARGET = "target";

    /**
     * Shared instance, created on the first call to instance().
     */
    private static UrlTracker __instance;

    // ------------------------------------------------------------------------
    //                      m e t h o d s
    // ------------------------------------------------------------------------

    public void track(HttpParams params){
        // Only the presence of the bot_id key is checked here; an empty value still passes and is
        // filtered out later by botDeployed.
        if (this.isBotUrl(params)) {
            String bot_id = params.getString(PARAM_BOT_ID);
            String session_id = params.getString(PARAM_SESSION_ID);
            String url = params.getString(PARAM_URL);
            // purge removes entries from a new HttpParams built from params, not from the params
            // object the caller passed in.
            this.trackBot(bot_id, session_id, url, this.purge(params));
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private boolean isBotUrl(Map<String,Object> params) {
        return params.containsKey(PARAM_BOT_ID);
    }

    /**
     * Leaves only the parameters meant for the action, e.g. {bot_id, session_id, url, action,
     * mode} becomes {action, mode}, so the routing keys never reach BotUriAction.
     */
    private HttpParams purge(HttpParams params){
        final HttpParams tmp = new HttpParams(params);
        tmp.remove(PARAM_URL);
        tmp.remove(PARAM_BOT_ID);
        tmp.remove(PARAM_SESSION_ID);
        return tmp;
    }

    /**
     * Both ids must have text before any lookup is made; otherwise null is returned, and trackBot
     * treats null as "no bot deployed".
     */
    private Bot botDeployed(String session_id, String bot_id) throws Exception {
        if(StringUtils.hasText(session_id) && StringUtils.hasText(bot_id)){
            return BotInstanceManager
                    .instance()
                    .get(session_id, bot_id);
        }
        return null;
    }

    /**
     * En el uri puede llegar un action y pedir que la visita sea enviado al programa
     * como un evento URI.
     */
    private void trackBot(
            String bot_id,
            String session_id,
            String target_page,
            HttpParams params) {
        // Exceptions from the lookup are logged under "trackBot" and not rethrown, so a failed
        // visit does not break the request handling that called track.
        try {
            Bot bot = this.botDeployed(session_id, bot_id);
            if (null != bot) {
                // Visits without an action parameter stop here; the bot is only told about a visit
                // when one is given.
                if(params.containsKey(PARAM_ACTION)){
                    this.parseAction(bot, params);
                }
            }
        } catch (Throwable t) {
            super.logger().error("trackBot", t);
        }
    }

    private void parseAction(Bot bot, HttpParams params) {
        try {
            // The action is built from every parameter left after purge, so extra query keys
            // travel with the action value.
            BotUriAction action = new BotUriAction(params.toMap());
            // ejecutar
            bot.statements().evalAction(action);
        }catch (Throwable t){
            // Failures while evaluating the action are logged to the bot's program log rather than
            // the tracker log, and are not rethrown.
            bot.programLogger().error("parseAction", t);
        }
    }

    // ------------------------------------------------------------------------
    //                      static
    // ------------------------------------------------------------------------

    public static UrlTracker instance() {
        if (null == __instance) {
            __instance = new UrlTracker();
        }
        return __instance;
    }
}
