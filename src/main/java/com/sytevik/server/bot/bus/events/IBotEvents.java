package com.sytevik.server.bot.bus.events;

/**
 * Componente per la definizione dei tag sul Message Bus
 * per i bot events.
 *
 * I vari componenti del bot si subscribono al bus e
 * usano questi tag per filtrare e dispatchare gli eventi.
 *
 */
public interface IBotEvents {

    /**
     * Handlers compare these values with equals, so renaming one changes event routing.
     */
    String ETAG_ERROR = "bot_tag_error";
    String ETAG_MESSAGING = "bot_tag_messaging";
    String ETAG_BOT_INTERNAL = "bot_tag_internal";

}
