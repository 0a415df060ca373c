package com.sytevik.server.persistence.commons;

import com.sytevik.server.bot.IBotConstants;

import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

/**
 * classe di utilità per gestire le proprietà relative ai canali
 */
public class BaseChannelStringProperty extends JsonItem {

    // ------------------------------------------------------------------------
    //                      c o s t a n t s
    // ------------------------------------------------------------------------

    private final static String CHANNEL_DEFAULT = "default";
    private final static String CHANNEL_API = "channel_api";
    private final static String CHANNEL_MESSENGER = "channel_messenger";
    private final static String CHANNEL_TELEGRAM = "channel_telegram";
    private final static String CHANNEL_WEB = "channel_web";
    private final static String[] CHANNELS = IBotConstants.CHANNELS;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public BaseChannelStringProperty() {
        super();
        init();
    }

    public BaseChannelStringProperty(Object item) {
        super(item);
        init();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    public String getDefault() {
        // Always present after init(), empty when not given.
        return super.getString(CHANNEL_DEFAULT);
    }

    public String getValue(String channel_name) {
        String value = super.getString(channel_name);
        // A channel value without text falls back to the default, e.g. "" with default "hi"
        // returns "hi".
        return StringUtils.hasText(value) ? value : getDefault();
    }

    public void setValue(String channel_name, String value) {
        // Setting an empty string makes the channel use the default again.
        super.put(channel_name, value);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void init() {

        // crea i default anche se non richiesti
        if (!super.has(CHANNEL_DEFAULT)) {
            // Default and every channel in CHANNELS start as empty strings, so getValue() falls
            // back to the default.
            super.put(CHANNEL_DEFAULT, "");
        }

        // verifica i canali
        for (String channel : CHANNELS) {

            if (!super.has(channel)) {
                super.put(channel, "");
            }
        }
    }
}
