package com.sytevik.server.persistence.global.builder.model;

/**
 * A named group of blocks for one bot, ordered by pos.
 */
public class ModelBuilderBotBlockGroup
        extends BaseModelBuilderBotItem {

    // collections

    public static final String COLLECTION = "builder_bot_block_groups";

    // fields

    public static final String FLD_NAME = "name";

    public static final String FLD_POS = "pos";

    // ctor

    public ModelBuilderBotBlockGroup(){
        super();
        // A new group starts at position 0. A group loaded from an item keeps whatever pos was
        // stored.
        this.pos(0);
    }

    public ModelBuilderBotBlockGroup(Object item){
        super(item);
    }

    /**
     *
     * Gets the name
     *
     * @return the name
     */
    public String name(){
        return super.getString(FLD_NAME);
    }

    /**
     *
     * Sets the name
     *
     * @param value
     * the name
     *
     * @return self
     */
    public ModelBuilderBotBlockGroup name(String value){
        super.put(FLD_NAME, value);
        return this;
    }

    /**
     *
     * Gets the position to place it
     *
     * @return the position
     */
    public int pos(){
        return super.getInt(FLD_POS);
    }

    /**
     *
     * Sets the position to place it
     *
     * @param value
     * the position
     *
     * @return self
     */
    public ModelBuilderBotBlockGroup pos(int value){
        super.put(FLD_POS, value);
        return this;
    }

}
