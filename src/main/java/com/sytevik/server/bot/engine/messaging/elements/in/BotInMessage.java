/*
 * Builds the engine's channel-neutral view of an incoming event as a JSON item. The InMessaging
 * constructor records the raw event, the ids and a type code, plus whichever of payload, text, URL
 * or coordinates that kind of event carries. The is* predicates compare the stored type with the
 * REQ_TYPE_ codes, and allowResponse() and sessionId() build routing answers from those and from
 * the bot and sender ids. The parse step catches every Throwable and keeps it instead of throwing,
 * so callers must test hasError() before trusting the fields. Fields written before a failure stay
 * in place, and the type stays unhandled whenever no branch assigns one.
 */
package com.sytevik.server.bot.engine.messaging.elements.in;

import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.InMessaging;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InDelivery;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InMessage;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InOptin;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InPostBack;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InRead;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InReferral;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.items.InAttachment;
import com.sytevik.server.bot.exceptions.MessageParseException;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import org.json.JSONObject;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.commons.util.converters.JsonConverter;

public class BotInMessage extends JsonItem {

    // region TYPEs

    private static final String REQ_TYPE_START = "start";
    /**
     * Type codes stored under the type field. Referrals share the postback code, opt-ins use ref,
     * and a get-started postback is stored as start rather than postback.
     */
    private static final String REQ_TYPE_POSTBACK = "postback";
    private static final String REQ_TYPE_DELIVERY = "delivery";
    private static final String REQ_TYPE_READ = "read";
    private static final String REQ_TYPE_REF = "ref";
    private static final String REQ_TYPE_UNHANDLED = "unhandled";
    private static final String REQ_TYPE_BROADCAST = "broadcast";
    private static final String REQ_TYPE_TEXT = "text";
    private static final String REQ_TYPE_GEO = "geo";
    private static final String REQ_TYPE_IMAGE = "image";
    private static final String REQ_TYPE_VIDEO = "video";
    private static final String REQ_TYPE_AUDIO = "audio";
    private static final String REQ_TYPE_FILE = "file";
    private static final String REQ_TYPE_TEMPLATE = "template";

    // endregion

    // region FIELDs

    private static final String FLD_CHANNEL = "channel";
    private static final String FLD_BOT_ID = "bot_id";
    private static final String FLD_SENDER_ID = "sender_id";
    private static final String FLD_RECIPIENT_ID = "recipient_id";
    private static final String FLD_CHANNEL_DATA = "channel_data";
    private static final String FLD_USER_PROFILE = "user_profile";

    private static final String FLD_LANG = "lang";

    /**
     * Holds the whole incoming event in string form; it is written before any other parse step, so
     * it survives a failed parse.
     */
    private static final String FLD_RAW = "raw";
    private static final String FLD_TYPE = "type";
    private static final String FLD_PAYLOAD = "payload";
    private static final String FLD_TEXT = "text";
    private static final String FLD_URL = "url";
    private static final String FLD_COORDINATES = "coordinates";

    // endregion

    // region PROPERTIES

    private Throwable _parse_error;

    // endregion

    // region CTOR

    public BotInMessage() {
        // empty message
        this.type(REQ_TYPE_UNHANDLED);
    }

    /**
     * The String and JSONObject constructors load JSON that is already built and do no parsing, so
     * type, channel and lang hold only what that JSON contains; lang() still falls back to en.
     */
    public BotInMessage(final String item) {
        super(item);
        this.init();
    }

    public BotInMessage(final JSONObject item) {
        super(item);
        this.init();
    }

    public BotInMessage(final String bot_id,
                        final InMessaging message) {
        // The bot id is stored only after parsing has finished, so it plays no part in the parse;
        // isBotSender() and sessionId() depend on it afterwards.
        this(message);
        this.botId(bot_id);
    }

    /**
     * The defaults are written before init, so they remain when parsing fails part way, and
     * this.channel() already returns the channel when a MessageParseException is built.
     */
    public BotInMessage(final InMessaging message) {
        // empty message
        this.type(REQ_TYPE_UNHANDLED);
        // channel messenger
        this.channel("channel_messenger");
        // default lang is 'en'
        this.lang("en");
        // parse message
        this.init(message);
    }

