/*
 * Declares two int constants, 20 and 1000, named as title and payload limits.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder;

public interface IMessengerEncoderConstants {
    int LIMIT_TITLE = 20;
    int LIMIT_PAYLOAD = 1000;
}
