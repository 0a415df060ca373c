/*
 * Tests the account endpoints end to end against the running server. Each test posts form fields
 * to /api/account/<method> through call, which adds the fixture's app token, and reads the answer
 * through json, which first asserts a 200 status. start brings the server up once, and each test
 * then makes its own account. Keys and e-mails get a System.nanoTime suffix, so runs against the
 * same database don't collide. Mail checks read the messages collected by ServerFixture.mailsTo
 * and follow the first href matched by LINK over plain HTTP; one test also writes straight to the
 * account collection to build its starting record.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytevik.server.ServerFixture;
import com.sytevik.server.persistence.BaseModel;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.account.model.ModelAccount;

import jakarta.mail.internet.MimeMessage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.taldaza.ext.db.IDatabaseCollection;

/**
 * The accounts API over HTTP: login, look-ups, upsert and the e-mail validation links (mails caught by the test
 * run's mail server).
 */
class ApiAccountTest {

    /**
     * Group 1 is the link without its quotes: everything after href=" up to the next double quote.
     */
    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");

    /**
     * The server must be up before any helper posts to it, so this runs before every test of the
     * class.
     */
    @BeforeAll
    static void start() throws Exception {
        ServerFixture.start();
    }

    @Test
    void logsInWithTheRightPasswordOnly() throws Exception {
        // The nanoTime suffix makes a fresh address on each run, so registering never meets an
        // account left by an earlier run.
        final String email = "login" + System.nanoTime() + "@example.com";
        ServerFixture.register(email);

        // The body is parsed without json's status check, so a non-200 answer here shows up as a
        // JSON parse error.
        final JSONObject user = new JSONObject(call("login", "username", email, "password", "secret").body());
        assertEquals(email, user.getString("email"));
        assertTrue(user.getBoolean("is_account"));
        assertTrue(user.getJSONObject("dashboard").has("user_id"));

        // A wrong password still gives a normal answer whose body is the JSON literal null; only
        // leaving out the password gives a 400.
        assertEquals("null", call("login", "username", email, "password", "wrong").body());
        assertEquals(400, call("login", "username", email).statusCode());
    }

    @Test
    void accountStoredWithoutACompanyKeepsTheOneGivenAtItsFirstLogin() throws Exception {
        // The same value is used as _key and username, so a login by username and a read of the
        // collection by key reach the same record.
        final String id = "nocompany" + System.nanoTime();
        call("upsert", "item", new JSONObject().put("_key", id).put("username", id).put("password", "pw").toString());
        // stored the way an older record is, with no company uid
        final IDatabaseCollection<BaseModel> accounts = DBController.instance().db()
                .collection(ModelAccount.COLLECTION, BaseModel.class);
        final BaseModel stored = accounts.get(id);
        stored.remove(ModelAccount.FLD_COMPANY_UID);
        accounts.upsert(stored);

        // Two logins in a row on the record with no company uid: the first has to settle a company
        // uid and keep it, since a new uid or dashboard on each login would fail both asserts.
        final JSONObject first = json(call("login", "username", id, "password", "pw"));
        final JSONObject second = json(call("login", "username", id, "password", "pw"));
        assertEquals(first.getString("company_uid"), second.getString("company_uid"));
        assertEquals(first.getJSONObject("dashboard").getString("_key"), second.getJSONObject("dashboard").getString("_key"));
    }

    @Test
    void findsAccountsByKeyFacebookIdAndLegacyId() throws Exception {
        // One unique key feeds the fb- and leg- values, so each look-up below has its own value,
        // all leading to the same account.
        final String id = "acc" + System.nanoTime();
        call("upsert", "item", new JSONObject().put("_key", id).put("username", id).put("password", "pw")
                .put("facebook_id", "fb-" + id).put("legacy_id", "leg-" + id).toString());

        assertEquals(id, json(call("get", "key", id)).getString("_key"));
        assertEquals(id, json(call("get_by_facebook_id", "fb_id", "fb-" + id)).getString("_key"));
        assertEquals(id, json(call("get_by_legacy_id", "legacy_id", "leg-" + id)).getString("_key"));

        // an unknown legacy id gives a new stored account made from the name and e-mail sent
        final JSONObject orphan = json(call("get_by_legacy_id", "legacy_id", "new-" + id,
                "name", "Dan Smith", "email", id + "@example.com"));
        // The name that was sent is split at its space into first_name and last_name, and the sent
        // e-mail becomes the username.
        assertEquals("Dan", orphan.getString("first_name"));
        assertEquals("Smith", orphan.getString("last_name"));
        assertEquals(id + "@example.com", orphan.getString("username"));
        // Asking again with the same legacy id and no name returns the same _key, which shows the
        // first call stored the account rather than only building it.
        assertEquals(orphan.getString("_key"),
                json(call("get_by_legacy_id", "legacy_id", "new-" + id)).getString("_key"));
    }

    @Test
    void validationMailsCarryLinksThatValidateTheAccount() throws Exception {
        final String email = "val" + System.nanoTime() + "@example.com";
        final String company_email = "corp-" + email.replace("@example.com", "@corp.example.org");
        final String id = ServerFixture.register(email).getString("_key");
        // the company e-mail is added later; the stored account remembers which links were sent
        call("upsert", "item", json(call("get", "key", id)).put("first_name", "Val")
                .put("company_email", company_email).toString());
        // This saves the account again unchanged, as it was just stored; the check of exactly one
        // mail per address below shows that this save sends no link again.
        call("upsert", "item", call("get", "key", id).body());

        // The mail content is cast to String, so each mail is expected to be a single text part;
        // its first link is opened with a plain GET, without the app token.
        for (String address : new String[]{email, company_email}) {
            final MimeMessage[] mails = ServerFixture.mailsTo(address);
            assertEquals(1, mails.length, address);
            final Matcher link = LINK.matcher((String) mails[0].getContent());
            assertTrue(link.find());
            final HttpResponse<String> page = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(link.group(1))).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            // The validation page greets with the first name set by the earlier upsert; the body
            // is the failure message.
            assertTrue(page.body().contains("Thank you Val"), page.body());
        }
        // Both flags are read only after both links have been followed.
        final JSONObject account = json(call("get", "key", id));
        assertTrue(account.getBoolean("email_validated"));
        assertTrue(account.getBoolean("company_email_validated"));

        // a validated company e-mail makes the account a member of its company, who logs in there
        final JSONObject member = json(call("login", "company_uid", account.getString("company_uid"),
                "username", email, "password", "secret"));
        // Logging in with the company uid gives the company member rather than the account itself:
        // is_account is false, but the e-mail is still the user's.
        assertFalse(member.getBoolean("is_account"));
        assertEquals(email, member.getString("email"));

        // links sent again on request, each to its own address
        assertEquals("\"" + email + "\"", call("send_email_validation", "key", id).body());
        assertEquals("\"" + company_email + "\"", call("send_company_email_validation", "key", id).body());
        assertEquals(2, ServerFixture.mailsTo(email).length);
        assertEquals(2, ServerFixture.mailsTo(company_email).length);
    }

    // -------------------------------------------------------------------------

    private static HttpResponse<String> call(final String method, final String... params) throws Exception {
        // Map.of is immutable, so it is copied into a HashMap before the parameters are added;
        // params are read as name/value pairs, and an odd count throws on the last name.
        final Map<String, String> map = new HashMap<>(Map.of("app_token", ServerFixture.TOKEN));
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return ServerFixture.post("/api/account/" + method, map);
    }

    private static JSONObject json(final HttpResponse<String> response) {
        // The body is the failure message, so a failed call shows the server's error text.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }
}
