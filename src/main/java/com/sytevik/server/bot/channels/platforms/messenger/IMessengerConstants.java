/*
 * Gathers the constants the Messenger channel works with: Graph API URL templates whose %s
 * placeholders are filled by format calls, a map from API error code to message text, event names,
 * button types, JSON field keys and the allowed values of several fields. Several constants in
 * different groups share one string, for example EVENT_POSTBACK and BUTTON_POSTBACK are both
 * "postback", so a string comparison alone can't tell which group a value came from.
 * RESPONSE_ERRORS lists seven codes; codes 200 and 551 carry almost the same text, and looking up
 * an unlisted code in the map gives null.
 */
package com.sytevik.server.bot.channels.platforms.messenger;

import java.util.Map;

import org.taldaza.commons.util.MapBuilder;

/**
 * As interface fields, every constant here is implicitly public, static and final.
 */
public interface IMessengerConstants {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // URL
    ///////////////////////////////////////////////////////////////////////////////////////////

    String API_URL = "https://graph.facebook.com/v2.6/me/messages?access_token=%s";
    /**
     * Takes one %s, the access token, just like API_URL.
     */
    String MESSENGER_PROFILE = "https://graph.facebook.com/v2.6/me/messenger_profile?access_token=%s";
    /**
     * Takes two %s in order: first the user id, then the access token. The requested fields
     * include the keys named by FLD_FIRST_NAME, FLD_LAST_NAME, FLD_PROFILE_PIC, FLD_LOCALE,
     * FLD_TIMEZONE and FLD_GENDER below.
     */
    String PROFILE_URL = "https://graph.facebook.com/v2.6/%s?fields=first_name,last_name,profile_pic,locale,timezone,gender,is_payment_enabled,last_ad_referral&access_token=%s";


    ///////////////////////////////////////////////////////////////////////////////////////////
    // ERRORS
    ///////////////////////////////////////////////////////////////////////////////////////////

    Map<Integer, String> RESPONSE_ERRORS = MapBuilder.create(Integer.class, String.class)
            .put(2, "Send message failure. Internal server error")
            .put(4, "Application request limit reached or Too many send requests to phone numbers")
            .put(100, "Invalid fbid or No matching user found")
            .put(190, "Invalid OAuth access token.")
            .put(200, "This person isn't receiving messages from you right now.")
            .put(551, "This person isn't receiving messages from you right now")
            .put(10303, "Invalid account_linking_token")
            .toMap();

    ///////////////////////////////////////////////////////////////////////////////////////////
    // EVENTS
    ///////////////////////////////////////////////////////////////////////////////////////////

    String EVENT_UNKNOWN = "unknown";
    /**
     * EVENT_MESSAGE has the same value as FLD_MESSAGE, and EVENT_REFERRAL has the same value as
     * FLD_REFERRAL.
     */
    String EVENT_MESSAGE = "message";
    String EVENT_DELIVERY = "delivery";
    String EVENT_READ = "read";
    String EVENT_OPTIN = "optin";
    String EVENT_POSTBACK = "postback";
    String EVENT_REFERRAL = "referral";
    /**
     * The underscore form "account_linking" differs from BUTTON_ACCOUNT_LINK's "account_link", so
     * the two are not interchangeable.
     */
    String EVENT_ACCOUNT_LINKING = "account_linking";

    String BUTTON_WEB_URL = "web_url";
    String BUTTON_POSTBACK = "postback";
    String BUTTON_ACCOUNT_LINK = "account_link";
    String BUTTON_SHARE = "element_share";
    /**
     * BUTTON_PHONE has the same value as FLD_PHONE_NUMBER, and BUTTON_LOCATION has the same value
     * as ATTACHMENT_TYPE_LOCATION.
     */
    String BUTTON_PHONE = "phone_number";
    String BUTTON_PAYMENT = "payment";
    String BUTTON_LOCATION = "location";

    ///////////////////////////////////////////////////////////////////////////////////////////
    // COMMON FIELDS
    ///////////////////////////////////////////////////////////////////////////////////////////

