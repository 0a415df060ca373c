/*
 * Gives data access to the crm_contacts collection of one company database, finding a contact by
 * profile picture, email, mobile number or channel uid. A contact holds a channel_uids array of
 * objects, and the channel lookup searches the uid member of each element with a query that binds
 * the value as a parameter. Services are cached per database name. The constructor declares a
 * unique index on channel_uids and non-unique indexes on profile_pic, email and mobile.
 */
package com.sytevik.server.persistence.storecompany.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storecompany.model.ModelContact;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.util.MapBuilder;

public class ServiceContact extends BaseService<ModelContact> {

    private static final String COLL_NAME = "crm_contacts";
    private static final String FLD_CHANNEL_UIDS = "channel_uids";
    private static final String FLD_PROFILE_PIC = "profile_pic";
    private static final String FLD_EMAIL = "email";
    private static final String FLD_MOBILE = "mobile";

    // -----------------------------------------------------------------------
    // ctor
    // -----------------------------------------------------------------------

    private ServiceContact(final String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelContact.class);
        super.collection().schema().addIndex(new String[]{FLD_CHANNEL_UIDS}, true);
        super.collection().schema().addIndex(new String[]{FLD_PROFILE_PIC}, false);
        super.collection().schema().addIndex(new String[]{FLD_EMAIL}, false);
        super.collection().schema().addIndex(new String[]{FLD_MOBILE}, false);
    }

    // -----------------------------------------------------------------------
    // PUBLIC
    // -----------------------------------------------------------------------

    public ModelContact getByProfilePic(final String profile_pic) {
        // Each single-field finder returns one document whose field equals the argument; these
        // fields are indexed as non-unique, so the indexes do not stop several contacts from
        // sharing a value.
        return super.collection().findOneEqual(
                MapBuilder.createSO()
                        .put(FLD_PROFILE_PIC, profile_pic)
                        .toMap());
    }

    public ModelContact getByEmail(final String email) {
        return super.collection().findOneEqual(
                MapBuilder.createSO()
                        .put(FLD_EMAIL, email)
                        .toMap());
    }

    public ModelContact getByMobile(final String mobile) {
        return super.collection().findOneEqual(
                MapBuilder.createSO()
                        .put(FLD_MOBILE, mobile)
                        .toMap());
    }

    public ModelContact getByChannelUid(final String bot_id, final String channel_name, final String channel_id) {
        // Builds the composite channel uid string from bot id, channel name and channel id through
        // ModelContact.CUID, then delegates to the single-argument form.
        return getByChannelUid(new ModelContact.CUID(bot_id, channel_name, channel_id).toString());
    }

    public ModelContact getByChannelUid(final String uid) {
        // The uid travels as a bind parameter named channel_uids rather than being concatenated
        // into the query text.
        final Map<String, Object> bindArgs = MapBuilder
                .createSO().put(FLD_CHANNEL_UIDS, uid).toMap();
        // Only the collection name is spliced into the text. [*].uid expands the channel_uids
        // array to the uid of each element, so a contact matches when any of its channel entries
        // carries the given uid.
        final String query = "FOR doc IN " + super.collection().name() +
                "  FILTER @" + FLD_CHANNEL_UIDS + " IN doc." + FLD_CHANNEL_UIDS + "[*].uid" +
                "  RETURN doc"; // IMPORTANT: RETURN doc
        return super.collection().findOne(query, bindArgs);
    }

    // -----------------------------------------------------------------------
    // MULTITON
    // -----------------------------------------------------------------------

    private static final Map<String, ServiceContact> __instances = new HashMap<>();

    /**
     * @param company_uid riferimento alla ditta di cui si trattano i contatti
     * @return restituisce una istanza di servizio associata alla ditta di cui si trattano i contatti
     */
    public static ServiceContact instance(final String company_uid) {
        // One service per database name, created on the first request for that company and reused
        // on later calls.
        final String db_name = DBController.DBNameCom(company_uid);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceContact(db_name));
        }
        return __instances.get(db_name);
    }

}
