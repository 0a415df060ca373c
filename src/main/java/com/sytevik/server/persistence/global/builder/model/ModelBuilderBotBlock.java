package com.sytevik.server.persistence.global.builder.model;

import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessageBody;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.utils.Converter;

/**
 *
 * A bot block ( the code , body )
 *
 */
public class ModelBuilderBotBlock
        extends BaseModelBuilderBotItemNamed {
    
    // collections

    public static final String COLLECTION = "builder_bot_blocks";

    // fields

    public static final String FLD_GROUP_ID = "group_id";

    public static final String FLD_TYPE = "type";

    public static final String FLD_POS = "pos";

    public static final String FLD_BODY = "body";

    public static final String FLD_TEMPLATE = "template";

    public static final String FLD_DATASOURCE = "datasource";

    public static final String FLD_EMPTY = "empty";

    // block types

    /** a !block */
    public static final String TYPE_BLOCK = "type_block";

    /** a $block - TYPE_BLOCK with $datasource */
    public static final String TYPE_DATA_BLOCK = "type_data_block";

    // ctor

    public ModelBuilderBotBlock(){
        // A new block starts as a plain block at position 0.
        super();
        this.type(TYPE_BLOCK);
        this.pos(0);
    }

    /**
     * Loaded items keep their stored pos and name as they are. The name is not normalized on this
     * path.
     */
    public ModelBuilderBotBlock(Object item){
        super(item);
        // items stored without a type default to a plain block
        if(!super.has(FLD_TYPE)){
            this.type(TYPE_BLOCK);
        }
    }
    
    /**
     * 
     * Test if this block is a data block ( $block )  
     * 
     * @return [true/false]
     */
    public boolean isDataBlock(){
        // if has body, it is a data block only when the body is empty
        if(this.has(FLD_BODY)) {
            // A body field overrides the type. An empty body makes any block a data block, and a
            // body with entries makes it a normal block even when typed TYPE_DATA_BLOCK.
            return this.bodySize()==0;
        }
        // else .. eval with type
        return TYPE_DATA_BLOCK.equalsIgnoreCase(this.type());
    }

    /**
     *
     * Sets the name normalizing it as a valid file name
     *
     * @param value
     * the name value
     *
     * @return self
     */
    @Override
    public ModelBuilderBotBlock name(String value) {
        // Every name set through this class is converted to a file name, but names loaded from
        // storage skip this step.
        String valid_name = Converter.toFileName(value);
        super.name(valid_name);
        return this;
    }

    /**
     *
     * Gets the group to which it belongs
     *
     * @return the group
     */
    public String groupId(){
        return super.getString(FLD_GROUP_ID);
    }

    /**
     *
     * Sets the group to which it belongs
     *
     * @param value
     * the group
     *
     * @return self
     */
    public ModelBuilderBotBlock groupId(String value){
        super.put(FLD_GROUP_ID, value);
        return this;
    }

    /**
     *
     * Gets the block type
     *
     * @return the type
     */
    public String type(){
        return super.getString(FLD_TYPE);
    }

    /**
     *
     * Sets the block type
     *
     * @param value
     * the type
     *
     * @return self
     */
    public ModelBuilderBotBlock type(String value){
        super.put(FLD_TYPE, value);
        return this;
    }

    /**
     *
     * Gets the position into group
     *
     * @return the position
     */
    public int pos(){
        return super.getInt(FLD_POS);
    }

    /**
     *
     * Sets the position into group
     *
     * @param value
     * the position
     *
     * @return self
     */
    public ModelBuilderBotBlock pos(int value){
        super.put(FLD_POS, value);
        return this;
    }

    /**
     *
     * Sets the bodies
     *
     * @param value
     * the bodies
     *
     * @return self
     */
    public ModelBuilderBotBlock body(JSONArray value){
        super.put(FLD_BODY, value);
        return this;
    }

    /**
     *
     * Gets the bodies
     *
     * @return the bodies
     */
    public JSONArray body(){
        // Reading the body stores an empty array when none exists. After that, isDataBlock returns
        // true regardless of type until an entry is added.
        if( !super.has(FLD_BODY) ){
            super.put(FLD_BODY, new JSONArray());
        }
        return super.getJSONArray(FLD_BODY);
    }

    /**
     * Appends the entity at the end of the body, creating the body field if needed.
     */
    public void addToBody(Object entity) {
        Object json_entity = entity;
        // Input that is a JSON object is normalized through JsonItem before it is stored. Anything
        // else is appended unchanged.
        if( StringUtils.isJSONObject(entity) ){
            json_entity = new JsonItem(entity).json();
        }
        this.body().put(json_entity);
    }

    /**
     * Also creates the body field when it is missing, because it goes through body().
     */
    public int bodySize(){
        return this.body().length();
    }

    /**
     * Wraps each body entry in stored order and returns a new array on every call.
     */
    public BotOutMessageBody[] bodies() {
        // collect all bodies
        final List<BotOutMessageBody> list = new LinkedList<>();
        final JSONArray body = this.body();
        CollectionUtils.forEach(body, (item)->{
            list.add(new BotOutMessageBody(item));
        });
        // convert to array
        return list.toArray(new BotOutMessageBody[list.size()]);
    }

    /**
     *
     * Gets the template name to use to render the block
     *
     * @return the template
     */
    public String template(){
        return super.getString(FLD_TEMPLATE);
    }

    /**
     *
     * Sets the template name to use to render the block
     *
     * @param value
     * the template
     *
     * @return self
     */
    public ModelBuilderBotBlock template(String value){
        super.put(FLD_TEMPLATE, value);
        return this;
    }

    /**
     *
     * Gets the datasource url name to use to get get data
     * that will be used in the template
     *
     * @return the datasource
     */
    public String datasource(){
        return super.getString(FLD_DATASOURCE);
    }

    /**
     *
     * Sets the datasource url name to use to get get data
     * that will be used in the template
     *
     * @param value
     * the datasource
     *
     * @return self
     */
    public ModelBuilderBotBlock datasource(String value){
        super.put(FLD_DATASOURCE, value);
        return this;
    }

    /**
     *
     * Gets the nested block that will be show in case of
     * the result of the datasource is empty ( collection )
     *
     * @return the empty block name
     */
    public String empty(){
        return super.getString(FLD_EMPTY);
    }

    /**
     *
     * Sets the block that will be show in case of the result of the datasource is empty ( collection )
     *
     * @param value
     * the empty block name
     *
     * @return self
     */
    public ModelBuilderBotBlock empty(String value){
        super.put(FLD_EMPTY, value);
        return this;
    }
    
}
