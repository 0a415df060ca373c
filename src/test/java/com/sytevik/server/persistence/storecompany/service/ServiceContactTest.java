/*
 * Two contacts in a fresh store, one with two channel uids: the lookup must find the first by its
 * second uid, the other by its only uid, and give null for an unknown uid.
 */
package com.sytevik.server.persistence.storecompany.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sytevik.server.persistence.storecompany.model.ModelContact;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * A contact found by one of its channel uids, the query matching any element of channel_uids.
 */
class ServiceContactTest {

    @Test
    void contactByAnyChannelUid() {
        final ServiceContact contacts = ServiceContact.instance("contacts-" + UUID.randomUUID());
        final ModelContact anna = new ModelContact();
        // Each channel uid is bot:channel:id paired with a user id; anna has two, so the query
        // must match any element of the list.
        anna.addChannelUid("bot1:web:42", "u42");
        anna.addChannelUid("bot1:api:43", "u43");
        contacts.upsert(anna);
        final ModelContact bruno = new ModelContact();
        bruno.addChannelUid("bot1:web:7", "u7");
        contacts.upsert(bruno);

        // The three-part form is used here and the joined string below; both must reach the same
        // kind of match.
        assertEquals(anna.key(), contacts.getByChannelUid("bot1", "api", "43").key());
        assertEquals(bruno.key(), contacts.getByChannelUid("bot1:web:7").key());
        assertNull(contacts.getByChannelUid("bot1:web:99"));
    }
}
