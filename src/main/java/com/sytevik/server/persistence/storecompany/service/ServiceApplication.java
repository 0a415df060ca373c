/*
 * Gives data access to the sys_applications collection of one company database, returning
 * ModelApplication items. instance(company_uid) caches one service per database name. On first
 * creation, the private constructor declares a unique index on uid and non-unique indexes on
 * company_uid, on name, and on the pair company_uid plus name, which matches the filter and sort
 * of getByCompanyUid.
 */
package com.sytevik.server.persistence.storecompany.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storecompany.model.ModelApplication;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.util.MapBuilder;

public class ServiceApplication extends BaseService<ModelApplication> {

    private static final String COLL_NAME = "sys_applications";
    private static final String FLD_COMPANY_UID = "company_uid";
    private static final String FLD_UID = "uid";
    private static final String FLD_NAME = "name";

    // -----------------------------------------------------------------------
    // ctor
    // -----------------------------------------------------------------------

    private ServiceApplication(final String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelApplication.class);
        super.collection().schema().addIndex(new String[]{FLD_UID}, true);
        super.collection().schema().addIndex(new String[]{FLD_COMPANY_UID}, false);
        super.collection().schema().addIndex(new String[]{FLD_NAME}, false);
        super.collection().schema().addIndex(new String[]{FLD_COMPANY_UID, FLD_NAME}, false);
    }

    // -----------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------

    public ModelApplication getByUid(final String company_uid) {
        // Matches the argument against the uid field, not company_uid, and returns one matching
        // document.
        return super.collection().findOneEqual(
                MapBuilder.createSO()
                        .put(FLD_UID, company_uid)
                        .toMap());
    }

    public Collection<ModelApplication> getByCompanyUid(final String company_uid) {
        // Returns every application whose company_uid equals the argument, sorted by name
        // ascending.
        return super.collection().findEqualAsc(
                MapBuilder.createSO()
                        .put(FLD_COMPANY_UID, company_uid)
                        .toMap(),
                FLD_NAME);
    }

    // -----------------------------------------------------------------------
    // MULTITON
    // -----------------------------------------------------------------------

    private static final Map<String, ServiceApplication> __instances = new HashMap<>();

    /**
     * @param company_uid riferimento alla ditta di cui si trattano le applicazioni
     * @return restituisce una istanza di servizio associata alla ditta di cui si trattano le applicazioni
     */
    public static ServiceApplication instance(final String company_uid) {
        // Maps the company uid to its database name and keys the cache by that name, so each
        // database gets one service that is built on first request and reused afterwards.
        final String db_name = DBController.DBNameCom(company_uid);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceApplication(db_name));
        }
        return __instances.get(db_name);
    }

}
