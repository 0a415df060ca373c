/*
 * Works on the account service directly, with no server: an account with a random e-mail is
 * upserted, then found by e-mail and by login, and a second account with the same e-mail must be
 * refused by upsert and left unstored. The UUID keeps this data apart from other runs against the
 * same store.
 */
package com.sytevik.server.persistence.global.account.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sytevik.server.persistence.global.account.model.ModelAccount;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Accounts as the API and the login use them: found by e-mail and by username and password (sent in clear,
 * stored encoded); the unique e-mail index refuses a second account with the same address.
 */
class ServiceAccountTest {

    @Test
    void findByEmailAndLoginAndRefuseDuplicateEmail() {
        final ServiceAccount accounts = ServiceAccount.instance();
        final String id = UUID.randomUUID().toString();
        final String email = id + "@example.com";
        final ModelAccount account = new ModelAccount().email(email).username("user-" + id).password("secret");
        accounts.upsert(account);

        assertEquals(account.key(), accounts.getByEmail(email).key());
        assertEquals(account.key(), accounts.login("user-" + id, "secret").key());
        // A wrong password gives null rather than throwing.
        assertNull(accounts.login("user-" + id, "wrong"));

        final ModelAccount twin = new ModelAccount().email(email).username("twin-" + id).password("other");
        // The refusal comes as a RuntimeException from upsert; the null below shows the twin was
        // not stored.
        assertThrows(RuntimeException.class, () -> accounts.upsert(twin));
        assertNull(accounts.get(twin.key()));
    }
}