    // endregion

    // region Properties

    public Throwable error() {
        // Null unless the parse in init(InMessaging) caught a Throwable.
        return _parse_error;
    }

    public boolean hasError() {
        return (null != _parse_error);
    }

    public String raw() {
        return super.getString(FLD_RAW);
    }

    public BotInMessage raw(final String value) {
        super.put(FLD_RAW, value);
        return this;
    }

    // endregion

    // region PUBLIC API

    public boolean allowResponse() {
        // tipi che non richiedono risposta
        return (   !this.isRead()
                && !this.isDelivery()
                && !this.isUnhandled()
                && !this.isBroadcast());
    }

    /**
     * Empty for messages the bot sent itself, so they are tied to no user session; otherwise it is
     * the sender id, e.g. sender 1234 with bot 999 gives "1234".
     */
    public String sessionId() {
        return this.isBotSender() ? "" : StringUtils.toString(this.senderId());
    }

    // endregion

    // region PUBLIC TYPE INTERFACE

    public boolean isBotSender() {
        // Exact, case-sensitive comparison of the stored bot id with the sender id. The bot id
        // comes from the two-argument constructor or from botId(String).
        return this.botId().equals(this.senderId());
    }

    public boolean isDelivery() {
        return REQ_TYPE_DELIVERY.equals(this.type());
    }

    public boolean isRead() {
        return REQ_TYPE_READ.equals(this.type());
    }

    public boolean isStart() {
        return REQ_TYPE_START.equals(this.type());
    }

    public boolean isPostback() {
        return REQ_TYPE_POSTBACK.equals(this.type());
    }

    public boolean isUnhandled() {
        return REQ_TYPE_UNHANDLED.equals(this.type());
    }

    public boolean isBroadcast() {
        return REQ_TYPE_BROADCAST.equals(this.type());
    }

    public boolean isRef() {
        return REQ_TYPE_REF.equals(this.type());
    }

    public boolean isText() {
        return REQ_TYPE_TEXT.equals(this.type());
    }

    public boolean isImage() {
        return REQ_TYPE_IMAGE.equals(this.type());
    }

    public boolean isVideo() {
        return REQ_TYPE_VIDEO.equals(this.type());
    }

    public boolean isAudio() {
        return REQ_TYPE_AUDIO.equals(this.type());
    }

    public boolean isFile() {
        return REQ_TYPE_FILE.equals(this.type());
    }

    /**
     * Geo and template are not counted as media, so BotOutMessage.echo copies no URL for them.
     */
    public boolean isMedia() {
        return (   this.isImage()
                || this.isVideo()
                || this.isAudio()
                || this.isFile());
    }

    public boolean isGeo() {
        return REQ_TYPE_GEO.equals(this.type());
    }

    public boolean isTemplate() {
        return REQ_TYPE_TEMPLATE.equals(this.type());
    }

    /**
     * True only when the payload has text according to StringUtils.hasText, so an echo without
     * metadata, stored as "", counts as having no payload.
     */
    public boolean hasPayload() {
        return StringUtils.hasText(this.payload());
    }

    // endregion

    // region PUBLIC FIELDs

    public String channel() {
        return super.getString(FLD_CHANNEL);
    }

    public BotInMessage channel(final String value) {
        super.put(FLD_CHANNEL, value);
        return this;
    }

    public String botId() {
        return super.getString(FLD_BOT_ID);
    }

    public BotInMessage botId(final String value) {
        super.put(FLD_BOT_ID, value);
        return this;
    }

    public String senderId() {
        return super.getString(FLD_SENDER_ID);
    }

    public BotInMessage senderId(final String value) {
        super.put(FLD_SENDER_ID, value);
        return this;
    }

    public String recipientId() {
        return super.getString(FLD_RECIPIENT_ID);
    }

    public BotInMessage recipientId(final String value) {
        super.put(FLD_RECIPIENT_ID, value);
        return this;
    }

    public Object channelData() {
        return super.get(FLD_CHANNEL_DATA);
    }

    public BotInMessage channelData(final Object value) {
        // Channel data is passed through JsonConverter.toJsonCompatible before it is stored;
        // BotOutMessage.createResponse copies it onto replies.
        super.put(FLD_CHANNEL_DATA, JsonConverter.toJsonCompatible(value));
        return this;
    }

