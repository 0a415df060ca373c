/*
 * Gives data access to the sys_dashboard collection of one company database and finds a user's
 * dashboard by user id. It takes the collection and field names from ModelDashboard, so the model
 * and its service share one definition of them. One service is cached per database name.
 */
package com.sytevik.server.persistence.storecompany.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storecompany.model.ModelDashboard;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.util.MapBuilder;

public class ServiceDashboard extends BaseService<ModelDashboard> {

    private static final String COLL_NAME = ModelDashboard.COLLECTION;
    private static final String FLD_USER_UID = ModelDashboard.FLD_USER_UID;

    // -----------------------------------------------------------------------
    // ctor
    // -----------------------------------------------------------------------

    private ServiceDashboard(final String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelDashboard.class);
        // The user_id index is non-unique, so it does not stop two dashboards from carrying the
        // same user id; getByUserId still returns a single document.
        super.collection().schema().addIndex(new String[]{FLD_USER_UID}, false);
    }

    // -----------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------

    public ModelDashboard getByUserId(final String user_id) {
        // Returns one dashboard whose user_id equals the argument.
        return super.collection().findOneEqual(
                MapBuilder.createSO()
                        .put(FLD_USER_UID, user_id)
                        .toMap());
    }

    // -----------------------------------------------------------------------
    // MULTITON
    // -----------------------------------------------------------------------

    private static final Map<String, ServiceDashboard> __instances = new HashMap<>();

    /**
     * @param company_uid riferimento alla ditta di cui si trattano i dashboard
     * @return restituisce una istanza di servizio associata alla ditta di cui si trattano i dashboard
     */
    public static ServiceDashboard instance(final String company_uid) {
        // The company uid is turned into a database name that keys the cache, so a second call for
        // the same company returns the same service object.
        final String db_name = DBController.DBNameCom(company_uid);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceDashboard(db_name));
        }
        return __instances.get(db_name);
    }

}
