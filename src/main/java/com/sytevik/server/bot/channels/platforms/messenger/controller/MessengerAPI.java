package com.sytevik.server.bot.channels.platforms.messenger.controller;

import com.sytevik.server.bot.BotAccessTokenController;
import com.sytevik.server.bot.channels.platforms.messenger.IMessengerConstants;
import com.sytevik.server.bot.channels.platforms.messenger.controller.setting.GetStartedButton;
import com.sytevik.server.bot.channels.platforms.messenger.controller.setting.Greetings;
import com.sytevik.server.bot.channels.platforms.messenger.controller.setting.PersistentMenu;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.MessengerOutTransport;
import com.sytevik.server.bot.logging.BotPlatformLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.async.future.Task;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.client.web.HttpClient;
import org.taldaza.ext.netty.client.web.HttpClientResponse;
import org.taldaza.ext.netty.client.web.temp.HttpTempClient;
import org.taldaza.ext.netty.client.web.temp.HttpTempClientResponse;

/**
 * Singleton wrapper over the Graph API Messenger endpoints for a page. Each operation comes in two
 * forms: a blocking one that returns the parsed reply, and a callback one that performs the
 * request. The page access token is looked up again on every call, so a token changed in
 * BotAccessTokenController takes effect on the next request without rebuilding anything.
 */
