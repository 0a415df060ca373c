/*
 * Stores block groups for builder bots in builder_bot_block_groups, each with a bot_key, a name
 * and a pos. Groups can be created with a given or generated name, found or created by bot key
 * plus name, renamed, reordered in bulk, and listed by ascending pos. Removing a group by id also
 * removes, through ServiceBuilderBotBlock, the blocks whose group_id equals that id. groupName
 * serves that service's name lookup.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlockGroup;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.MapBuilder;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * bot script group
 */
public class ServiceBuilderBotBlockGroup extends BaseService<ModelBuilderBotBlockGroup> {

    //region Fields
    private static final String COLL_NAME = "builder_bot_block_groups";
    private static final String FLD_BOT_KEY = "bot_key";
    private static final String FLD_NAME = "name";
    private static final String FLD_POS = "pos";
    private static ServiceBuilderBotBlockGroup __instance;
    //endregion

    //region Constructor
    private ServiceBuilderBotBlockGroup() {
        super(DBController.instance().db(),
                COLL_NAME,
                ModelBuilderBotBlockGroup.class);
        // The bot_key plus name index backs the lookup in getOrCreate. It is not unique, so two
        // groups of one bot may share a name.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_NAME}, false);
        super.collection().schema().addIndex(new String[]{FLD_POS}, false);
    }
    //endregion

    //region Methods
    @Override
    public boolean remove(final String id) {
        // 그룹범위 블럭 삭제
        ServiceBuilderBotBlock.instance().removeByGroupId(id);
        // Blocks are removed before the group, matched by the same id as the group_id they carry.
        // The result returned is that of the group removal only.
        return super.remove(id);
    }

    public ModelBuilderBotBlockGroup rename(final String id, final String name) {
        // Returns the upsert result with the new name, or null with no write when no group has the
        // id.
        final ModelBuilderBotBlockGroup entity = super.get(id);
        if (null != entity) {
            entity.name(name);
            return super.upsert(entity);
        }
        return null;
    }

    public Collection<ModelBuilderBotBlockGroup> getByBotKey(final String bot_key) {
        // Sorted by ascending pos, so groups come back in the order set through updatePos.
        return super.collection().findEqualAsc(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap(), new String[]{FLD_POS});
    }

    /**
     * 순서 배열로 순서변경
     * @param data 블럭키/순서
     */
    public JSONArray updatePos(final JSONArray data) throws Throwable {
        // Each entry {"_key": id, "pos": n} sets one group's position. Errors are gathered so that
        // every entry is tried, and the first one is rethrown at the end. Non-object entries and
        // unknown keys are skipped, and a missing pos becomes 0.
        final Collection<Throwable> errors = new ArrayList<>();
        CollectionUtils.forEach(data, item -> {
            try {
                if (item instanceof JSONObject) {
                    final String key = ((JSONObject) item).optString("_key");
                    final int pos = ((JSONObject) item).optInt("pos");
                    final ModelBuilderBotBlockGroup entity = super.get(key);
                    if (null != entity) {
                        entity.pos(pos);
                        super.upsert(entity);
                    }
                }
            } catch (Throwable t) {
                errors.add(t);
            }
        });
        if (!errors.isEmpty()) {
            throw errors.iterator().next();
        }
        return data;
    }

    public Collection<ModelBuilderBotBlockGroup> removeByBotkey(final String bot_id) {
        return super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .toMap());
    }

    public Collection<ModelBuilderBotBlockGroup> find(final String bot_key) {
        // Same bot_key filter as getByBotKey, but with no sort.
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    /**
     * 새 그룹 생성
     */
    public ModelBuilderBotBlockGroup create(final String bot_key, final String name) {
        final ModelBuilderBotBlockGroup item = new ModelBuilderBotBlockGroup();
        item.botKey(bot_key);
        // A null or blank name is replaced by "group_" plus four random digits, such as
        // "group_4821". No check is made that the name is unused in this bot.
        item.name(StringUtils.hasText(name) ? name : "group_" + RandomUtils.randomNumeric(4));
        return upsert(item);
    }

    /**
     * bot_key + group_name 으로 그룹 생성 or 가져오기
     */
    public ModelBuilderBotBlockGroup getOrCreate(final String bot_key, final String name) {
        // Returns the first group of this bot with exactly this name. Only when none exists is a
        // new group saved, with the name exactly as given.
        final ModelBuilderBotBlockGroup item = super.collection().findOneEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .put(FLD_NAME, name)
                .toMap());
        if( null != item ){
            return item;
        }
        final ModelBuilderBotBlockGroup new_item = new ModelBuilderBotBlockGroup();
        new_item.botKey(bot_key);
        new_item.name(name);
        return upsert(new_item);
    }

    /**
     * 그룹명 가져오기
     * @param key group_key
     */
    public String groupName(final String key){
        final ModelBuilderBotBlockGroup item = get(key);
        // An unknown key gives an empty string instead of null, which deserializeGroupNames treats
        // as no name.
        return (null != item) ? item.name() : "";
    }

    //endregion

    //region Getters & Setters
    public static ServiceBuilderBotBlockGroup instance() {
        // Built on the first call along with its indexes.
        if (null == __instance) {
            __instance = new ServiceBuilderBotBlockGroup();
        }
        return __instance;
    }
    //endregion

}
