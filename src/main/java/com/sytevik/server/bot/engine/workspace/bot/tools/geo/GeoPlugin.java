/*
 * Converts between addresses and coordinates for scripts. A String is forward-geocoded by the
 * bot's geocoder, a script object is read for latitude and longitude and reverse-geocoded, and any
 * other input yields false.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.geo;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.taldaza.commons.util.JsonItem;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;

public class GeoPlugin extends AbstractPlugin {
    public static final String NAME = "geo";

    private final String _bot_id;

    //----------------------------------------------------------------------------------------------
    //	c o n s t r u c t o r
    //----------------------------------------------------------------------------------------------

    public GeoPlugin(final Bot bot) {
        super(bot);
        _bot_id = bot.id();
    }

    //----------------------------------------------------------------------------------------------
    //	p u b l i c
    //----------------------------------------------------------------------------------------------

    public Object geocode(final Object position) {
        if (position instanceof String) {
            // indirizzo completo
            final String address = (String) position;
            return super.bot().geocoder().geocode(address);
        } else if (position instanceof ScriptObjectMirror) {
            // latitudine e longitudine
            final JsonItem item = new JsonItem(JavascriptConverter.forceJSONObject((ScriptObjectMirror) position));
            // A zero read from "lat" makes the code try "latitude" instead, so {lat: 0, latitude:
            // 45.1} resolves to 45.1.
            double lat = item.getDouble("lat");
            if (lat == 0.0) {
                lat = item.getDouble("latitude");
            }
            // Longitude tries "lon", then "lng", then "longitude", moving on only while the value
            // read is still 0.0. A real coordinate of zero also triggers these fallbacks.
            double lng = item.getDouble("lon");
            if (lng == 0.0) {
                lng = item.getDouble("lng");
            }
            if (lng == 0.0) {
                lng = item.getDouble("longitude");
            }
            return super.bot().geocoder().reverse(lat, lng);
        }
        // Returns the Boolean false, not null, for unsupported input, so callers get a different
        // type than from the geocoder paths.
        return false;
    }
}
