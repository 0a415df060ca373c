package com.sytevik.server.bot.channels.platforms.socket;

import com.sytevik.server.bot.bus.events.BotEventRequest;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.logging.BotPlatformLogger;

import org.json.JSONObject;
import org.taldaza.commons.event.bus.MessageBus;
import org.taldaza.commons.util.StringUtils;

/**
 * una clase que emula un canal web (messenger, telegram, etc). simularemos los
 * mensajes que llegan desde la web y los que salen del bot hacia la misma
 */
@SuppressWarnings({"LoggerStringConcatenation", "ConvertToStringSwitch"})
public class PlatformWeb extends BotPlatformLogger {

    //<editor-fold defaultstate="collapsed" desc="variables">
    private static PlatformWeb __instance;

    //</editor-fold>//
    //<editor-fold defaultstate="collapsed" desc="constructor">
    private PlatformWeb() {
        init();
    }

    //</editor-fold>//
    //<editor-fold defaultstate="collapsed" desc="public methods">
    public void handle(JSONObject raw_request) throws Exception {
        // descodificar texto a formato neutro
        handle(new BotInMessage(raw_request));
    }

    //</editor-fold>//
    //<editor-fold defaultstate="collapsed" desc="helpers">
    private void init() {
    }

    // A request without a channel is tagged "channel_web", the same value as
    // WebSocketDriver.CHANNEL, before it is published on the message bus.
    private void handle(BotInMessage request) throws Exception {
        // canal
        if (!StringUtils.hasText(request.channel())) {
            request.channel("channel_web");
        }
        // además hay que enviarlo al neurona
        MessageBus.getInstance().emit(BotEventRequest.create(request));
    }

    //</editor-fold>//
    //<editor-fold defaultstate="collapsed" desc="factory">
    public static PlatformWeb instance() {
        // The single instance is created on the first call and reused afterwards.
        if (null == __instance) {
            __instance = new PlatformWeb();
        }
        return __instance;
    }
    //</editor-fold>//
}
