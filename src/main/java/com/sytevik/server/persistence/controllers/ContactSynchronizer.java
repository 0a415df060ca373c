/*
 * Merges a chat-bot user record and optional custom data into a company's contact store, and
 * counts sessions per channel. synchronize gets the company's ServiceContact and finds or creates
 * the matching contact. It merges the bot user's fields, replacing lists, then the custom data,
 * appending to lists. It then links the channel uid to the bot user's key and upserts.
 * incSessionCounter only updates contacts already linked to the channel uid, and both methods do
 * nothing when the service or the bot user is null.
 */
package com.sytevik.server.persistence.controllers;

import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storecompany.model.ModelContact;
import com.sytevik.server.persistence.storecompany.service.ServiceContact;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.commons.util.converters.MapConverter;

public class ContactSynchronizer {

    /**
     * Keys addValue never copies, so merged data cannot overwrite these entries on the contact.
     */
    private final String[] PROTECTED_KEYS = {"_key", "_rev", "_id"};

    /**
     * Converts the JSON to a map with MapConverter and delegates, so both overloads follow the
     * same merge rules.
     */
    public void synchronize(final String bot_id, final String company_id, final ModelUser bot_contact, final JSONObject custom_data) {
        this.synchronize(bot_id, company_id, bot_contact, MapConverter.toMap(custom_data));
    }

    /**
     * Order matters: bot fields merge before custom data, so a scalar key present in both ends
     * with the custom value, and a list key ends with the bot items followed by the custom items.
     */
    public void synchronize(final String bot_id, final String company_id, final ModelUser bot_contact, final Map<String, Object> custom_data) {
        // get el contact service de la compañia
        final ServiceContact srvc = this.service(company_id);
        if ((null != srvc) && (null != bot_contact)) {
            // try to find bot_contact
            final ModelContact contact = this.getOrCreate(srvc, bot_id, bot_contact);
            // merge bot_contact attributes...
            this.merge(contact, bot_contact);

            // merge custom data, appending to existing lists...
            this.merge(contact, custom_data);

            // update contact channel uids
            contact.addChannelUid(new ModelContact.CUID(bot_id, bot_contact.channel(), bot_contact.channelId()).toString(), bot_contact.key());

            // upsert
            srvc.upsert(contact);
        }
    }

    /**
     * Bumps the session count on the contact's entry for this bot, channel and channel-id uid;
     * unlike synchronize it never creates a contact, so an unknown uid writes nothing.
     */
    public void incSessionCounter(final String bot_id, final String company_id, final ModelUser bot_contact) {
        // get el contact service de la compañia
        final ServiceContact srvc = this.service(company_id);
        if ((null != srvc) && (null != bot_contact)) {
            final String channel_name = bot_contact.channel();
            final String channel_id = bot_contact.channelId();
            final ModelContact.CUID cuid = new ModelContact.CUID(bot_id, channel_name, channel_id);
            final ModelContact entity = srvc.getByChannelUid(cuid.toString());
            if (null != entity) {
                entity.incChannelUidSessionCount(cuid.toString());
                // upsert
                srvc.upsert(entity);
            }
        }
    }

    // region Privates

    private ServiceContact service(final String company_uid) {
        return ServiceContact.instance(company_uid);
    }

    /**
     * Tries channel uid, then email, then mobile, then profile picture, stopping at the first hit;
     * a lookup is skipped when that bot user field has no text, e.g. no channel match and no email
     * means mobile is tried next.
     */
    private ModelContact getOrCreate(final ServiceContact srvc, final String bot_id, final ModelUser bot_contact) {
        final String channel_name = bot_contact.channel();
        final String channel_id = bot_contact.channelId();
        ModelContact entity = srvc.getByChannelUid(bot_id, channel_name, channel_id); // try to find by cuid
        if (null == entity) {
            // try to find by another keys...
            if (StringUtils.hasText(bot_contact.email())) {
                entity = srvc.getByEmail(bot_contact.email()); // try to find by email
            }
            if (null == entity) {
                if (StringUtils.hasText(bot_contact.mobile())) {
                    entity = srvc.getByMobile(bot_contact.mobile()); // try to find by mobile
                }
                if (null == entity) {
                    if (StringUtils.hasText(bot_contact.profilePic())) {
                        entity = srvc.getByProfilePic(bot_contact.profilePic()); // try to find by profile pic
                    }
                }
            }
        }
        // Contacts found by email, mobile or picture get their channel link later, through
        // addChannelUid in synchronize.
        if (null == entity) {
            // not found, create new one...
            entity = new ModelContact();
            entity.channelUids().add(new ModelContact.ChannelUid(bot_id, channel_name, channel_id));
        }
        return entity;
    }

    /**
     * Append is off here, so each list field from the bot user replaces the contact's current
     * list.
     */
    private void merge(final ModelContact contact, final ModelUser bot_contact) {
        if ((null != contact) && (null != bot_contact) && (!bot_contact.isEmpty())) {
            final Set<String> keys = bot_contact.keySet();
            for (String key : keys) {
                this.addValue(contact, key, bot_contact.get(key), false);
            }
        }
    }

    private void merge(final ModelContact contact, final Map<String, Object> data) {
        if ((null != contact) && (null != data) && (!data.isEmpty())) {
            final Set<String> keys = data.keySet();
            for (String key : keys) {
                this.addValue(contact, key, data.get(key), true);
            }
        }
    }

    /**
     * Skips null values, values whose string form has no text, and protected keys. Non-empty
     * collections go into the contact's list for the key, with each non-null item converted by
     * MapConverter.convert; any other value replaces the old one through put.
     */
    private void addValue(final ModelContact contact, final String key, final Object value, final boolean append) {
        if ((null != value) && (StringUtils.hasText(value.toString())) && (!CollectionUtils.contains(this.PROTECTED_KEYS, key))) {
            if (value instanceof Collection) // list
            {
                final Collection list = (Collection) value;
                // An empty incoming list leaves the stored list untouched, even in replace mode.
                if (!list.isEmpty()) {
                    final Collection contact_coll = contact.getList(key);
                    if (!append) {
                        // replace existing items
                        contact_coll.clear();
                    }
                    for (Object item : list) {
                        if (null != item) {
                            final Object to_add = MapConverter.convert(item); // exportable type
                            contact_coll.add(to_add);
                        }
                    }
                }
            } else // scalar type
            {
                contact.put(key, value);
            }
        }
    }

    // endregion Privates

    //region Singleton

    private static ContactSynchronizer __instance;

    private ContactSynchronizer() {
    }

    /**
     * Creates the single shared instance on first call.
     */
    public static ContactSynchronizer instance() {
        if (null == __instance) {
            __instance = new ContactSynchronizer();
        }
        return __instance;
    }

    //endregion Singleton

}
