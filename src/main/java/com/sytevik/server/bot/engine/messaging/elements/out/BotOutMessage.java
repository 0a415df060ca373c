/*
 * Builds reply and status messages for the bot engine on top of BotOutMessageBody, keeping the
 * routing fields (bot, channel, language, sender, recipient, channel data) in the JSON item.
 * init() fills in defaults and arranges sender and recipient so that the bot is the sender. The
 * constructors run init on whatever JSON they receive. The static creators run it again after
 * setting their fields, because the constructor's pass saw an empty item.
 */
package com.sytevik.server.bot.engine.messaging.elements.out;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;

import org.json.JSONObject;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.commons.util.converters.JsonConverter;

public class BotOutMessage extends BotOutMessageBody {

    // region FIELDs

    private static final String FLD_LANG = "lang";
    private static final String FLD_ENABLED = "enabled";

    private static final String FLD_CHANNEL = "channel";
    private static final String FLD_CHANNEL_DATA = "channel_data";

    private static final String FLD_BOT_ID = "bot_id";

    private static final String FLD_STATUS = "status";

    private static final String FLD_SENDER_ID = "sender_id";
    private static final String FLD_RECIPIENT_ID = "recipient_id";

    private static final String FLD_TEXT = "text";
    private static final String FLD_MEDIA = "media";
    private static final String FLD_ELEMENTS = "elements";

    // endregion

    // region CTOR

    public BotOutMessage() {
        super();
        this.init();
    }

    public BotOutMessage(final String item) {
        super(item);
        this.init();
    }

    public BotOutMessage(final JSONObject item) {
        super(item);
        this.init();
    }

    // endregion

    // region PROPERTY Interface

    public String lang() {
        return super.getString(FLD_LANG);
    }

    public BotOutMessage lang(final String value) {
        super.put(FLD_LANG, value);
        return this;
    }

    public boolean enabled() {
        return super.getBoolean(FLD_ENABLED);
    }

    public BotOutMessage enabled(final boolean value) {
        super.put(FLD_ENABLED, value);
        return this;
    }

    public String channel() {
        return super.getString(FLD_CHANNEL);
    }

    public BotOutMessage channel(final String value) {
        super.put(FLD_CHANNEL, value);
        return this;
    }

    public Object channelData() {
        return super.get(FLD_CHANNEL_DATA);
    }

    public BotOutMessage channelData(final Object value) {
        super.put(FLD_CHANNEL_DATA, JsonConverter.toJsonCompatible(value));
        return this;
    }

    public String botId() {
        return super.getString(FLD_BOT_ID);
    }

    public BotOutMessage botId(final String value) {
        super.put(FLD_BOT_ID, value);
        return this;
    }

    public String recipientId() {
        return super.getString(FLD_RECIPIENT_ID);
    }

    public BotOutMessage recipientId(final String value) {
        super.put(FLD_RECIPIENT_ID, value);
        return this;
    }

    public String senderId() {
        return super.getString(FLD_SENDER_ID);
    }

    public BotOutMessage senderId(final String value) {
        super.put(FLD_SENDER_ID, value);
        return this;
    }

    public String status() {
        return super.getString(FLD_STATUS);
    }

    public BotOutMessage status(final String value) {
        super.put(FLD_STATUS, value);
        return this;
    }

    public boolean isStatus() {
        return StringUtils.hasText(this.status());
    }

    // endregion

    // region HELPERs


    private void init() {

        // set defaults
        if (!super.has(FLD_LANG)) {
            // Defaults apply only when a key is absent, so JSON loaded through a constructor keeps
            // its own lang and enabled values.
            this.lang("en");
        }
        // set defaults
        if (!super.has(FLD_ENABLED)) {
            this.enabled(true);
        }

        // ------------------------------
        // invert echo
        // ------------------------------

        String bot_id = this.botId(), recipient_id = this.recipientId(), sender_id = this.senderId();

        // echo
        if (StringUtils.hasText(bot_id) && bot_id.equalsIgnoreCase(recipient_id)) {
            // When the bot is the recipient, sender and recipient are swapped so the bot ends up
            // as sender, e.g. bot B, sender U, recipient B becomes sender B, recipient U. The bot
            // id check ignores case and needs a non-empty bot id.
            this.senderId(recipient_id);
            this.recipientId(sender_id);
        }

    }

    // endregion

    // region STATICs CREATORs

    public static BotOutMessage createResponse(final String platform_bot_id,
                                               final String channel,
                                               final String lang,
                                               final String sender_id,
                                               final String recipient_id) {
        BotOutMessage response = new BotOutMessage();
        response
                .botId(platform_bot_id)
                .channel(channel)
                .lang(lang);
        response.senderId(sender_id).recipientId(recipient_id);
        // The ids are stored as given, and this second init() then swaps them if the recipient
        // equals the bot id.
        response.init();
        return response;
    }

    public static BotOutMessage createResponse(final BotInMessage in) {
        BotOutMessage response = new BotOutMessage();
        // in.lang() prefers the language in the user profile over the message's own lang field.
        response
                .botId(in.botId())
                .channel(in.channel())
                .lang(in.lang());
        // The ids are crossed so the reply goes back to the original sender. An ordinary message
        // (sender U, recipient B) gives sender B, recipient U. An echo (sender B, recipient U)
        // gives sender U, recipient B, which init() then swaps to sender B, recipient U.
        response
                .senderId(in.recipientId()).recipientId(in.senderId());
        response
                .channelData(in.channelData());
        response.init();
        return response;
    }

    public static BotOutMessage echo(final BotInMessage in) {
        BotOutMessage response = BotOutMessage.createResponse(in);
        response.text(in.text());
        response.type(in.type());
        // Only image, video, audio and file inputs pass their URL as media; geo and template
        // echoes copy only text and type.
        if (in.isMedia()) {
            response.media(in.url());
        }
        return response;
    }

    public static BotOutMessage createStatusResponseOn(final BotInMessage in) {
        BotOutMessage response = BotOutMessage.createResponse(in);
        // The typing indicator is the default; an image input overrides it with the upload
        // indicator.
        response.status("typing_on");
        if (in.isImage()) {
            response.status("image_upload_on");
        }
        return response;
    }

    public static BotOutMessage createStatusResponseOff(final BotInMessage in) {
        BotOutMessage response = BotOutMessage.createResponse(in);
        // Mirrors createStatusResponseOn, using the off statuses.
        response.status("typing_off");
        if (in.isImage()) {
            response.status("image_upload_off");
        }
        return response;
    }

    // endregion
}