    String FLD_ID = "id";
    String FLD_PHONE_NUMBER = "phone_number";
    String FLD_TIMESTAMP = "timestamp";
    String FLD_SENDER = "sender";
    String FLD_RECIPIENT = "recipient";
    String FLD_TIME = "time";
    String FLD_MESSAGING = "messaging";
    String FLD_SEQ = "seq";
    String FLD_TEXT = "text";
    /**
     * FLD_MID is the singular key, while FLD_MIDS is the plural "mids", a separate key.
     */
    String FLD_MID = "mid";
    String FLD_MESSAGE = "message";
    String FLD_SENDER_ACTION = "sender_action";
    String FLD_NOTIFICATION_TYPE = "notification_type";
    String FLD_MIDS = "mids";
    String FLD_APP_ID = "app_id";
    String FLD_IS_ECHO = "is_echo";
    /**
     * FLD_QUICK_REPLY ("quick_reply") and FLD_QUICK_REPLIES ("quick_replies") differ only by the
     * plural, and they are distinct keys.
     */
    String FLD_QUICK_REPLY = "quick_reply";
    String FLD_METADATA = "metadata";
    String FLD_REF = "ref";
    String FLD_WATERMARK = "watermark";
    String FLD_PAYLOAD = "payload";
    String FLD_REFERRAL = "referral";
    String FLD_SOURCE = "source";
    String FLD_AD_ID = "ad_id";
    String FLD_ATTACHMENT = "attachment";
    String FLD_QUICK_REPLIES = "quick_replies";
    String FLD_TYPE = "type";
    String FLD_URL = "url";
    String FLD_CONTENT_TYPE = "content_type";
    String FLD_TITLE = "title";
    String FLD_WEBVIEW_HEIGHT_RATIO = "webview_height_ratio";
    String FLD_MESSENGER_EXTENSIONS = "messenger_extensions";
    String FLD_FALLBACK_URL = "fallback_url";
    String FLD_SUBTITLE = "subtitle";
    String FLD_TEMPLATE_TYPE = "template_type";
    String FLD_TOP_ELEMENT_STYLE = "top_element_style";
    String FLD_ELEMENTS = "elements";
    String FLD_BUTTONS = "buttons";
    String FLD_IMAGE_URL = "image_url";
    String FLD_ITEM_URL = "item_url";
    String FLD_DEFAULT_ACTION = "default_action";
    String FLD_QUANTITY = "quantity";
    String FLD_PRICE = "price";
    String FLD_CURRENCY = "currency";
    String FLD_STREET_1 = "street_1";
    String FLD_STREET_2 = "street_2";
    String FLD_CITY = "city";
    String FLD_POSTAL_CODE = "postal_code";
    String FLD_STATE = "state";
    String FLD_COUNTRY = "country";
    String FLD_SUBTOTAL = "subtotal";
    String FLD_SHIPPING_COST = "shipping_cost";
    String FLD_TOTAL_TAX = "total_tax";
    String FLD_TOTAL_COST = "total_cost";
    String FLD_NAME = "name";
    String FLD_AMOUNT = "amount";
    String FLD_RECIPIENT_NAME = "recipient_name";
    String FLD_ORDER_NUMBER = "order_number";
    String FLD_PAYMENT_METHOD = "payment_method";
    String FLD_ORDER_URL = "order_url";
    String FLD_ADDRESS = "address";
    String FLD_SUMMARY = "summary";
    String FLD_ADJUSTMENTS = "adjustments";
    String FLD_FIRST_NAME = "first_name";
    String FLD_LAST_NAME = "last_name";
    String FLD_PROFILE_PIC = "profile_pic";
    String FLD_LOCALE = "locale";
    String FLD_TIMEZONE = "timezone";
    String FLD_GENDER = "gender";
    String FLD_STATUS = "status";
    String FLD_AUTHORIZATION_CODE = "authorization_code";
    String FLD_SETTING_TYPE = "setting_type";
    /**
     * This key holds a dot, and org.json treats a key literally, so putting it yields one flat key
     * named "greeting.text", not a "text" field nested under "greeting".
     */
    String FLD_GREETING_TEXT = "greeting.text";
    String FLD_THREAD_STATE = "thread_state";
    String FLD_CALL_TO_ACTIONS = "call_to_actions";
    String FLD_ATTACHMENTS = "attachments";
    String FLD_COORDINATES = "coordinates";
    String FLD_LAT = "lat";
    String FLD_LONG = "long";
    String FLD_STICKER_ID = "sticker_id";

