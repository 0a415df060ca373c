/*
 * Wraps a BaseModel record that carries a bot_key field, reading it with getString and writing it
 * with put, and returning the same instance from the setter so calls can be chained.
 */
package com.sytevik.server.persistence.global.builder.model;

import com.sytevik.server.persistence.BaseModel;

import org.taldaza.commons.util.StringUtils;

public class BaseModelBuilderBotItem
        extends BaseModel {

    public static final String FLD_BOT_KEY = "bot_key";

    public BaseModelBuilderBotItem() {
        super();
    }

    public BaseModelBuilderBotItem(Object item) {
        super(item);
    }

    /**
     * True only when botKey() has text per StringUtils.hasText, so a missing or blank key counts
     * as absent.
     */
    public boolean hasBotKey(){
        return StringUtils.hasText(botKey());
    }

    public String botKey(){
        return super.getString(FLD_BOT_KEY);
    }

    public BaseModelBuilderBotItem botKey(String value){
        super.put(FLD_BOT_KEY, value);
        return this;
    }
}
