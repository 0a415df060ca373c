/*
 * Wraps the shared Google geocoding client for one bot, turning an address into a response and
 * coordinates back into a response, and passes the key chosen by apiKey on every call.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.geo;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.deploy.config.ConfigHelper;

import org.taldaza.commons.network.api.google.geocode.Geocoder;
import org.taldaza.commons.util.StringUtils;

public class BotGeocoder {

    // region fields

    private final static String API_KEY = "YOUR_GOOGLE_API_KEY";
    private final Bot _bot;

    // endregion

    // region constructors

    public BotGeocoder(Bot bot) {
        _bot = bot;
    }

    // endregion

    // region public methods

    public Geocoder.Response geocode(String address){
        return Geocoder.instance()
                .geocode(
                        this.apiKey(),
                        address
                );
    }

    public Geocoder.Response reverse(double lat, double lng){
        return Geocoder.instance()
                .reverse(this.apiKey(), lat, lng);
    }

    // endregion

    // region private methods

    private String apiKey(){
        // The key is read from configuration on each call, so a changed setting takes effect
        // without rebuilding this object.
        String response = ConfigHelper.instance().apiGoogleMap();
        // When the configured value has no text, the built-in constant is used instead.
        return StringUtils.hasText(response)?response:API_KEY;
    }

    // endregion

}
