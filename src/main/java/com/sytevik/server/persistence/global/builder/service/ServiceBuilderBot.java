/*
 * Stores bot definitions in the builder_bots collection and answers lookups by bot id, owner,
 * template link, template flag and authorized user. One lazily built instance declares the
 * collection's indexes once in its constructor. Every query method builds an equality map through
 * MapBuilder and passes it to the collection. updateChannelTokens is the only method here that
 * changes a stored bot, and it reads, edits and writes back in one call.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBot;

import java.util.Collection;
import java.util.LinkedList;

import org.taldaza.commons.util.MapBuilder;

/**
 * bot defs
 */
public class ServiceBuilderBot extends BaseService<ModelBuilderBot> {

    //region Fields
    private static final String COLL_NAME = "builder_bots";
    private static final String FLD_BOT_ID = "bot_id";
    private static final String FLD_OWNER_ID = "owner_id";
    private static final String FLD_IS_TEMPLATE = "is_template";
    private static final String FLD_TEMPLATE_ID = "template_id";
    private static final String FLD_AUTH = "auth";
    /**
     * A path into the elements of the auth array. It serves both as an index path and as the
     * equality key in getAuthorizedBotByUserId, so that lookup matches on user_id inside the auth
     * entries, not on a top-level field.
     */
    private static final String INDEX_AUTH = "auth[*].user_id";
    private static ServiceBuilderBot __instance;
    //endregion

    //region Constructor
    private ServiceBuilderBot() {
        super(DBController.instance().db(),
                COLL_NAME,
                ModelBuilderBot.class);
        // The unique flag on bot_id means getByBotId and removeByBotId address a single record.
        // The other indexes are non-unique and line up with the owner, owner plus template, and
        // template-flag filters below.
        super.collection().schema().addIndex(new String[]{FLD_BOT_ID}, true);    // unique index
        super.collection().schema().addIndex(new String[]{FLD_OWNER_ID}, false);
        super.collection().schema().addIndex(new String[]{FLD_OWNER_ID, FLD_TEMPLATE_ID}, false);
        super.collection().schema().addIndex(new String[]{FLD_OWNER_ID, FLD_IS_TEMPLATE}, false);
        super.collection().schema().addIndex(new String[]{FLD_IS_TEMPLATE}, false);
        super.collection().schema().addIndex(new String[]{INDEX_AUTH}, false);
    }
    //endregion

    //region Methods
    public ModelBuilderBot updateChannelTokens(final String id,
                                               final String channel_name,
                                               final String[] uid,
                                               final String[] token) {
        // Loads the bot by primary id, stores the uid and token arrays under the channel name in
        // each map, then saves with upsert. The object returned is the edited copy held here. When
        // no bot has that id, it is null and nothing is written.
        final ModelBuilderBot bot = super.get(id);
        if (null != bot) {
            bot.uid().setValue(channel_name, uid);
            bot.tokens().setValue(channel_name, token);
            upsert(bot);
        }
        return bot;
    }

    public ModelBuilderBot getByBotId(final String bot_id) {
        return super.collection().findOneEqual(MapBuilder.createSO()
                .put(FLD_BOT_ID, bot_id)
                .toMap());
    }

    public ModelBuilderBot removeByBotId(final String bot_id) {
        return super.collection().removeOneEqual(MapBuilder.createSO()
                .put(FLD_BOT_ID, bot_id)
                .toMap());
    }

    public Collection<ModelBuilderBot> getByOwnerId(final String owner_id) {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_OWNER_ID, owner_id)
                .toMap());
    }

    public Collection<ModelBuilderBot> getByOwnerIdAndTemplate(final String owner_id, final String template_id) {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_OWNER_ID, owner_id)
                .put(FLD_TEMPLATE_ID, template_id)
                .toMap());
    }

    /**
     * Runs the same owner_id filter as getByOwnerId.
     */
    public Collection<ModelBuilderBot> getByOwnerIdArray(final String owner_id) {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_OWNER_ID, owner_id)
                .toMap());
    }

    public Collection<ModelBuilderBot> getAuthorizedBotByUserId(final String user_id) {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(INDEX_AUTH, user_id)
                .toMap());
    }

    /**
     * Matches the boolean true, so only bots whose is_template holds true are returned.
     */
    public Collection<ModelBuilderBot> getTemplatesArray() {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_IS_TEMPLATE, true)
                .toMap());
    }

    /**
     * Turns raw strings into models one by one; a null collection gives an empty list, not null.
     */
    private Collection<ModelBuilderBot> deserialize(final Collection<String> items) {
        Collection<ModelBuilderBot> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBot(item));
            }
        }
        return response;
    }
    //endregion

    //region Getters & Setters
    public static ServiceBuilderBot instance() {
        // The instance, and with it the index declarations, is built on the first call; later
        // calls return that same object.
        if (null == __instance) {
            __instance = new ServiceBuilderBot();
        }
        return __instance;
    }
    //endregion

}