    public String lang() {
        // A language in the user profile wins over the stored lang field, e.g. profile "it" with
        // stored "en" yields "it". Without a profile language the stored value is used, with "en"
        // as the fallback passed to getString.
        ModelUser user = this.userProfile();
        if (null != user && StringUtils.hasText(user.lang())) {
            return user.lang();
        }
        return super.getString(FLD_LANG, "en");
    }

    public BotInMessage lang(final String value) {
        super.put(FLD_LANG, value);
        return this;
    }

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public BotInMessage type(final String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    public String payload() {
        return super.getString(FLD_PAYLOAD);
    }

    public BotInMessage payload(final String value) {
        super.put(FLD_PAYLOAD, value);
        return this;
    }

    public String text() {
        return super.getString(FLD_TEXT);
    }

    public BotInMessage text(final String value) {
        super.put(FLD_TEXT, value);
        return this;
    }

    public String url() {
        return super.getString(FLD_URL);
    }

    public BotInMessage url(final String value) {
        super.put(FLD_URL, value);
        return this;
    }

    public JSONObject coordinates() {
        return super.getJSONObject(FLD_COORDINATES);
    }

    public BotInMessage coordinates(final JSONObject value) {
        super.put(FLD_COORDINATES, value);
        return this;
    }

    public double coordinatesLat() {
        // Returns 0 when no coordinates object is stored; otherwise it reads the lat key through
        // optDouble.
        JSONObject item = this.coordinates();
        if (null != item) {
            return ConversionUtils.toDouble(item.optDouble("lat"));
        }
        return 0;
    }

    public double coordinatesLong() {
        // Works the same way as coordinatesLat but reads the long key.
        JSONObject item = this.coordinates();
        if (null != item) {
            return ConversionUtils.toDouble(item.optDouble("long"));
        }
        return 0;
    }

    // endregion

    // region User Profile

    public ModelUser userProfile() {
        // A new ModelUser is built from the stored JSON on each call; null is returned when no
        // profile is stored.
        JSONObject item = super.getJSONObject(FLD_USER_PROFILE);
        return (null != item) ? new ModelUser(item) : null;
    }

    public BotInMessage userProfile(final ModelUser value) {
        // Stores the profile's JSON form, which lang() then reads ahead of the lang field.
        super.put(FLD_USER_PROFILE, value.json());
        return this;
    }

    // endregion

    // region Helpers

    private void init() {
        // nothing to do by now
    }

    /**
     * Maps one incoming event onto the fields. The first kind that matches, in the order postback,
     * delivery, read, opt-in, referral, message, is the one applied. An event that matches none
     * keeps type unhandled and records no error.
     */
    private void init(final InMessaging message) {
        // raw is written first, so the original event text is kept even when a later step throws;
        // the recipient and sender ids are then converted to strings by concatenation.
        try {

            // raw messaging
            this.raw(message.toString());

            // ----------------------------------------
            // RECIPIENT

            this.recipientId(message.recipient().id() + "");

            // ----------------------------------------
            // SENDER

            this.senderId(message.sender().id() + "");

            // ----------------------------------------
            // POSTBACK

            if (message.isPostback()) {
                // Postbacks keep their payload. A postback from the get-started button is then
                // retyped as start and still carries that same payload.
                this.type(REQ_TYPE_POSTBACK);
                InPostBack original = message.postback();
                this.payload(original.payload());
                if (original.isGetStartedButton()) {
                    this.type(REQ_TYPE_START);
                }
            }

            // ----------------------------------------
            // DELIVERY

            else if (message.isDelivery()) {
                // Delivery and read receipts carry only the watermark, turned into a string
                // payload.
                this.type(REQ_TYPE_DELIVERY);
                InDelivery original = message.delivery();
                this.payload(original.watermark() + "");
            }

            // ----------------------------------------
            // READ_RECEIPT

            else if (message.isRead()) {
                this.type(REQ_TYPE_READ);
                InRead original = message.read();
                this.payload(original.watermark() + "");
            }

            // ----------------------------------------
            // OPT_IN

            else if (message.isOptin()) {
                // Opt-ins are typed ref, with their ref as the payload.
                this.type(REQ_TYPE_REF);
                InOptin original = message.optin();
                this.payload(original.ref());
            }

            // ----------------------------------------
            // REFERRAL

            else if (message.isReferral()) {
                // Referrals reuse the postback type, so isPostback() rather than isRef() is true
                // for them; their ref becomes the payload.
                this.type(REQ_TYPE_POSTBACK);
                InReferral original = message.referral();
                this.payload(original.ref());
            }

            // ----------------------------------------
            // MESSAGE

            else if (message.isMessage()) {
                InMessage original = message.message();

                // ----------------------------------------
                // ECHO: Just filter bot messages

                if (original.isEcho()) {
                    // check in metata
                    String metadata = original.metadata();
                    // Echoes of the bot's own messages are typed unhandled, so allowResponse() is
                    // false for them. Their metadata becomes the payload, or "" when it is absent.
                    this.type(REQ_TYPE_UNHANDLED);
                    this.payload(null != metadata ? metadata : "");
                    // content
                    InAttachment[] attachments = original.attachments();
                    // Only the first attachment is looked at. A template attachment retypes the
                    // echo as template and stores the attachment URL, with its title as text.
                    if (null != attachments && attachments.length > 0) {
                        InAttachment attachment = attachments[0];
                        if (attachment.isTemplate()) {
                            this.type(REQ_TYPE_TEMPLATE);
                            String url = attachment.url();
                            String title = attachment.title();
                            attachment.payload();
                            this.url(url);
                            this.text(title);
                        }
                    }
                }

                // ----------------------------------------
                // TEXT
                else if (original.isTextMessage()) {
                    // parse
                    this.type(REQ_TYPE_TEXT);
                    // Text messages that are quick replies also carry the quick-reply payload; any
                    // other text leaves payload unset.
                    this.text(original.text());
                    if (original.isQuickReply()) {
                        this.payload(original.quickReplyPayload());
                    }
                }

                // ----------------------------------------
                // ATTACHMENTs or LOCATION

                else {
                    if (original.hasAttachments()) {
                        InAttachment[] attachments = original.attachments();
                        // An attachment list that is reported as present but is empty assigns
                        // nothing, so the type stays unhandled and no error is recorded.
                        if (attachments.length > 0) {
                            // More than one attachment is rejected. With 2 attachments, for
                            // example, the exception is caught below, type stays unhandled and
                            // hasError() turns true.
                            if (attachments.length > 1) {
                                throw new MessageParseException(
                                        "invalid_state",
                                        this.channel(),
                                        message.toString(),
                                        "Attachments are more than 1: " + attachments.length);
                            }
                            InAttachment attachment = attachments[0];
                            // A location becomes geo, with the URL, the title as text, and the
                            // coordinates JSON that coordinatesLat and coordinatesLong read.
                            if (attachment.isLocation()) {
                                this.type(REQ_TYPE_GEO);
                                this.url(attachment.url());
                                this.text(attachment.title());
                                this.coordinates(attachment.coordinates().json());
                            } else {
                                // Any other attachment keeps its URL and is typed by the first
                                // check that matches, in the order file, audio, video, image. One
                                // that matches none keeps type unhandled but still has its URL
                                // set.
                                this.url(attachment.url());
                                // parse type
                                if (attachment.isFile()) {
                                    this.type(REQ_TYPE_FILE);
                                } else if (attachment.isAudio()) {
                                    this.type(REQ_TYPE_AUDIO);
                                } else if (attachment.isVideo()) {
                                    this.type(REQ_TYPE_VIDEO);
                                } else if (attachment.isImage()) {
                                    this.type(REQ_TYPE_IMAGE);
                                }
                            }
                        }
                    } else {
                        // A message that is neither an echo nor text and has no attachments is
                        // treated as a parse error.
                        throw new MessageParseException(
                                "invalid_state",
                                this.channel(),
                                message.toString(),
                                "Unknown message");
                    }
                }
            }

        } catch (Throwable t) {
            // The Throwable is kept instead of thrown, and fields already written remain, so the
            // result can be a partly filled message.
            _parse_error = t;
        }
    }

    // endregion

}
