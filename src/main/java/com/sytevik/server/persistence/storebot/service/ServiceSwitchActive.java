/*
 * Stores active pairings between a caller and a responder in a "switch_active" collection and
 * finds a pairing from either side. The constructor declares an index on each side plus a
 * composite caller-plus-responder index, which is flagged true while the single-field ones are
 * flagged false. Instances are cached one per database name, and callers reach them only through
 * instance().
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelSwitchActive;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.util.MapBuilder;

public class ServiceSwitchActive extends BaseService<ModelSwitchActive> {
    private static final String COLL_NAME = "switch_active";

    private static final String FLD_CALLER_ID = "caller_id";
    private static final String FLD_RESPONDER_ID = "responder_id";

    private ServiceSwitchActive(final String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelSwitchActive.class);
        // indexes
        super.collection().schema().addIndex(new String[]{FLD_CALLER_ID}, false);
        super.collection().schema().addIndex(new String[]{FLD_RESPONDER_ID}, false);
        super.collection().schema().addIndex(new String[]{FLD_CALLER_ID, FLD_RESPONDER_ID}, true);
    }

    public ModelSwitchActive getById(String id) {
        return super.collection().get(id);
    }

    public ModelSwitchActive getByCallerId(String user_id) {
        return super.collection().findOneEqual(MapBuilder.createSO().put(FLD_CALLER_ID, user_id).toMap());
    }

    public ModelSwitchActive getByResponderId(String operator_id) {
        return super.collection().findOneEqual(MapBuilder.createSO().put(FLD_RESPONDER_ID, operator_id).toMap());
    }

    /**
     * Searches the caller side first and the responder side only after that. When a speaker is the
     * caller in one record and the responder in another, the caller record is returned; the result
     * is null when neither side matches.
     */
    public ModelSwitchActive getBySpeakerId(String speaker_id) {
        ModelSwitchActive item = getByFieldEquals(FLD_CALLER_ID, speaker_id);
        if (null == item) {
            item = getByFieldEquals(FLD_RESPONDER_ID, speaker_id);
        }
        return item;
    }

    public ModelSwitchActive getByFieldEquals(String field_name, Object field_value){
        return super.collection().findOneEqual(MapBuilder.createSO().put(field_name, field_value).toMap());
    }
    /* singleton */
    private static final Map<String, ServiceSwitchActive> __instances = new HashMap<>();

    /**
     * The key is first turned into a database name, and the cache is keyed by that name, so two
     * keys that map to the same database share one instance. The constructor receives that name,
     * not the raw key.
     */
    public static ServiceSwitchActive instance(final String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceSwitchActive(db_name));
        }
        return __instances.get(db_name);
    }
}
