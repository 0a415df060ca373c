/*
 * Answers bot requests that arrive as JSON and returns the bot's replies to the caller. The public
 * handle wraps the JSON in a BotInMessage; the private handle tags it with a default channel when
 * needed and resolves the bot for it. It then runs the bot's callback-based request inside a Task
 * and returns the array that the task completes with. One lazily created instance is shared.
 */
package com.sytevik.server.bot.channels.platforms.api;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.logging.BotPlatformLogger;

import org.json.JSONObject;
import org.taldaza.commons.async.future.Task;
import org.taldaza.commons.util.StringUtils;

public class PlatformApi extends BotPlatformLogger {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // ctor
    ///////////////////////////////////////////////////////////////////////////////////////////

    private PlatformApi() {
        init();
    }

    public BotOutMessage[] handle(final JSONObject raw_request) throws Exception{
        return handle(new BotInMessage(raw_request));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // BODY
    ///////////////////////////////////////////////////////////////////////////////////////////

    private void init() {

    }

    private BotOutMessage[] handle(final BotInMessage request) throws Exception{

        // Requests that name no channel are tagged "channel_api", so the bot sees where they came
        // from.
        if(!StringUtils.hasText(request.channel())) {
            request.channel("channel_api");
        }

        final Bot bot = BotInstanceManager.instance().get(request);

        // Bridges the bot's callback to the Task: a non-null list becomes the success array, and a
        // null list fails the task with "missing response".
        Task<BotOutMessage[]> task = new Task<>(t -> {
           bot.request(request, messages -> {
               if(null!=messages) {
                   t.success(messages.toArray(new BotOutMessage[messages.size()]));
               } else {
                   t.fail(new Exception("missing response"));
               }
           });
        });

        task.run();

        // The value read here is the array passed to t.success inside the callback above.
        final BotOutMessage[] response = task.get();

        return response;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // singleton
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static PlatformApi __instance;

    /**
     * Built on first call; later calls return the same instance.
     */
    public static PlatformApi instance() {
        if (null == __instance) {
            __instance = new PlatformApi();
        }
        return __instance;
    }

}
