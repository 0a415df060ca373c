/*
 * Describes a channel subscription entry: a tag plus display fields (image, name and description).
 * Setting the tag also parses it with BotChannelTag and stores the resulting name and variant
 * under their own keys. Reading the tag falls back to "generic", while the tag name and variant
 * fall back to empty strings.
 */
package com.sytevik.server.bot.engine.workspace.bot.models.subscriptions;

import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.subscriptions.BotChannelTag;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class BotChannelSubscriptionItem extends JsonItem {

    // region Fields

    public static final String DEFAULT_TAG = "generic";

    private static final String FLD_TAG = "tag";
    private static final String FLD_TAG_NAME = "tag_name";
    private static final String FLD_TAG_VARIANT = "tag_variant";
    private static final String FLD_IMAGE = "image";
    private static final String FLD_NAME = "name";
    private static final String FLD_DESCRIPTION = "description";

    // endregion

    // region Constructors

    public BotChannelSubscriptionItem(){
        super();
    }

    public BotChannelSubscriptionItem(final JSONObject item){
        super(item);
    }

    // endregion

    // region Properties

    public String tag(){
        // The "generic" default applies only when reading and is not written into the JSON. An
        // item with neither a tag key nor a tag_name key therefore reports "generic" as its tag
        // but "" as its tag name.
        return super.getString(FLD_TAG, DEFAULT_TAG);
    }

    public BotChannelSubscriptionItem tag(final String value){
        // The raw tag is stored before name and variant are derived. tag_name and tag_variant
        // follow the tag only when it is set through this method; JSON passed to the constructor
        // keeps whatever name and variant it already holds, since nothing re-derives them.
        super.put(FLD_TAG, value);
        // init name&variant
        setNameAndVariant(value);
        // result
        return this;
    }

    public String tagName(){
        return super.getString(FLD_TAG_NAME, "");
    }

    public String tagVariant(){
        return super.getString(FLD_TAG_VARIANT, "");
    }

    public String image(){
        return super.getString(FLD_IMAGE);
    }

    public BotChannelSubscriptionItem image(final String value){
        super.put(FLD_IMAGE, value);
        return this;
    }

    public String name(){
        return super.getString(FLD_NAME);
    }

    public BotChannelSubscriptionItem name(final String value){
        super.put(FLD_NAME, value);
        return this;
    }

    public String description(){
        return super.getString(FLD_DESCRIPTION);
    }

    public BotChannelSubscriptionItem description(final String value){
        super.put(FLD_DESCRIPTION, value);
        return this;
    }

    // endregion

    // region Privates

    private void setNameAndVariant(final String text){
        BotChannelTag tag = new BotChannelTag(text);
        super.put(FLD_TAG_NAME, tag.name());
        super.put(FLD_TAG_VARIANT, tag.variant());
    }

    // endregion

}
