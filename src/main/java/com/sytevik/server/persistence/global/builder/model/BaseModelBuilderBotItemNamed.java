/*
 * Adds name and description fields on top of the bot_key record, each read with getString and
 * written with put, with setters returning this for chaining.
 */
package com.sytevik.server.persistence.global.builder.model;

public class BaseModelBuilderBotItemNamed
        extends BaseModelBuilderBotItem {

    public static final String FLD_NAME = "name";
    public static final String FLD_DESCRIPTION = "description";

    public BaseModelBuilderBotItemNamed() {
        super();
    }

    public BaseModelBuilderBotItemNamed(Object item) {
        super(item);
    }

    public String name(){
        return super.getString(FLD_NAME);
    }

    /**
     * Returning this narrower type lets a chain reach description() after name(), while
     * botKey(value) from the parent returns the parent type.
     */
    public BaseModelBuilderBotItemNamed name(String value){
        super.put(FLD_NAME, value);
        return this;
    }

    public String description(){
        return super.getString(FLD_DESCRIPTION);
    }

    public BaseModelBuilderBotItemNamed description(String value){
        super.put(FLD_DESCRIPTION, value);
        return this;
    }
}
