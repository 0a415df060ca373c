/*
 * Keeps per-bot settings as three documents under fixed keys: administrators, paused chats and
 * active chats. Each holds a JSON array of ids. Every public call reloads its document, creating
 * it empty on first use. Reads copy the array into a Set, and changes append to or remove from the
 * list and upsert the whole document. A "*" entry among paused chats pauses every chat.
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelSetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ServiceSettings extends BaseService<ModelSetting> {

    private static final String COLL_NAME = "settings";
    /**
     * Wildcard entry that makes isPausedChat true for any id; it applies only to paused chats.
     */
    private static final String ALL_CHATS = "*";
    private static final String KEY_ADMINISTRATORS = "administrators";
    private static final String KEY_PAUSED_CHATS = "paused_chats";
    private static final String KEY_ACTIVE_CHATS = "active_chats";

    private ServiceSettings(String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelSetting.class);
    }

    // region administrators

    public Set<String> administrators() {
        final ModelSetting entity = getEntityAdministrators();
        return getValueArraySetOfStrings(entity);
    }

    public boolean isAdministrator(String user_id) {
        return administrators().contains(user_id);
    }

    public ModelSetting addAdministrator(String user_id) {
        final ModelSetting entity = getEntityAdministrators();
        // The membership check keeps the list free of repeats when the same id is added twice.
        if( !isAdministrator(user_id)) {
            return addValueArray(entity, user_id);
        }
        return entity;
    }

    public ModelSetting removeAdministrator(String user_id) {
        final ModelSetting entity = getEntityAdministrators();
        // Removing an id that is not listed still upserts the unchanged document.
        return removeValueArray(entity, user_id);
    }

    // endregion

    // region paused chats

    public Set<String> pausedChats() {
        final ModelSetting entity = getEntityPausedChats();
        return getValueArraySetOfStrings(entity);
    }

    public boolean isPausedChat(String user_id) {
        final Set<String> paused = pausedChats();
        // True if the chat is listed on its own or if the wildcard is present.
        return paused.contains(user_id) || paused.contains(ALL_CHATS);
    }

    public ModelSetting pauseAllChats(boolean paused) {
        // Lifting the global pause removes only the wildcard, so chats paused one by one stay
        // paused.
        if( paused ) {
            return addPausedChat(ALL_CHATS);
        }
        return removePausedChat(ALL_CHATS);
    }

    public ModelSetting addPausedChat(String user_id) {
        final ModelSetting entity = getEntityPausedChats();
        // Recorded even while all chats are paused, so the chat stays paused after the global
        // pause is lifted.
        if( !pausedChats().contains(user_id)) {
            return addValueArray(entity, user_id);
        }
        return entity;
    }

    public ModelSetting removePausedChat(String user_id) {
        final ModelSetting entity = getEntityPausedChats();
        return removeValueArray(entity, user_id);
    }

    // endregion

    // region active chats
    public Set<String> activeChats() {
        final ModelSetting entity = getEntityActiveChats();
        return getValueArraySetOfStrings(entity);
    }

    /**
     * No wildcard here: only chats listed by id are active.
     */
    public boolean isActiveChat(String user_id) {
        final Set<String> set = activeChats();
        return set.contains(user_id);
    }

    public ModelSetting addActiveChat(String user_id) {
        final ModelSetting entity = getEntityActiveChats();
        if( !isActiveChat(user_id)) {
            return addValueArray(entity, user_id);
        }
        return entity;
    }

    public ModelSetting removeActiveChat(String user_id) {
        final ModelSetting entity = getEntityActiveChats();
        return removeValueArray(entity, user_id);
    }
    // endregion


    // region private methods

    private ModelSetting getEntityAdministrators() {
        // Creates the document with an empty array on first access, then rereads it so the caller
        // always gets the stored version.
        if (!super.exists(KEY_ADMINISTRATORS)) {
            final ModelSetting entity = new ModelSetting();
            entity.key(KEY_ADMINISTRATORS);
            entity.value(new JSONArray());
            // insert
            super.upsert(entity);
        }
        return new ModelSetting(super.get(KEY_ADMINISTRATORS));
    }

    private ModelSetting getEntityPausedChats() {
        if (!super.exists(KEY_PAUSED_CHATS)) {
            final ModelSetting entity = new ModelSetting();
            entity.key(KEY_PAUSED_CHATS);
            entity.value(new JSONArray());
            // insert
            super.upsert(entity);
        }
        return new ModelSetting(super.get(KEY_PAUSED_CHATS));

    }

    private ModelSetting getEntityActiveChats() {
        if (!super.exists(KEY_ACTIVE_CHATS)) {
            final ModelSetting entity = new ModelSetting();
            entity.key(KEY_ACTIVE_CHATS);
            entity.value(new JSONArray());
            // insert
            super.upsert(entity);
        }
        return new ModelSetting(super.get(KEY_ACTIVE_CHATS));
    }

    /**
     * The HashSet drops order and repeats; it is a copy, so changing it does not touch the
     * setting.
     */
    private Set<String> getValueArraySetOfStrings(ModelSetting entity) {
        return new HashSet<>(entity.valueList());
    }

    private ModelSetting addValueArray(ModelSetting entity, String user_id){
        // Changes the entity's list in place and saves the whole array back; the store's answer is
        // returned wrapped in a new model.
        entity.valueList().add(user_id);
        return new ModelSetting(super.upsert(entity));
    }

    private ModelSetting removeValueArray(ModelSetting entity, String user_id){
        entity.valueList().remove(user_id);
        return new ModelSetting(super.upsert(entity));
    }

    // endregion private methods


    // region Singleton
    private static final Map<String, ServiceSettings> __instances = new HashMap<>();

    /**
     * One cached service per database name.
     */
    public static ServiceSettings instance(String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceSettings(db_name));
        }
        return __instances.get(db_name);
    }
    // endregion

}
