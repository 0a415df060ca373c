/*
 * Models a bot subscriber: bot, user, platform-bot and channel ids, a language, an enabled flag
 * and a tag list that decides which broadcasts reach this user. Tag edits work on the list
 * returned by tagsList() and match tags either exactly, ignoring case, or loosely through
 * BotChannelTag.match. addTag first removes any loosely matching tags, so re-adding replaces
 * rather than stacks. matchTag accepts a broadcast for the user's own id, for any loose tag match,
 * or for a subscriber with no tags. buildId derives the record id from the bot and user ids.
 */
package com.sytevik.server.persistence.storebot.model;

import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.subscriptions.BotChannelTag;
import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.cryptograph.MD5;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.StringUtils;

public class ModelSubscriber extends BaseModel {

    /////////////////////////////////////////
    ////// FIELDS:

    /* id unico combinacion de botId + userId (ver buildId),
       evita duplicaciones. */
    public static final String FLD_BOT_ID = "bot_id";
    public static final String FLD_USER_ID = "user_id";
    public static final String FLD_CHANNEL_ID = "channel_id";
    public static final String FLD_CHANNEL = "channel";
    public static final String FLD_LANG = "lang";
    public static final String FLD_PLATFORM_BOT_ID = "platform_bot_id";
    public static final String FLD_TAGS = "tags";
    public static final String FLD_ENABLED = "enabled";


    public ModelSubscriber() {
        super();
    }

    public ModelSubscriber(final Map<String, Object> item) {
        super(item);
    }

    public ModelSubscriber(final JSONObject item) {
        super(item);
    }

    public ModelSubscriber(final String item) {
        super(item);
    }


    public String userId() {
        return super.getString(FLD_USER_ID);
    }

    public ModelSubscriber userId(final String value) {
        super.put(FLD_USER_ID, value);
        return this;
    }

    public String lang() {
        return super.getString(FLD_LANG);
    }

    public ModelSubscriber lang(final String value) {
        super.put(FLD_LANG, value);
        return this;
    }

    public String botId() {
        return super.getString(FLD_BOT_ID);
    }

    public ModelSubscriber botId(final String value) {
        super.put(FLD_BOT_ID, value);
        return this;
    }


    public String platformBotId() {
        return super.getString(FLD_PLATFORM_BOT_ID);
    }

    public ModelSubscriber platformBotId(final String value) {
        super.put(FLD_PLATFORM_BOT_ID, value);
        return this;
    }


    public String channelId(){
        return super.getString(FLD_CHANNEL_ID);
    }

    public ModelSubscriber channelId(final String value){
        super.put(FLD_CHANNEL_ID, value );
        return this;
    }

    public String channel(){
        return super.getString(FLD_CHANNEL);
    }

    public ModelSubscriber channel(final String value){
        super.put(FLD_CHANNEL, value );
        return this;
    }

    /**
     * True once an enabled value has been stored, whether true or false, so it tells "never set"
     * apart from "disabled".
     */
    public boolean isInitialized(){
        return super.has(FLD_ENABLED);
    }

    public boolean enabled(){
        return super.getBoolean(FLD_ENABLED);
    }

    public ModelSubscriber enabled(final boolean value){
        super.put(FLD_ENABLED, value);
        return this;
    }

    public Collection<String> tagsList(){
        return super.getList(FLD_TAGS);
    }

    public String[] tags(){
        Collection<String> tags = tagsList();
        return tags.toArray(new String[tags.size()]);
    }

    /**
     * The whole tag list is replaced by the given array.
     */
    public ModelSubscriber tags(final JSONArray value) {
        super.put(FLD_TAGS, value);
        return this;
    }

    public boolean hasTag(final String tag,
                          final boolean exact_match){
        return hasTag(tagsList(), tag, exact_match);
    }

    public void addTag(final String tag){
        if( StringUtils.hasText(tag) ){
            // remove first
            if( hasTag(tag,false) ){
                removeTag(tag, false);
            }
            // add, now
            tagsList().add(tag);
        }
    }

    public void removeTag(final String tag, final boolean exact_match){
        if( StringUtils.hasText(tag) ){
            int index;
            // The search is repeated after each removal because the list has changed; the loop
            // ends only when no tag matches, so every matching entry goes, not just the first.
            do{
                index = indexTag(tagsList(), tag, exact_match);
                if( index > -1 ){
                    // remove the matched element, not the searched text
                    Collection<String> list = tagsList();
                    // The index is mapped back to the actual stored element through an array
                    // snapshot, because in loose mode the stored tag can differ from the searched
                    // text and Collection.remove needs an equal element.
                    list.remove(list.toArray(new String[list.size()])[index]);
                }
            }
            while( index > -1 );
        }
    }

    /**
     * tags must be non-null, since it is iterated below; a list naming the subscriber's user id
     * reaches them whatever their tags are.
     */
    public boolean matchTag(final String[] tags){
        // if is a specific subscriber:
        if( CollectionUtils.contains(tags,userId()) ){
            return true;
        }
        // if matches any tag:
        Collection<String> subscriber_tags = tagsList();
        // An empty tag list means the subscriber receives every broadcast, while a non-empty list
        // requires at least one loose match.
        if( subscriber_tags.size() > 0 ){
            for( String tag : tags ){
                if( hasTag(subscriber_tags, tag, false) ) return true;
            }
            return false;
        }
        // no tags definition, then must receive all activity
        return true;
    }

    public void resetTags(){
        // Only a present, non-empty list is reset, and it keeps just the user id and platform bot
        // id when they have text: tags ["news","u42"] with userId "u42" and no platform bot id
        // become ["u42"]; if neither id has text, the list empties and matchTag then accepts
        // everything.
        if( has(FLD_TAGS) && tagsList().size() > 0 ) {
            JSONArray tags = new JSONArray();
            // add special tags before:
            if( StringUtils.hasText(userId())){
                tags.put(userId());
            }
            if( StringUtils.hasText(platformBotId())){
                tags.put(platformBotId());
            }
            // reset:
            tags(tags);
        }
    }


    ////////////////////////// INTERNAL:

    private static boolean hasTag(Collection<String> subscriber_tags,
                                  final String tag,
                                  final boolean exact_match){
        return indexTag(subscriber_tags, tag, exact_match) > -1;
    }

    /**
     * Returns the position in iteration order of the first matching tag, or -1 when none matches;
     * exact mode compares ignoring case, and loose mode defers to BotChannelTag.match.
     */
    private static int indexTag(Collection<String> subscriber_tags,
                                final String tag,
                                final boolean exact_match){
        int count=0;
        for (String subscriber_tag : subscriber_tags) {
            if( exact_match ){
                if( subscriber_tag.equalsIgnoreCase(tag) ){
                    return count;
                }
            }
            else if( BotChannelTag.match(subscriber_tag, tag) ){
                return count;
            }
            count++;
        }
        return -1;
    }


    //////////////////////////// STATIC:

    public static String buildId(final String bot_id, final String user_id){
        // Each id is hashed separately and joined with "_", so the pairs ("ab","c") and ("a","bc")
        // give different ids, which joining the raw strings would not.
        return MD5.encode(bot_id).concat("_").concat(MD5.encode(user_id));
    }
}
