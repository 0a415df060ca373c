/*
 * Handles the cache command: the clear action empties the cache held by the BotWorkspaceController
 * singleton and reports it. The clear call takes no bot id, so it acts on the controller's cache
 * as a whole, and any parameters are ignored.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl.extended.adminbot;

import com.sytevik.server.bot.commands.cmdsystem.impl.extended.BaseXmd;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.bot.engine.workspace.bot.Bot;

import java.util.List;

import org.taldaza.commons.util.ExceptionUtils;

public class XmdCache extends BaseXmd {

    public static final String NAME = "cache";
    // -- commands
    private static final String ACTION_CLEAR = "clear";

    // -- properties
    private Bot _bot;


    // -- constructors

    public XmdCache(List<String> outBuf) {
        super(NAME, outBuf);
    }

    // -- public

    @Override
    public void run(Bot bot, String action, String[] params) {
        // -- local properties
        _bot = bot;

        try {
            if (action.equals(ACTION_CLEAR)) {
                this.clearCache(params);
            }
        } catch (Throwable t) {
            super.outBuf().add("Error: " + ExceptionUtils.getRealMessage(t));
        }

    }

    // -- private

    private void clearCache(final String[] params) throws Exception {
        try {
            // A failure here is caught and written to the buffer, so run's own catch never sees
            // it.
            BotWorkspaceController.instance().cache().clear();
            super.outBufAdd("Cache cleared!");
        } catch (Throwable t) {
            super.outBufAdd(t);
        }
    }

}
