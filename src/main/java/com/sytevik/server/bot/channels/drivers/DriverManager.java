/*
 * Keeps one lazily created, shared registry that maps channel-name strings to the drivers that
 * translate between channel payloads and bot messages. The constructor fills it with a driver for
 * the messenger channel and one for the web channel. Callers look drivers up with the same
 * CHANNEL_ constants.
 */
package com.sytevik.server.bot.channels.drivers;

import com.sytevik.server.bot.channels.platforms.messenger.driver.MessengerDriver;
import com.sytevik.server.bot.channels.platforms.socket.driver.WebSocketDriver;

import java.util.HashMap;
import java.util.Map;

/**
 * messenger
 * telegram
 * web
 */
public class DriverManager {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // static
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static final String CHANNEL_MESSENGER = "channel_messenger";
    /**
     * No driver is registered under this key by init, so hasDriver returns false for it unless a
     * caller registers one.
     */
    public static final String CHANNEL_TELEGRAM = "channel_telegram";
    public static final String CHANNEL_WEB = "channel_web";

    ///////////////////////////////////////////////////////////////////////////////////////////
    // members
    ///////////////////////////////////////////////////////////////////////////////////////////

    private final Map<String, AbstractDriver> _drivers;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // ctor
    ///////////////////////////////////////////////////////////////////////////////////////////

    private DriverManager() {
        // The map must exist before init runs, because register writes into it.
        _drivers = new HashMap<>();
        init();
    }

    /**
     * A second registration under the same channel replaces the first, as HashMap.put overwrites.
     */
    public void register(final String channel, final AbstractDriver driver_instance) {
        _drivers.put(channel, driver_instance);
    }

    /**
     * Returns the driver that was removed, or null when none was stored under that channel.
     */
    public AbstractDriver unregister(final String channel) {
        return _drivers.remove(channel);
    }

    public boolean hasDriver(final String channel) {
        return _drivers.containsKey(channel);
    }

    /**
     * Returns null for a channel with no driver; the messenger platform casts the result directly
     * without checking.
     */
    public AbstractDriver driver(final String channel) {
        return _drivers.get(channel);
    }

    private void init() {
        register(CHANNEL_MESSENGER, new MessengerDriver());
        register(CHANNEL_WEB, new WebSocketDriver());
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // STATIC
    ///////////////////////////////////////////////////////////////////////////////////////////

    private static DriverManager __instance;

    /**
     * Creates the registry on the first call, and with it the default drivers; later calls return
     * that same object.
     */
    public static DriverManager instance() {
        if (null == __instance) {
            __instance = new DriverManager();
        }
        return __instance;
    }

}
