package com.sytevik.server.bot.engine.workspace.bot.controllers.statements;

import com.sytevik.server.bot.engine.workspace.bot.Bot;

/**
 * Elementi generici strutturati per bot come gli elementi da inserire in un albero widget
 */
public class BotBlocks extends AbstractBotBlocks<Object> {

    // -------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------

    private static final String PATH = "blocks";

    // -------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------

    public BotBlocks(Bot bot) {
        // Blocks live in the "blocks" folder under the bot root. T is Object because a block may
        // be a JSON object or a JSON array.
        super(bot, PATH);
    }


}
