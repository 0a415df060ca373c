/*
 * Stores the script blocks of builder bots in builder_bot_blocks. Each block is tied to a bot by
 * bot_key and to a group by group_id, and pos gives its place. Reads filter by bot key and
 * optionally group, either unsorted or sorted by ascending pos. Writes rename a block, set
 * positions in bulk, or remove blocks by bot key, group, or both. ServiceBuilderBotBlockGroup
 * calls removeByGroupId when a group is removed, and deserializeGroupNames calls back into that
 * service to turn group ids into names.
 */
package com.sytevik.server.persistence.global.builder.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.MapBuilder;
import org.taldaza.commons.util.StringUtils;

/**
 * bot script define
 */
public class ServiceBuilderBotBlock extends BaseService<ModelBuilderBotBlock> {

    //region Fields
    private static final String COLL_NAME = "builder_bot_blocks";
    private static final String FLD_BOT_KEY = "bot_key";
    private static final String FLD_GROUP = "group_id";
    private static final String FLD_POS = "pos";
    private static ServiceBuilderBotBlock __instance;
    //endregion

    //region Constructor
    private ServiceBuilderBotBlock() {
        super(DBController.instance().db(),
                COLL_NAME,
                ModelBuilderBotBlock.class);
        // Indexes follow the filters below: bot_key alone, bot_key with group_id, and all three
        // fields for the sorted group listing. None is unique, so many blocks share a bot or
        // group.
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY}, false);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_GROUP}, false);
        super.collection().schema().addIndex(new String[]{FLD_BOT_KEY, FLD_GROUP, FLD_POS}, false);
        super.collection().schema().addIndex(new String[]{FLD_POS}, false);
    }
    //endregion

    //region Methods
    public ModelBuilderBotBlock rename(final String id, final String name) {
        // Sets the new name and returns what upsert returns. When the id matches no block, it
        // returns null without writing.
        final ModelBuilderBotBlock entity = super.get(id);
        if (null != entity) {
            entity.name(name);
            return super.upsert(entity);
        }
        return null;
    }

    /**
     * Same bot_key filter as getByBotKey; no grouping is done here.
     */
    public Collection<ModelBuilderBotBlock> getGroupedByBotKey(final String bot_key) {
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    /**
     * 블럭 그룹 구분 없이 모든 블럭
     */
    public Collection<ModelBuilderBotBlock> getByBotKeyArray(final String bot_key) {
        // Passing pos as the ascending sort field sets the order, so blocks stored at pos 2, 0, 1
        // come back as 0, 1, 2.
        return super.collection().findEqualAsc(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap(), new String[]{FLD_POS});
    }

    /**
     * 블럭 그룹별 배열
     */
    public Collection<ModelBuilderBotBlock> getByBotKeyArray(final String bot_key, final String group_id) {
        return super.collection().findEqualAsc(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .put(FLD_GROUP, group_id)
                .toMap(), new String[]{FLD_POS});
    }

    public Collection<ModelBuilderBotBlock> getByBotKey(final String bot_key) {
        // No sort fields are given here, unlike getByBotKeyArray.
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_key)
                .toMap());
    }

    public Collection<ModelBuilderBotBlock> getByBotKey(final String bot_id, final String group_id) {
        // The bot_id argument is matched against the bot_key field.
        return super.collection().findEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .put(FLD_GROUP, group_id)
                .toMap());
    }

    /**
     * 순서 배열로 순서변경
     * @param data 블럭키/순서
     */
    public JSONArray updatePos(final JSONArray data) throws Throwable {
        // Entries look like {"_key":"b1","pos":3}, which moves block b1 to position 3. Failures
        // are gathered rather than thrown at once, so one bad entry does not stop the rest from
        // being saved. After the loop, the first gathered error is rethrown.
        final Collection<Throwable> errors = new ArrayList<>();
        CollectionUtils.forEach(data, item -> {
            try {
                // Entries that are not JSON objects are skipped, and a missing pos reads as 0
                // through optInt.
                if (item instanceof JSONObject) {
                    final String key = ((JSONObject) item).optString("_key");
                    final int pos = ((JSONObject) item).optInt("pos");
                    final ModelBuilderBotBlock entity = super.get(key);
                    // A key that matches no block is passed over without an error.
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
        // Returns the same array that was passed in, whether or not each entry matched a block.
        return data;
    }

    public Collection<ModelBuilderBotBlock> removeByBotkey(final String bot_id) {
        // Removes every block of the bot across all its groups.
        return super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .toMap());
    }

    public Collection<ModelBuilderBotBlock> removeByBotkey(final String bot_id, final String group_id) {
        return super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_BOT_KEY, bot_id)
                .put(FLD_GROUP, group_id)
                .toMap());
    }

    public Collection<ModelBuilderBotBlock> removeByGroupId(final String group_id) {
        // Matches group_id alone, so it does not look at which bot owns the blocks.
        return super.collection().removeEqual(MapBuilder.createSO()
                .put(FLD_GROUP, group_id)
                .toMap());
    }

    /**
     * Turns raw strings into block models; a null collection gives an empty list.
     */
    private Collection<ModelBuilderBotBlock> deserialize(final Collection<String> items) {
        Collection<ModelBuilderBotBlock> response = new LinkedList<>();
        if (null != items) {
            for (String item : items) {
                response.add(new ModelBuilderBotBlock(item));
            }
        }
        return response;
    }

    /**
     * 그룹별 블럭 배열
     */
    private JSONArray deserializeGrouped(final Collection<String> items) {
        // Sorts blocks into one JSON array per group id and returns a list of {"group": id,
        // "items": [...]} objects. For example, blocks b1 and b2 in g1 and b3 in g2 give two
        // entries: g1 with two items and g2 with one.
        final JSONArray response = new JSONArray();
        if (null != items) {
            final JsonItem groups = new JsonItem();
            for (String item : items) {
                final ModelBuilderBotBlock block = new ModelBuilderBotBlock(item);
                // The body is replaced with an empty array before the block's JSON is taken, so
                // grouped items do not carry their stored body.
                block.body(new JSONArray());
                final String group = block.groupId();
                // The first block seen for a group creates its array; later blocks of that group
                // append to it.
                if (!groups.has(group)) {
                    groups.put(group, new JSONArray());
                }
                groups.getJSONArray(group).put(block.json());
            }
            final Set<String> names = groups.keys();
            for (String name : names) {
                JSONArray grouped_blocks = groups.getJSONArray(name);
                final JSONObject grouped_blocks_item = new JSONObject();
                grouped_blocks_item.put("group", name);
                grouped_blocks_item.put("items", grouped_blocks);
                response.put(grouped_blocks_item);
            }
        }
        return response;
    }

    /**
     * 그룹명 목록
     */
    private JSONArray deserializeGroupNames(final Collection<String> items) {
        // Makes one ServiceBuilderBotBlockGroup lookup per block to get its group name. The
        // HashSet keeps each name once, and names without text, which groupName returns for an
        // unknown id, are left out. Output order follows the set's iteration, not pos.
        final JSONArray response = new JSONArray();
        if( null != items ) {
            final Set<String> names = new HashSet<>();
            final JsonItem groups = new JsonItem();
            for (String item : items) {
                final ModelBuilderBotBlock block = new ModelBuilderBotBlock(item);
                final String group_id = block.groupId();
                final String group_name = ServiceBuilderBotBlockGroup.instance().groupName(group_id);
                if( StringUtils.hasText(group_name)){
                    names.add(group_name);
                }
            }
            for (String name : names) {
                response.put(name);
            }
        }
        return response;
    }

    //endregion

    //region Getters & Setters
    public static ServiceBuilderBotBlock instance() {
        // Built on the first call together with its indexes; later calls share it.
        if (null == __instance) {
            __instance = new ServiceBuilderBotBlock();
        }
        return __instance;
    }
    //endregion

}
