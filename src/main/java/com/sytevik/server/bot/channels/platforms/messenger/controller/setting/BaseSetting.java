/*
 * Holds a setting_type value in a JSON item, with a fluent setter that returns the same instance
 * for chaining.
 */
package com.sytevik.server.bot.channels.platforms.messenger.controller.setting;

import org.taldaza.commons.util.JsonItem;

/**
 * Base
 */
public class BaseSetting extends JsonItem {

    private final static String FLD_SETTING_TYPE = "setting_type";

    public String type() {
        return super.getString(FLD_SETTING_TYPE);
    }

    public BaseSetting type(String value) {
        super.put(FLD_SETTING_TYPE, value);
        return this;
    }

}
