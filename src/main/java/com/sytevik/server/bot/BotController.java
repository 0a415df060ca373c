package com.sytevik.server.bot;

import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.bot.logging.BotPlatformLogger;

/**
 * Singleton owning the workspace lifecycle.
 */
public class BotController extends BotPlatformLogger {


    private boolean _initialized;

    // === static ===

    /**
     * The static instance of this singleton class.
     */
    private static BotController __instance;

    /**
     * The private constructor of this singleton class.
     */
    private BotController() {
        _initialized = false;
    }

    // === public ===

    public void init() {
        // The flag makes init idempotent: the workspace opens once, and can reopen only after
        // close.
        if (!_initialized) {
            _initialized = true;
            BotWorkspaceController.instance().open();
        }
    }

    public void close() {
        // close does nothing unless init ran, so the workspace is never closed twice.
        if (_initialized) {
            _initialized = false;
            BotWorkspaceController.instance().close();
        }
    }

    // === static ===

    /**
     * Gets the static singleton instance of this class.
     *
     * @return The static singleton instance of this class.
     */
    public static BotController instance() {
        if (null == __instance) {
            __instance = new BotController();
        }
        return __instance;
    }

}
