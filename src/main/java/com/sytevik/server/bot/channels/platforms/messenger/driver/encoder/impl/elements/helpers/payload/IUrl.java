/*
 * Declares reading and chained setting of a url string value.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload;

public interface IUrl {

    String url();

    IUrl url(String value);

}