public class MessengerAPI
        extends BotPlatformLogger
        implements IMessengerConstants {

    // -------------------------------------------------------------------------
    // FIELDS
    // -------------------------------------------------------------------------

    private static final String ENCODING = "UTF-8";
    /**
     * Created lazily by instance() with no locking. Two threads making the first call together can
     * each build an object. The class keeps no instance state, so such a duplicate behaves the
     * same as the shared one.
     */
    private static MessengerAPI __instance;

    // -------------------------------------------------------------------------
    // CTOR
    // -------------------------------------------------------------------------

    private MessengerAPI() {
    }

    // -------------------------------------------------------------------------
    // PUBLIC
    // -------------------------------------------------------------------------


    /**
     * Messages
     * The Send API sends messages via POST to a recipient.
     */
    public HttpTempClientResponse send(final String page_id,
                                       final MessengerOutTransport message)
            throws Exception {
        // The Task's own fail and success are handed down as the callbacks, so get() waits until
        // the callback form reports one way or the other. send() differs from the profile setters:
        // it goes through postTmp and HttpTempClient and returns an HttpTempClientResponse, not an
        // HttpClientResponse.
        final Task<HttpTempClientResponse> task = new Task<>(t -> this.send(page_id, message, t::fail, t::success));
        task.run();
        return task.get();
    }


    /**
     * Messages
     * The Send API sends messages via POST to a recipient.
     */
    public void send(final String page_id,
                     final MessengerOutTransport message,
                     final Delegates.Callback<Throwable> failCallback,
                     final Delegates.Callback<HttpTempClientResponse> successCallback)
            throws Exception {

        // An empty URL means no token was found for page_id. In that case postTmp sends nothing
        // and hands an Exception to failCallback.
        this.postTmp(this.urlAPI(page_id),
                message,
                failCallback,
                successCallback);
    }


    /**
     * Retrieving Profile Information
     * The user profile API lets you gather basic information about a Messenger user who has sent a message to your Page, such as their public username, profile picture URL, first, and last name. If you've set up additional permissions, such as age_range and timezone, they will be provided as well.
     * <p>
     * first_name
     * Get the user's first name
     * <p>
     * public_profile
     * All
     * last_name
     * Get the user's last name
     * <p>
     * public_profile
     * All
     * profile_pic
     * Get the URL of the user's profile picture
     * <p>
     * public_profile
     * All
     * locale
     * Get the user's locale
     * <p>
     * public_profile
     * All
     * timezone
     * Get the user's time zone as an offset from GMT
     * <p>
     * public_profile
     * All
     * gender
     * Get the user's gender
     * <p>
     * public_profile
     * All
     * is_payment_enabled
     * Whether the user can pay by Messenger
     * <p>
     * payments
     * US
     * last_ad_referral
     * ⚠️ Early Sender only
     */
    public MessengerUserProfile getUserProfile(final String userId,
                                               final String page_id)
            throws Exception {
        // Blocks the calling thread until the profile request reports success or failure.
        final Task<HttpClientResponse> task = new Task<>(t -> this.getUserProfile(userId, page_id, t::fail, t::success));
        task.run();
        HttpClientResponse response = task.get();
        // Unlike the other blocking methods, this one takes the body through contentAsString()
        // instead of decoding content() as UTF-8 here.
        final String json = response.contentAsString();
        // A body that is not a JSON object, such as an empty reply, yields an empty profile
        // instead of an exception. Callers then see the getters' fallbacks, for example "en" from
        // language().
        return StringUtils.isJSONObject(json) ? new MessengerUserProfile(json) : new MessengerUserProfile();
    }

    /**
     * Retrieving Profile Information
     * The user profile API lets you gather basic information about a Messenger user who has sent a message to your Page, such as their public username, profile picture URL, first, and last name. If you've set up additional permissions, such as age_range and timezone, they will be provided as well.
     * <p>
     * first_name
     * Get the user's first name
     * <p>
     * public_profile
     * All
     * last_name
     * Get the user's last name
     * <p>
     * public_profile
     * All
     * profile_pic
     * Get the URL of the user's profile picture
     * <p>
     * public_profile
     * All
     * locale
     * Get the user's locale
     * <p>
     * public_profile
     * All
     * timezone
     * Get the user's time zone as an offset from GMT
     * <p>
     * public_profile
     * All
     * gender
     * Get the user's gender
     * <p>
     * public_profile
     * All
     * is_payment_enabled
     * Whether the user can pay by Messenger
     * <p>
     * payments
     * US
     * last_ad_referral
     * ⚠️ Early Sender only
     */
    public void getUserProfile(final String userId,
                               final String page_id,
                               final Delegates.Callback<Throwable> failCallback,
                               final Delegates.Callback<HttpClientResponse> successCallback) {
        // The URL asks for every profile field at once, and the token is part of it. With no token
        // it is "", and get() reports that through failCallback.
        final String url = this.urlUSER(userId, page_id);
        this.get(url,
                failCallback,
                successCallback);
    }


    /**
     * Get Started Button
     * The Get Started button is only shown the first time someone interacts with your Page on Messenger.
     * The button appears below your greeting and above your menu. Set the button using the message attachment for the call-to-action.
     * <p>
     * {
     * "get_started":{
     * <p>
     * "payload":"put_string_to_be_sent_to_your_server_here"
     * <p>
     * }
     * }
     */
    public JsonItem setGetStartedButton(final String page_id,
                                        final String payload)
            throws Exception {
        final Task<HttpClientResponse> task = new Task<>(t -> this.setGetStartedButton(page_id, payload, t::fail, t::success));
        task.run();
        HttpClientResponse response = task.get();
        // The raw bytes are decoded explicitly as UTF-8 so non-ASCII text in the reply survives.
        final String json = new String(response.content(), ENCODING);
        // A reply that is not a JSON object gives an empty JsonItem, so callers cannot tell an
        // empty reply apart from an unparsable one.
        return StringUtils.isJSONObject(json) ? new JsonItem(json) : new JsonItem();
    }

    /**
     * Get Started Button
     * The Get Started button is only shown the first time someone interacts with your Page on Messenger.
     * The button appears below your greeting and above your menu. Set the button using the message attachment for the call-to-action.
     * <p>
     * {
     * "get_started":{
     * <p>
     * "payload":"put_string_to_be_sent_to_your_server_here"
     * <p>
     * }
     * }
     */
    public void setGetStartedButton(final String page_id,
                                    final String payload,
                                    final Delegates.Callback<Throwable> failCallback,
                                    final Delegates.Callback<HttpClientResponse> successCallback) {
        // The payload string goes under get_started; the platform sends it back to the server when
        // the button is pressed.
        final GetStartedButton message = new GetStartedButton()
                .payload(payload);
        this.post(this.urlMESSENGER_PROFILE(page_id),
                message.json(),
                failCallback,
                successCallback);
    }


    /**
     * Remove Get Started Button
     *
     * Send a DELETE request to remove a menu:
     * https://graph.facebook.com/v2.6/me/messenger_profile?access_token=PAGE_ACCESS_TOKEN
     *
     *  The JSON must specify that only the get_started button is to be removed:
     *
     *  {
     * "fields": [
     * "get_started"
     * ]
     * }
     *
     * */
    public JsonItem removeGetStartedButton(final String page_id)
            throws Exception {
        final Task<HttpClientResponse> task = new Task<>(t -> this.removeGetStartedButton(page_id, t::fail, t::success));
        task.run();
        HttpClientResponse response = task.get();
        final String json = new String(response.content(), ENCODING);
        return StringUtils.isJSONObject(json) ? new JsonItem(json) : new JsonItem();
    }

    /**
     * Remove Get Started Button
     *
     * Send a DELETE request to remove a menu:
     * https://graph.facebook.com/v2.6/me/messenger_profile?access_token=PAGE_ACCESS_TOKEN
     *
     *  The JSON must specify that only the get_started button is to be removed:
     *
     *  {
     * "fields": [
     * "get_started"
     * ]
     * }
     *
     * */
    public void removeGetStartedButton(final String page_id,
                                       final Delegates.Callback<Throwable> failCallback,
                                       final Delegates.Callback<HttpClientResponse> successCallback) {
        // A DELETE on the same messenger_profile URL. The body names which profile fields to
        // clear, so other settings stay untouched.
        final JsonItem message = GetStartedButton.initRemove();
        this.delete(this.urlMESSENGER_PROFILE(page_id),
                message.json(),
                failCallback,
                successCallback);
    }


    /**
     * Retrieving the Current Get Started Button
     *
     * You can retrieve your Get Started button's current configuration:
     * https://graph.facebook.com/v2.6/me/messenger_profile?fields=get_started&access_token=PAGE_ACCESS_TOKEN
     *
     */
    public void getGetStartedButton(final String page_id,
                                    final Delegates.Callback<Throwable> failCallback,
                                    final Delegates.Callback<HttpClientResponse> successCallback) {
        // The profile URL already carries "?access_token=...", so extra query parameters must be
        // appended with "&", not "?".
        this.get(this.urlMESSENGER_PROFILE(page_id)
                        .concat("&fields=get_started"),
                failCallback,
                successCallback);
    }


    /**
     * Set Greeting Text
     * <p>
     * The default greeting can have a maximum of 160 characters, and the localized greetings have a limit of 60 characters each.
     * Other characters will be truncated. Verify the length of your character set.
     * <p>
     * {
     * "greeting": [
     * {
     * "locale":"default",
     * "text":"Hello!"
     * }, {
     * "locale":"en_US",
     * "text":"Timeless apparel for the masses."
     * }
     * ]
     * }
     */
    public JsonItem setGreetingText(final String page_id,
                                    final String text)
            throws Exception {
        // Blocking form of the single-text greeting below, parsed the same way as
        // setGetStartedButton.
        final Task<HttpClientResponse> task = new Task<>(t -> this.setGreetingText(page_id, text, t::fail, t::success));
        task.run();
        HttpClientResponse response = task.get();
        final String json = new String(response.content(), ENCODING);
        return StringUtils.isJSONObject(json) ? new JsonItem(json) : new JsonItem();
    }

    /**
     * Set Greeting Text
     * <p>
     * The default greeting can have a maximum of 160 characters, and the localized greetings have a limit of 60 characters each.
     * Other characters will be truncated. Verify the length of your character set.
     * <p>
     * {
     * "greeting": [
     * {
     * "locale":"default",
     * "text":"Hello!"
     * }, {
     * "locale":"en_US",
     * "text":"Timeless apparel for the masses."
     * }
     * ]
     * }
     */
    public void setGreetingText(final String page_id,
                                final String text,
                                final Delegates.Callback<Throwable> failCallback,
                                final Delegates.Callback<HttpClientResponse> successCallback) {
        // Sends only a "default" locale entry. Localized greetings need the JSONArray overload. No
        // length limit is enforced here; per the note above, text over the limit is cut by the
        // platform.
        final Greetings message = new Greetings();
        message.greeting("default")
                .text(text);
        this.post(this.urlMESSENGER_PROFILE(page_id),
                message.json(),
                failCallback,
                successCallback);
    }


    /**
     * Set Greeting Text
     * <p>
     * The default greeting can have a maximum of 160 characters, and the localized greetings have a limit of 60 characters each.
     * Other characters will be truncated. Verify the length of your character set.
     * <p>
     * {
     * "greeting": [
     * {
     * "locale":"default",
     * "text":"Hello!"
     * }, {
     * "locale":"en_US",
     * "text":"Timeless apparel for the masses."
     * }
     * ]
     * }
     */
    public JsonItem setGreetingText(final String page_id,
                                    final JSONArray greetings)
            throws Exception {
        // Blocking form of the JSONArray greeting overload.
        final Task<HttpClientResponse> task = new Task<>(t -> this.setGreetingText(page_id, greetings, t::fail, t::success));
        task.run();
        HttpClientResponse response = task.get();
        final String json = new String(response.content(), ENCODING);
        return StringUtils.isJSONObject(json) ? new JsonItem(json) : new JsonItem();
    }

    /**
     * Set Greeting Text
     * <p>
     * The default greeting can have a maximum of 160 characters, and the localized greetings have a limit of 60 characters each.
     * Other characters will be truncated. Verify the length of your character set.
     * <p>
     * {
     * "greeting": [
     * {
     * "locale":"default",
     * "text":"Hello!"
     * }, {
     * "locale":"en_US",
     * "text":"Timeless apparel for the masses."
     * }
     * ]
     * }
     */
    public void setGreetingText(final String page_id,
                                final JSONArray greetings,
                                final Delegates.Callback<Throwable> failCallback,
                                final Delegates.Callback<HttpClientResponse> successCallback) {
        final Greetings message = new Greetings();
        // The array is sent as given, so each entry must already carry its own locale and text.
        message.greetings(greetings);
        this.post(this.urlMESSENGER_PROFILE(page_id),
                message.json(),
                failCallback,
                successCallback);
    }


    /**
     * Remove Greeting Text
     * <p>
     * You can remove the greeting text using the same endpoint specifying a json payload without any text value.
     * Note: If you choose to remove greeting text previously set in the past, it is required that your app has
     * been subscribed to the message_deliveries webhook event. Otherwise, the request will fail with the following error:
     * <p>
     * {
     * "error": {
     * "message": "(#100) Message Deliveries subscription is needed for this operation",
     * ...
     * }
     * }
     */
    public JsonItem removeGreetingText(final String page_id)
            throws Exception {
        // Blocking form of removeGreetingText. A failure reported by the platform arrives as the
        // error JSON in the returned item, if the body is a JSON object.
        final Task<HttpClientResponse> task = new Task<>(t -> this.removeGreetingText(page_id, t::fail, t::success));
        task.run();
        HttpClientResponse response = task.get();
        final String json = new String(response.content(), ENCODING);
        return StringUtils.isJSONObject(json) ? new JsonItem(json) : new JsonItem();
    }

    /**
     * Remove Greeting Text
     * <p>
     * You can remove the greeting text using the same endpoint specifying a json payload without any text value.
     * Note: If you choose to remove greeting text previously set in the past, it is required that your app has
     * been subscribed to the message_deliveries webhook event. Otherwise, the request will fail with the following error:
     * <p>
     * {
     * "error": {
     * "message": "(#100) Message Deliveries subscription is needed for this operation",
     * ...
     * }
     * }
     */
    public void removeGreetingText(final String page_id,
                                   final Delegates.Callback<Throwable> failCallback,
                                   final Delegates.Callback<HttpClientResponse> successCallback) {
        // Uses the removal body from Greetings.initRemove() on the profile endpoint, the same way
        // as the other remove methods.
        this.delete(this.urlMESSENGER_PROFILE(page_id),
                Greetings.initRemove()
                        .json(),
                failCallback,
                successCallback);
    }


    /**
     * Retrieving the Current Greeting Text
     * To retrieve your Greeting text's current configuration:
     * https://graph.facebook.com/v2.6/me/messenger_profile?fields=greeting&access_token=PAGE_ACCESS_TOKEN
     */
    public void getGreetingText(final String page_id,
                                final Delegates.Callback<Throwable> failCallback,
                                final Delegates.Callback<HttpClientResponse> successCallback) {
        // Same "&" rule as getGetStartedButton: the access token query parameter comes first.
        this.get(this.urlMESSENGER_PROFILE(page_id)
                        .concat("&fields=greeting"),
                failCallback,
                successCallback);
    }


    /**
     *
     * Persistent Menu
     * You can set a persistent menu that's accessible from every message in the conversation.
     *
     * The menu should at minimum have a call-to-action and several menu items. The following example is for a menu that has two CTAs and one nested menu with two links:
     *
     *
     * {
     * "persistent_menu":[
     * {
     * "locale":"default",
     * "composer_input_disabled":false,
     * "call_to_actions":[
     * {
     * "title":"My Account",
     * "type":"nested",
     * "call_to_actions":[
     * {
     * "title":"Pay Bill",
     * "type":"postback",
     * "payload":"PAYBILL_PAYLOAD"
     * },
     * {
     * "type":"web_url",
     * "title":"Latest News",
     * "url":"http://shop.example/hc/en-us",
     * "webview_height_ratio":"full"
     * }
     * ]
     * },
     * {
     * "type":"web_url",
     * "title":"Shop",
     * "url":"http://shop.example",
     * "webview_height_ratio":"full"
     * },
     * {
     * "type":"web_url",
     * "title":"Help",
     * "url":"http://shop.example/help?locale=EN_US",
     * "webview_height_ratio":"full"
     * }
     * ]
     * },
     * {
     * "locale":"en",
     * "composer_input_disabled":true
     * }
     * ]
     * }
     *
     */
    public JsonItem setPersistentMenu(final String page_id,
                                      final PersistentMenu menu)
            throws Exception {
        // Blocking form of setPersistentMenu.
        final Task<HttpClientResponse> task = new Task<>(t -> this.setPersistentMenu(page_id, menu, t::fail, t::success));
        task.run();
        HttpClientResponse response = task.get();
        final String json = new String(response.content(), ENCODING);
        return StringUtils.isJSONObject(json) ? new JsonItem(json) : new JsonItem();
    }

    /**
     *
     * Persistent Menu
     * You can set a persistent menu that's accessible from every message in the conversation.
     *
     * The menu should at minimum have a call-to-action and several menu items. The following example is for a menu that has two CTAs and one nested menu with two links:
     *
     *
     * {
     * "persistent_menu":[
     * {
     * "locale":"default",
     * "composer_input_disabled":false,
     * "call_to_actions":[
     * {
     * "title":"My Account",
     * "type":"nested",
     * "call_to_actions":[
     * {
     * "title":"Pay Bill",
     * "type":"postback",
     * "payload":"PAYBILL_PAYLOAD"
     * },
     * {
     * "type":"web_url",
     * "title":"Latest News",
     * "url":"http://shop.example/hc/en-us",
     * "webview_height_ratio":"full"
     * }
     * ]
     * },
     * {
     * "type":"web_url",
     * "title":"Shop",
     * "url":"http://shop.example",
     * "webview_height_ratio":"full"
     * },
     * {
     * "type":"web_url",
     * "title":"Help",
     * "url":"http://shop.example/help?locale=EN_US",
     * "webview_height_ratio":"full"
     * }
     * ]
     * },
     * {
     * "locale":"en",
     * "composer_input_disabled":true
     * }
     * ]
     * }
     *
     */
    public void setPersistentMenu(final String page_id,
                                  final PersistentMenu menu,
                                  final Delegates.Callback<Throwable> failCallback,
                                  final Delegates.Callback<HttpClientResponse> successCallback) {
        // The menu's JSON is posted unchanged, so its structure and locales are the caller's
        // responsibility.
        this.post(this.urlMESSENGER_PROFILE(page_id),
                menu.json(),
                failCallback,
                successCallback);
    }


    /**
     * Removing a Persistent Menu
     * Send a DELETE request to remove a menu:
     * https://graph.facebook.com/v2.6/me/messenger_profile?access_token=PAGE_ACCESS_TOKEN
     * The JSON must specify that only the persistent_menu is to be removed:
     * <p>
     * {
     * "fields": [
     * "persistent_menu"
     * ]
     * }
     */
    public JsonItem removePersistentMenu(final String page_id)
            throws Exception {
        // Blocking form of removePersistentMenu.
        final Task<HttpClientResponse> task = new Task<>(t -> this.removePersistentMenu(page_id, t::fail, t::success));
        task.run();
        HttpClientResponse response = task.get();
        final String json = new String(response.content(), ENCODING);
        return StringUtils.isJSONObject(json) ? new JsonItem(json) : new JsonItem();
    }

    /**
     * Removing a Persistent Menu
     * Send a DELETE request to remove a menu:
     * https://graph.facebook.com/v2.6/me/messenger_profile?access_token=PAGE_ACCESS_TOKEN
     * The JSON must specify that only the persistent_menu is to be removed:
     * <p>
     * {
     * "fields": [
     * "persistent_menu"
     * ]
     * }
     */
    public void removePersistentMenu(final String page_id,
                                     final Delegates.Callback<Throwable> failCallback,
                                     final Delegates.Callback<HttpClientResponse> successCallback) {
        // The removal body lists only persistent_menu, so the greeting and Get Started button are
        // kept.
        final PersistentMenu message = PersistentMenu.initRemove();
        this.delete(this.urlMESSENGER_PROFILE(page_id),
                message.json(),
                failCallback,
                successCallback);
    }

    /**
     * Retrieving a Persistent Menu Configuration
     * You can retrieve your Persistent Menu's current configuration:
     * https://graph.facebook.com/v2.6/me/messenger_profile?fields=persistent_menu&access_token=PAGE_ACCESS_TOKEN
     */
    public void getPersistenceMenu(final String page_id,
                                   final Delegates.Callback<Throwable> failCallback,
                                   final Delegates.Callback<HttpClientResponse> successCallback) {
        // Same "&" rule: fields is appended after the access token query parameter.
        this.get(this.urlMESSENGER_PROFILE(page_id)
                        .concat("&fields=persistent_menu"),
                failCallback,
                successCallback);
    }



    // -------------------------------------------------------------------------
    // PRIVATE
    // -------------------------------------------------------------------------

    private String urlAPI(final String page_id) {
        // Tokens are keyed by channel name plus page_id. An empty string stands for "no token",
        // and every request helper checks for it with hasText before sending anything.
        final String accesss_token = BotAccessTokenController.instance().getAccessToken("channel_messenger", page_id);
        return StringUtils.hasText(accesss_token) ?
                FormatUtils.format("https://graph.facebook.com/v2.6/me/messages?access_token=%s", accesss_token) :
                "";
    }

    /**
     * Base URL shared by all get_started, greeting and persistent_menu calls. The GET variants
     * append their field selection to it.
     */
    private String urlMESSENGER_PROFILE(final String page_id) {
        final String accesss_token = BotAccessTokenController.instance().getAccessToken("channel_messenger", page_id);
        return StringUtils.hasText(accesss_token) ?
                FormatUtils.format("https://graph.facebook.com/v2.6/me/messenger_profile?access_token=%s", accesss_token) :
                "";
    }

    /**
     * userId is placed in the URL path and page_id only selects the token. The reply therefore
     * describes the user as seen from that page.
     */
    private String urlUSER(final String userId,
                           final String page_id) {
        final String accesss_token = BotAccessTokenController.instance().getAccessToken("channel_messenger", page_id);
        // The access token travels in the query string, so the full URL carries it.
        return StringUtils.hasText(accesss_token) ?
                // request all possible params
                FormatUtils.format("https://graph.facebook.com/v2.6/%s?fields=first_name,last_name,profile_pic,locale,timezone,gender,is_payment_enabled,last_ad_referral&access_token=%s", userId, accesss_token) :
                "";
    }

    /**
     * Converts the outgoing transport to JSON and delegates to the overload below.
     */
    private void postTmp(final String url,
                         final MessengerOutTransport message,
                         final Delegates.Callback<Throwable> failCallback,
                         final Delegates.Callback<HttpTempClientResponse> successCallback) {
        this.postTmp(url,
                message.json(),
                failCallback,
                successCallback);
    }

    /**
     * The send path uses HttpTempClient and starts the request with send(successCallback), unlike
     * post() and delete(), which use HttpClient with execute().
     */
    private void postTmp(final String url,
                         final JSONObject message,
                         final Delegates.Callback<Throwable> failCallback,
                         final Delegates.Callback<HttpTempClientResponse> successCallback) {
        try {
            // The URL is "" only when the token lookup failed. No request is made in that case.
            if (StringUtils.hasText(url)) {
                final HttpTempClient client = new HttpTempClient();

                client.post()
                        .body(message)
                        .url(url)
                        .fail(failCallback)
                        .send(successCallback);
            } else {
                // With no failCallback the exception is thrown and caught just below, so it ends
                // up only in the log. With a failCallback the caller receives it.
                final Exception err = new Exception("URL is empty: may be access token was not found");
                if (null == failCallback)
                    throw err;
                else
                    failCallback.handle(err);
            }
        } catch (Throwable t) {
            // Every Throwable is logged and swallowed, including one thrown by a callback. The
            // caller gets no exception from this method.
            super.error("post", t);
        }
    }

    /**
     * Converts the transport to JSON and delegates to the JSONObject overload.
     */
    private void post(final String url,
                      final MessengerOutTransport message,
                      final Delegates.Callback<Throwable> failCallback,
                      final Delegates.Callback<HttpClientResponse> successCallback) {
        this.post(url,
                message.json(),
                failCallback,
                successCallback);
    }

    /**
     * Shared POST helper for the messenger_profile setters. The empty-URL and error handling match
     * postTmp.
     */
    private void post(final String url,
                      final JSONObject message,
                      final Delegates.Callback<Throwable> failCallback,
                      final Delegates.Callback<HttpClientResponse> successCallback) {
        try {
            // An empty URL means a missing token; see urlMESSENGER_PROFILE.
            if (StringUtils.hasText(url)) {
                final HttpClient client = new HttpClient();
                client.post()
                        .body(message)
                        .url(url)
                        .fail(failCallback)
                        .success(successCallback)
                        .execute();
            } else {
                // Same handling as in postTmp: with no failCallback the error only reaches the
                // log.
                final Exception err = new Exception("URL is empty: may be access token was not found");
                if (null == failCallback)
                    throw err;
                else
                    failCallback.handle(err);
            }
        } catch (Throwable t) {
            // Swallowed after logging, so blocking callers depend on failCallback having been
            // called to get an outcome.
            super.error("post", t);
        }
    }


    /**
     * DELETE with a JSON body. The body names the profile fields to remove.
     */
    private void delete(String url,
                        JSONObject message,
                        Delegates.Callback<Throwable> failCallback,
                        Delegates.Callback<HttpClientResponse> successCallback) {
        try {
            if (StringUtils.hasText(url)) {
                HttpClient client = new HttpClient();
                client.delete()
                        .body(message)
                        .url(url)
                        .fail(failCallback)
                        .success(successCallback)
                        .execute();
            } else {
                // Same empty-URL handling as post(): the error reaches the caller only through
                // failCallback.
                final Exception err = new Exception("URL is empty: may be access token was not found");
                if (null == failCallback)
                    throw err;
                else
                    failCallback.handle(err);
            }
        } catch (Throwable t) {
            // Logged under "delete" and not rethrown.
            super.error("delete", t);
        }
    }

    /**
     * Only this helper sets the client encoding explicitly, to UTF-8. The GET replies carry
     * profile names and greeting text.
     */
    private void get(final String url,
                     final Delegates.Callback<Throwable> failCallback,
                     final Delegates.Callback<HttpClientResponse> successCallback) {
        try {
            if (StringUtils.hasText(url)) {
                HttpClient client = new HttpClient();
                client.encoding(ENCODING)
                        .get()
                        .url(url)
                        .fail(failCallback)
                        .success(successCallback)
                        .execute();
            } else {
                // Same empty-URL handling as post(): the error reaches the caller only through
                // failCallback.
                final Exception err = new Exception("URL is empty: may be access token was not found");
                if (null == failCallback)
                    throw err;
                else
                    failCallback.handle(err);
            }
        } catch (Throwable t) {
            // Logged under "get" and not rethrown.
            super.error("get", t);
        }
    }

    // -------------------------------------------------------------------------
    // STATIC
    // -------------------------------------------------------------------------

    public static MessengerAPI instance() {
        // Lazy creation without a lock; see the __instance field.
        if (null == __instance) __instance = new MessengerAPI();
        return __instance;
    }
}
