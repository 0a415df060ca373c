/*
 * A log emitter whose constructor maps this class's name to the file ./bot.log in the shared
 * LoggingRepository.
 */
package com.sytevik.server.bot.logging;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.logging.LoggingRepository;

public class BotPlatformLogger extends AbstractLogEmitter {

    public BotPlatformLogger() {
        LoggingRepository.getInstance().setLogFileName(getClass().getName(), "./bot.log");
    }

}
