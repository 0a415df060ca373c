/*
 * Keeps shopping cart documents in a "users_cart" collection and finds one by document id or by
 * user id. The user_id index is declared with its flag set to true, and getByUserId returns a
 * single document via findOneEqual. Instances are cached per database name through instance().
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelUserCart;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.util.MapBuilder;

public class ServiceUserCart extends BaseService<ModelUserCart> {
    private static final String COLL_NAME = "users_cart";

    private static final String FLD_USER_ID = "user_id";

    private ServiceUserCart(final String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelUserCart.class);
        // indexes
        super.collection().schema().addIndex(new String[]{FLD_USER_ID}, true);
    }

    public ModelUserCart getById(String id) {
        return super.collection().get(id);
    }

    public ModelUserCart getByUserId(String user_id) {
        return super.collection().findOneEqual(MapBuilder.createSO().put(FLD_USER_ID, user_id).toMap());
    }

    /* singleton */
    private static final Map<String, ServiceUserCart> __instances = new HashMap<>();

    /**
     * Uses the same per-database caching as the other services: the key is mapped to a database
     * name before the cache lookup.
     */
    public static ServiceUserCart instance(final String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceUserCart(db_name));
        }
        return __instances.get(db_name);
    }
}
