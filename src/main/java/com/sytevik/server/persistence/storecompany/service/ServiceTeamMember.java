/*
 * Reads and writes team members in the sys_users collection of one company database. sync copies
 * an account's data into the member linked to that account and upserts it, and login finds a
 * member by login name and encoded password. Field names come from ModelTeamMember, and one
 * service is cached per database name.
 */
package com.sytevik.server.persistence.storecompany.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.account.model.ModelAccount;
import com.sytevik.server.persistence.global.account.service.ServiceAccount;
import com.sytevik.server.persistence.storecompany.model.ModelTeamMember;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.MapBuilder;

public class ServiceTeamMember extends BaseService<ModelTeamMember> {

    private static final String COLL_NAME = ModelTeamMember.COLLECTION;
    private static final String FLD_LOGIN_NAME = ModelTeamMember.FLD_LOGIN_NAME;
    private static final String FLD_LOGIN_PASSWORD = ModelTeamMember.FLD_LOGIN_PASSWORD;
    private static final String FLD_EMAIL = ModelTeamMember.FLD_EMAIL;

    // -----------------------------------------------------------------------
    // ctor
    // -----------------------------------------------------------------------

    private ServiceTeamMember(final String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelTeamMember.class);
        // Composite index on login name plus password, the same pair that login filters on.
        super.collection().schema().addIndex(new String[]{FLD_LOGIN_NAME, FLD_LOGIN_PASSWORD}, false);
        super.collection().schema().addIndex(new String[]{FLD_EMAIL}, false);
    }

    // -----------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------

    /**
     * Sincronizza i dati del model account con il model team member.
     */
    public ModelTeamMember sync(final ModelAccount account) {
        // The existing member is looked up under admin_ followed by the account key; when none is
        // found, a fresh member is created that carries only the account id at this point.
        final String key = "admin_" + account.key();
        ModelTeamMember item = this.get(key);
        if (null == item) {
            // create
            item = new ModelTeamMember();
            item.accountId(account.key());
        }
        // update properties
        item.loginName(account.username());
        item.loginPassword(account.password());
        item.companyUid(account.companyUid());
        item.firstName(account.firstName());
        item.lastName(account.lastName());
        item.lang(account.lang());
        // Country is derived from the account's language string through LocaleUtils rather than
        // read from the account.
        item.country(LocaleUtils.getCountry(account.lang()));
        item.email(account.email());
        item.phone(account.phone());
        item.mobile(account.mobile());
        // Saves the member whether it is new or already stored and returns what upsert returns.
        return super.upsert(item);
    }

    public ModelTeamMember login(final String username, final String password) {
        // The clear password is encoded first, so the stored login_password must hold the same
        // encoded form for the equality match on name and password to find the member.
        final String enc_psw = ServiceAccount.encodePassword(password, true);
        return super.collection().findOneEqual(
                MapBuilder.createSO()
                        .put(FLD_LOGIN_NAME, username)
                        .put(FLD_LOGIN_PASSWORD, enc_psw)
                        .toMap());
    }

    // -----------------------------------------------------------------------
    // MULTITON
    // -----------------------------------------------------------------------

    private static final Map<String, ServiceTeamMember> __instances = new HashMap<>();

    public static ServiceTeamMember instance(final String company_uid) {
        // Keyed by the database name derived from the company uid; the service is built once and
        // then reused.
        final String db_name = DBController.DBNameCom(company_uid);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceTeamMember(db_name));
        }
        return __instances.get(db_name);
    }

}