    ///////////////////////////////////////////////////////////////////////////////////////////
    // message
    ///////////////////////////////////////////////////////////////////////////////////////////

    // values
    String SENDER_ACTION_TYPING_ON = "typing_on";
    /**
     * These are the values for the FLD_SENDER_ACTION key.
     */
    String SENDER_ACTION_TYPING_OFF = "typing_off";
    String SENDER_ACTION_MARK_SEEN = "mark_seen";
    /**
     * Unlike the other values here, the notification types are upper case, and string comparisons
     * against them are case-sensitive.
     */
    String NOTIFICATION_TYPE_REGULAR = "REGULAR";
    String NOTIFICATION_TYPE_SILENT_PUSH = "SILENT_PUSH";
    String NOTIFICATION_TYPE_NO_PUSH = "NO_PUSH";
    String ATTACHMENT_TYPE_IMAGE = "image";
    String ATTACHMENT_TYPE_AUDIO = "audio";
    String ATTACHMENT_TYPE_VIDEO = "video";
    String ATTACHMENT_TYPE_FILE = "file";
    String ATTACHMENT_TYPE_LOCATION = "location";
    String ATTACHMENT_TYPE_TEMPLATE = "template";

    String CONTENT_TYPE_TEXT = "text";

    /**
     * WEBVIEW_HEIGHT_RATIO_COMPACT and TOP_ELEMENT_STYLE_COMPACT are both "compact", so only the
     * key they are written under tells them apart.
     */
    String WEBVIEW_HEIGHT_RATIO_COMPACT = "compact";
    String WEBVIEW_HEIGHT_RATIO_TALL = "tall";
    String WEBVIEW_HEIGHT_RATIO_FULL = "full";
    String TOP_ELEMENT_STYLE_COMPACT = "compact";
    String TOP_ELEMENT_STYLE_LARGE = "large";
    String TEMPLATE_TYPE_GENERIC = "generic";
    String TEMPLATE_TYPE_BUTTON = "button";
    String TEMPLATE_TYPE_RECEIPT = "receipt";
    String TEMPLATE_TYPE_LIST = "list";
    String TEMPLATE_TYPE_AIRLINE_ITINERARY = "airline_itinerary";
    String TEMPLATE_TYPE_AIRLINE_CHECKIN = "airline_checkin";
    String TEMPLATE_TYPE_AIRLINE_BOARDINGPASS = "airline_boardingpass";
    /**
     * The value is "airline_update", not the constant's name in lower case, so code must compare
     * against the constant or this exact string.
     */
    String TEMPLATE_TYPE_AIRLINE_FLIGHTUPDATE = "airline_update";
    String STATUS_LINKED = "linked";
    String STATUS_UNLINKED = "unlinked";

    String SETTING_TYPE_GREETING = "greeting";
    /**
     * Has the same value as FLD_CALL_TO_ACTIONS.
     */
    String SETTING_TYPE_CALL_TO_ACTIONS = "call_to_actions";
    String THREAD_STATE_NEW_THREAD = "new_thread";
    String THREAD_STATE_EXISTING_THREAD = "existing_thread";

    /**
     * payload eseguito al primo accesso alla chat bot
     */
    String PAYLOAD_GET_STARTED_BUTTON = "get_started_button";
    /**
     * A literal "default" locale, kept apart from real locale codes.
     */
    String LOCALE_DEFAULT = "default";

}
