/*
 * Collects the string constants shared across the bot server: encodings and defaults, channel
 * names, storage paths, bot model field keys, script event handler names, gender and media codes,
 * request types, message field keys and sender status values. As fields of an interface they are
 * implicitly public, static and final, and classes that implement it can use them unqualified.
 * Several groups reuse the same literal, so equal values do not imply interchangeable meanings.
 */
package com.sytevik.server.bot;

import java.util.Map;

import org.taldaza.commons.util.MapBuilder;

public interface IBotConstants {


    // === const ===

    String ENCODING = "UTF-8";
    String I18N_DEFAULT = "default";
    /**
     * Matches the en fallback that the web request wrapper hard-codes when no language is given.
     */
    String DEF_LANG = "en";

    String EXPRESSION_PREFIX = "<%";
    /**
     * Together with the prefix above, forms a delimiter pair: in <%name%> the prefix opens and the
     * suffix closes the enclosed text.
     */
    String EXPRESSION_SUFFIX = "%>";
    String SCRIPT_PREFIX = "$";

    String DEF_BUTTON_TITLE = "Powered by ChatForge";
    String DEF_BUTTON_URL = "http://www.chatforge.example";

    // === errors ===

    String ERR_INVALID_STATE = "invalid_state";
    String ERR_BOT_NOT_FOUND = "err_bot_not_found";
    String ERR_INVALID_ENTITY = "err_invalid_entity";

    // === platforms ===

    String CHANNEL_DEFAULT = I18N_DEFAULT;
    /**
     * The default channel declared just before reuses I18N_DEFAULT and is not part of CHANNELS.
     */
    String CHANNEL_API = "channel_api";
    /**
     * BotError sets this value as the channel of errors whose raw JSON has fbtrace_id.
     */
    String CHANNEL_MESSENGER = "channel_messenger";
    String CHANNEL_TELEGRAM = "channel_telegram";
    /**
     * Same literal that SocketController keeps privately as the channel of inbound web messages.
     */
    String CHANNEL_WEB = "channel_web";
    /**
     * Lists the four concrete channels in a fixed order; the default channel is not included.
     */
    String[] CHANNELS = {
            CHANNEL_API,
            CHANNEL_MESSENGER,
            CHANNEL_TELEGRAM,
            CHANNEL_WEB
    };

    // === bots ===

    String BOT_PATH_BOTS = "bots";
    /**
     * Paths are built by concatenation from the base, so for example BOT_PATH_BOTS_FILES_INSTALL
     * resolves to bots/files/install; changing a parent renames every child.
     */
    String BOT_PATH_BOTS_BROADCAST = BOT_PATH_BOTS.concat("/broadcast");
    String BOT_PATH_BOTS_FILES = BOT_PATH_BOTS.concat("/files");
    String BOT_PATH_BOTS_DATA = BOT_PATH_BOTS.concat("/data");
    String BOT_PATH_BOTS_CACHE = BOT_PATH_BOTS.concat("/cache");
    String BOT_PATH_BOTS_FILES_INSTALL = BOT_PATH_BOTS_FILES.concat("/install");
    String BOT_PATH_BOTS_FILES_INSTALLED = BOT_PATH_BOTS_FILES.concat("/installed");
    String BOT_PATH_BOTS_FILES_IMPORT = BOT_PATH_BOTS_FILES.concat("/import");

    String BOT_FILE_MODEL = "model.json";
    String BOT_FILE_SCRIPT = "index.js";

    String BOT_PREFIX = "bot_";

    String FCFG_WELCOME = "welcome";
    String FCFG_MENU = "menu";
    String FCFG_SUBSCRIPTIONS = "subscriptions";
    String FCFG_MAIL = "mail";
    String FCFG_KNOWLEDGE_BASE = "knowledge_base";

    // === files ===

    String FMOD_KEY = "_key";
    String FMOD_UID = "uid";
    String FMOD_TOKENS = "tokens";
    String FMOD_PATH = "path";
    String FMOD_ENCODING = "encoding";
    String FMOD_VERSION = "version";
    String FMOD_NAME = "name";
    String FMOD_DESCRIPTION = "description";
    String FMOD_SESSION_TIMEOUT = "session_timeout";
    String FMOD_PLUGINS = "plugins";
    String FMOD_MESSENGER_ID = "messenger_id";
    String FMOD_TELEGRAM_ID = "telegram_id";
    String FMOD_API_ID = "api_id";
    String FMOD_WEB_ID = "web_id";
    String FMOD_FIRST_NAME = "first_name";
    String FMOD_LAST_NAME = "last_name";
    String FMOD_PROFILE_PIC = "profile_pic";
    String FMOD_LOCALE = "locale";
    String FMOD_LANG = "lang";
    String FMOD_COUNTRY = "country";
    String FMOD_TIMEZONE = "timezone";
    String FMOD_GENDER = "gender";
    String FMOD_EMAIL = "email";
    String FMOD_MOBILE = "mobile";
    String FMOD_PHONE = "phone";
    String FMOD_BOT_NAMES = "bot_names";

    // === bot attributes ===

    String ATTR_ON_REQUEST = "onRequest";
    String ATTR_ON_INIT = "onInit";
    String ATTR_ON_DELIVERY = "onDelivery";
    String ATTR_ON_READ = "onRead";
    String ATTR_ON_START = "onStart";
    String ATTR_ON_TEXT = "onText";
    String ATTR_ON_IMAGE = "onImage";
    String ATTR_ON_VIDEO = "onVideo";
    String ATTR_ON_AUDIO = "onAudio";
    String ATTR_ON_FILE = "onFile";
    String ATTR_ON_POSITION = "onPosition";
    String ATTR_ON_REFERRAL = "onReferral";
    String ATTR_ON_PAYLOAD = "onPayload";
    String ATTR_ON_FORM_DATA = "onFormData";
    String ATTR_ON_FORM_COMPLETE = "onFormComplete";
    String ATTR_ON_SESSION_EXPIRED = "onSessionExpired";
    String ATTR_ON_TASK = "onTask";

    // message genders

    String GENDER_MALE = "m";
    String GENDER_FEMALE = "f";
    String GENDER_UNDEFINED = "u";
    /**
     * Normalises gender spellings to the single-letter codes: the lower-case, upper-case and
     * initial forms of male and female map to m or f. Other spellings, such as Male, are not keys,
     * and no entry maps to GENDER_UNDEFINED.
     */
    Map<String, String> GENDER_MAP = MapBuilder
            .createSS()
            .put("male", GENDER_MALE)
            .put("m", GENDER_MALE)
            .put("MALE", GENDER_MALE)
            .put("M", GENDER_MALE)
            .put("female", GENDER_FEMALE)
            .put("f", GENDER_FEMALE)
            .put("FEMALE", GENDER_FEMALE)
            .put("F", GENDER_FEMALE)
            .toMap();
    // media
    String MEDIA_NONE = "none";
    /**
     * Media values share their literals with the image, video, audio and file request types below.
     */
    String MEDIA_VIDEO = "video";
    String MEDIA_AUDIO = "audio";
    String MEDIA_IMAGE = "image";
    String MEDIA_FILE = "file";

    // === messages ===

    // request types
    String REQ_TYPE_START = "start"; // initial call
    String REQ_TYPE_POSTBACK = "postback";
    String REQ_TYPE_DELIVERY = "delivery";
    String REQ_TYPE_READ = "read";
    String REQ_TYPE_REF = "ref";
    String REQ_TYPE_UNHANDLED = "unhandled";
    String REQ_TYPE_BROADCAST = "broadcast"; // virtual
    /**
     * SocketController keeps private copies of these six values.
     */
    String REQ_TYPE_TEXT = "text";
    String REQ_TYPE_GEO = "geo";
    String REQ_TYPE_IMAGE = "image";
    String REQ_TYPE_VIDEO = "video";
    String REQ_TYPE_AUDIO = "audio";
    String REQ_TYPE_FILE = "file";
    String REQ_TYPE_TEMPLATE = "template";

    // in message
    String FLD_CHANNEL = "channel";
    /**
     * Inbound message keys; the RES_FLD_ names further down reuse several of the same strings, for
     * example bot_id and channel_data.
     */
    String FLD_BOT_ID = "bot_id";
    String FLD_SENDER_ID = "sender_id";
    String FLD_RECIPIENT_ID = "recipient_id";
    String FLD_CHANNEL_DATA = "channel_data";
    String FLD_USER_PROFILE = "user_profile";
    String FLD_LANG = "lang";
    String FLD_TYPE = "type";
    String FLD_RAW = "raw";

    // out message
    String FLD_TEXT = "text";
    // out message elements
    String FLD_PROTOCOL = "protocol";
    String FLD_URL = "url";
    String FLD_PAYLOAD = "payload";

    // utils
    String FLD_EMOTICON = "emoticon";
    String FLD_COORDINATES = "coordinates";

    // responses

    String RES_FLD_LANG = "lang";
    /**
     * Response keys; lang, channel, channel_data, bot_id, sender_id, recipient_id and text carry
     * the same literals as the inbound keys.
     */
    String RES_FLD_ENABLED = "enabled";
    String RES_FLD_CHANNEL = "channel";
    String RES_FLD_CHANNEL_DATA = "channel_data";
    String RES_FLD_BOT_ID = "bot_id";
    String RES_FLD_STATUS = "status";
    String RES_FLD_SENDER_ID = "sender_id";
    String RES_FLD_RECIPIENT_ID = "recipient_id";
    String RES_FLD_TEXT = "text"; // the text of the message to send
    String RES_FLD_MEDIA = "media"; // the media of the message to send
    String RES_FLD_STYLE = "style"; // the style option/s of the message to send
    String RES_FLD_ELEMENTS = "elements"; // the elements of the message to send

    String RES_FLD_TITLE = "title";

    String RES_FLD_URL = "url";
    String RES_FLD_PAYLOAD = "payload";
    String RES_FLD_BUTTONS = "buttons";

    // sender statuses
    String STATUS_MARK_READ = "read";
    /**
     * Apart from the read status above, statuses come in on/off pairs; the read literal equals
     * REQ_TYPE_READ.
     */
    String STATUS_TYPING_ON = "typing_on";
    String STATUS_TYPING_OFF = "typing_off";
    String STATUS_DOCUMENT_ON = "document_on";
    String STATUS_DOCUMENT_OFF = "document_off";
    String STATUS_LOCATION_ON = "location_on";
    String STATUS_LOCATION_OFF = "location_off";
    String STATUS_IMAGE_UPLOAD_ON = "image_upload_on";
    String STATUS_IMAGE_UPLOAD_OFF = "image_upload_off";
    String STATUS_VIDEO_UPLOAD_ON = "video_upload_on";
    String STATUS_VIDEO_UPLOAD_OFF = "video_upload_off";
    String STATUS_VIDEO_RECORD_ON = "video_record_on";
    String STATUS_VIDEO_RECORD_OFF = "video_record_off";
    String STATUS_AUDIO_UPLOAD_ON = "audio_upload_on";
    String STATUS_AUDIO_UPLOAD_OFF = "audio_upload_off";
    String STATUS_AUDIO_RECORD_ON = "audio_record_on";
    String STATUS_AUDIO_RECORD_OFF = "audio_record_off";

    String BLOCK_SUBSCRIPTIONS = "_subscriptions";
    String PREFIX_OPERATOR_BLOCK = "operator_";

}
