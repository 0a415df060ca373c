/*
 * Turns a bot's outgoing message into a Messenger transport object addressed to the message's
 * recipient. encode hands off to encodeOut, which does one of two things. It either maps a status
 * to a sender action through encodeStatus, or creates an empty message body and fills it. For
 * compound messages it chooses a list, card, button-template or quick-reply builder; media becomes
 * a url attachment, text is set directly, and commands yield null. Every builder writes into the
 * same transport's message and turns enabled bot buttons into Messenger buttons through one of two
 * factories. One lazily created instance is handed out by instance().
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.MessengerOutTransport;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.OutMessage;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.Attachment;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.QuickReply;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons.MessengerButton;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons.MessengerCallButton;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons.MessengerLocationButton;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons.MessengerPostbackButton;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons.MessengerShareButton;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons.MessengerUrlButton;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.PTemplateButton;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.PTemplateGeneric;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.PUrl;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements.Button;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.elements.ElementTemplateGeneric;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.list.PTemplateList;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.payload.list.TemplateListElement;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutButton;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutPayload;
import com.sytevik.server.bot.exceptions.MessageStateException;
import com.sytevik.server.bot.exceptions.MessageUndeliverableException;
import com.sytevik.server.bot.utils.MediaTypeUtils;

import org.json.JSONObject;
import org.taldaza.commons.util.StringUtils;

public class MessengerEncoder {
    /**
     * Set on the first instance() call; the encoder has no other state, so that one object serves
     * every encode call.
     */
    private static MessengerEncoder __instance;

    // --------------------------------------------------------------------------------------------
    //      c o n s t r u c t o r
    // --------------------------------------------------------------------------------------------


    private MessengerEncoder() {
    }

    // --------------------------------------------------------------------------------------------

    public MessengerOutTransport encode(BotOutMessage out_message) throws Exception {
        // Returns null for command messages, so callers must allow for a null transport.
        return encodeOut(out_message);
    }

    private MessengerOutTransport encodeOut(BotOutMessage message) throws Exception {
        // A disabled message fails here, before any transport is created.
        if (!message.enabled()) {
            throw new MessageUndeliverableException("Message is not enabled");
        }
        // The transport is created with the recipient before the type dispatch, so every branch
        // below fills the same object.
        final MessengerOutTransport out_message = MessengerOutTransport.build(message.recipientId());
        if (message.isStatus()) {
            final String raw_status = message.status();
            // Bot statuses are first folded into Messenger's three sender actions. For example,
            // "audio_record_on" becomes "typing_on", and an unknown status becomes "", which the
            // emptiness check just below rejects.
            final String status = this.encodeStatus(raw_status);
            if (!StringUtils.hasText(status)) {
                throw new MessageStateException("Status cannot be empty string.");
            }
            // encodeStatus only ever returns these three lowercase actions or an empty string.
            if ("mark_seen".equalsIgnoreCase(status)) {
                out_message.actionMarkSeen();
            } else if ("typing_on".equalsIgnoreCase(status)) {
                out_message.actionTypingOn();
            } else if ("typing_off".equalsIgnoreCase(status)) {
                out_message.actionTypingOff();
            } else {
                throw new MessageStateException("Invalid Status: " + status);
            }
        } else {
            // Every non-status branch starts from an empty message body that the builders and the
            // media and text branches then fill.
            out_message.message(new OutMessage(new JSONObject()));
            if (message.isCompound()) {
                final String type = message.type();  // template type defined externally
                // An explicit type names the template directly, matched without regard to case;
                // any other non-empty type falls back to the generic card.
                if (StringUtils.hasText(type)) {
                    if (type.equalsIgnoreCase("list")) {
                        buildTemplateList(message, out_message);  // list
                    } else if (type.equalsIgnoreCase("card")) {
                        buildTemplateGeneric(message, out_message);  // generic
                    } else if (type.equalsIgnoreCase("buttons")) {
                        buildTemplateButton(message, out_message);  // button
                    } else if (type.equalsIgnoreCase("quick_buttons")) {
                        buildQuickReply(message, out_message);  // quickreply
                    } else {
                        buildTemplateGeneric(message, out_message);  // generic
                    }
                } else {
                    // Without a type, only the first element decides, and an empty elements array
                    // throws ArrayIndexOutOfBoundsException. A title plus text or media gives a
                    // card. Text or media with only payload buttons and no url buttons gives quick
                    // replies; anything else gives a button template. For example, an element with
                    // text, no title and two payload buttons becomes quick replies.
                    final BotOutElement[] elements = message.elements();
                    final BotOutElement element = elements[0];
                    if ((element.hasMedia() || element.hasText()) && element.hasTitle()) { // el usuario añadio text o image && title
                        buildTemplateGeneric(message, out_message);  // generic
                    } else if ((element.hasText() || element.hasMedia()) && element.allButtonsWithPayload() && !element.someButtonsWithUrl()) { // el usuario puso text pero no title. Solo botones con payload
                        buildQuickReply(message, out_message);  // quickreply
                    } else {
                        buildTemplateButton(message, out_message);  // button
                    }
                }
            } else if (message.isMedia()) {
                // The message's media type is used as the attachment type as given, and the media
                // string becomes the url payload.
                final String media_type = message.mediaType();
                final String media = message.media();
                if (!StringUtils.hasText(media) || !StringUtils.hasText(media_type)) {
                    throw new MessageUndeliverableException("Cannot send media message with undefined media. MediaType=%s, Media=%s",
                            media_type,
                            media
                    );
                }
                final Attachment attachment =
                        out_message.message()
                                .attachment(new Attachment(new JSONObject()))
                                .attachment();
                attachment.type(media_type);
                attachment.payload(new PUrl(new JSONObject()).url(media));
            } else if (message.isText()) {
                // Blank text is refused, so a text message never goes out empty.
                if (!StringUtils.hasText(message.text())) {
                    throw new MessageUndeliverableException("Cannot send empty message.");
                }
                out_message.message().text(message.text());
            } else if (message.isCommand()) {
                // commands produce no outgoing message
                return null;
            } else {
                // Anything that is not a status, compound, media, text or command message ends
                // here.
                throw new Exception("error_cannot_understand_output");
            }
        }
        return out_message;
    }

    /**
     * Builds the newer MessengerButton subclasses used by the list template. A url takes
     * precedence over any payload, and a url button copies the height ratio, extensions flag and
     * fallback url. Returns null for a mailto payload and for a button with neither url nor
     * payload, and callers skip a null result.
     */
    private MessengerButton createTplButton(BotOutButton button) {
        if (button.hasUrl()) {
            return new MessengerUrlButton()
                    .url(button.url())
                    .webviewHeightRatio(button.webviewHeightRatio())
                    .messengerExtensions(button.messengerExtensions())
                    .fallbackUrl(button.fallbackUrl())
                    .title(button.text());
        } else if (button.hasPayload()) {
            BotOutPayload payload = button.payload();
            if (payload.isText()) {
                return new MessengerPostbackButton()
                        .payload(button.payload().text())
                        .title(button.text());
            } else if (payload.isShare()) {
                // Share and location buttons are returned without the bot button's text as a
                // title.
                return new MessengerShareButton();
            } else if (payload.isLocation()) {
                return new MessengerLocationButton();
            } else if (payload.isTel()) {
                return new MessengerCallButton()
                        .payload(button.payload().text(), false)
                        .title(button.text());
            } else if (payload.isMailto()) {
                // mailto buttons are not supported
            } else {
                // Payload kinds not named above still become postbacks that send the payload's
                // text.
                return new MessengerPostbackButton()
                        .payload(button.payload().text())
                        .title(button.text());
            }
        }
        return null;
    }

    /**
     * Builds the older Button type used by the generic and button templates. The title is set for
     * every kind first; then a url wins over a payload, and the payload kind sets either the
     * button type or the payload value. Returns null only when there is neither url nor payload,
     * so a mailto payload yields a button that carries just its title.
     */
    private Button createTplButton_old(BotOutButton button) {
        final Button tpl_button = new Button();
        tpl_button.title(button.text());
        if (button.hasUrl()) {
            tpl_button.url(button.url());
        } else if (button.hasPayload()) {
            BotOutPayload payload = button.payload();
            if (payload.isText()) {
                tpl_button.payload(button.payload().text());
            } else if (payload.isShare()) {
                tpl_button.type("element_share");
            } else if (payload.isLocation()) {
                tpl_button.type("location");
            } else if (payload.isTel()) {
                tpl_button.payload(button.payload().text(), false);
                tpl_button.type("phone_number");
            } else if (payload.isMailto()) {
                // mailto buttons are not supported
            } else {
                // Unlike createTplButton, unnamed payload kinds pass payload().get() rather than
                // the payload's text.
                tpl_button.payload(button.payload().get());
            }
        } else {
            return null;
        }
        return tpl_button;
    }

    /**
     * Each enabled element becomes one card, with text as the subtitle and media as the image.
     * Disabled elements, disabled buttons and buttons the factory returns as null are left out.
     */
    private void buildTemplateGeneric(BotOutMessage message, MessengerOutTransport out_message) throws Exception {
        final Attachment attachment =
                out_message.message()
                        .attachment(new Attachment(new JSONObject()))
                        .attachment();
        attachment.type("template");
        final PTemplateGeneric template = new PTemplateGeneric();
        attachment.payload(template);
        final BotOutElement[] elements = message.elements();
        int count_enabled = 0;
        for (BotOutElement element : elements) {
            if (element.enabled()) {
                count_enabled++;
                final String title = element.title();
                final String text = element.text();
                final String url = element.url();
                final String image = element.media();
                final ElementTemplateGeneric tpl_item = new ElementTemplateGeneric();
                tpl_item.title(title)
                        .subtitle(text)
                        .imageUrl(image)
                        .itemUrl(url);
                template.addElement(tpl_item);
                BotOutButton[] buttons = element.buttons();
                for (BotOutButton button : buttons) {
                    if (button.enabled()) {
                        Button tpl_button = this.createTplButton_old(button);
                        if (null != tpl_button) {
                            tpl_item.addButton(tpl_button);
                        }
                    }
                }
            }
        }
        // The check runs after the loop, so when no element is enabled the exception is thrown and
        // the half-built transport is never returned.
        if (count_enabled == 0) {
            throw new MessageUndeliverableException("buildTemplateGeneric: Message has no enabled elements.");
        }
    }

    /**
     * Builds a list template from every enabled element, with the optional top element style taken
     * from the message.
     */
    private void buildTemplateList(BotOutMessage message, MessengerOutTransport out_message) throws Exception {
        final Attachment attachment =
                out_message.message()
                        .attachment(new Attachment(new JSONObject()))
                        .attachment();
        attachment.type("template");
        final PTemplateList template = new PTemplateList();
        attachment.payload(template);
        final String style = message.style();
        // The style is set only when it has text, so a blank style leaves the template's default
        // untouched.
        if (StringUtils.hasText(style)) {
            template.topElementStyle(message.style());
        }
        final BotOutElement[] elements = message.elements();
        int count_enabled = 0;
        for (BotOutElement element : elements) {
            if (element.enabled()) {
                count_enabled++;
                final String title = element.title();
                final String text = element.text();
                final String image = element.media();
                final String url = element.url();
                final String fallback_url = element.fallbackUrl();
                final boolean extensions = element.messengerExtensions();
                final String webview_height_ratio = element.webviewHeightRatio();
                final TemplateListElement tpl_item = new TemplateListElement();
                tpl_item.title(title).
                        subtitle(text).
                        imageUrl(image);
                // An element url becomes the row's default action: a url button carrying the
                // element's fallback url, height ratio and extensions flag. Without a url, no
                // default action is set.
                if (StringUtils.hasText(url)) {
                    final MessengerUrlButton url_button = new MessengerUrlButton();
                    url_button.url(url);
                    url_button.fallbackUrl(fallback_url);
                    url_button.webviewHeightRatio(webview_height_ratio);
                    url_button.messengerExtensions(extensions);
                    tpl_item.defaultAction(url_button);
                }
                template.addElement(tpl_item);
                BotOutButton[] buttons = element.buttons();
                for (BotOutButton button : buttons) {
                    if (button.enabled()) {
                        MessengerButton tpl_button = this.createTplButton(button);
                        if (null != tpl_button) {
                            tpl_item.addButton(tpl_button);
                        }
                    }
                }
                // This sits inside the element loop, so the footer is rebuilt from the message's
                // first button once per enabled element, and the last assignment stands. Because
                // it comes from createTplButton, it can be null.
                if (message.hasButtons()) {
                    BotOutButton[] footer_buttons = message.buttons();
                    MessengerButton footer_button = this.createTplButton(footer_buttons[0]);
                    template.setButton(footer_button);
                }
            }
        }
        // As with the card builder, an all-disabled element list fails only after the template has
        // been partly assembled.
        if (count_enabled == 0) {
            throw new MessageUndeliverableException("buildTemplateList: Message has no enabled elements.");
        }
    }

    /**
     * Uses only the first element: its title, or its text when it has no title, becomes the
     * template text, and its enabled buttons become the template buttons.
     */
    private void buildTemplateButton(BotOutMessage message, MessengerOutTransport out_message) throws Exception {
        final BotOutElement[] elements = message.elements();
        final BotOutElement element = elements[0];
        final String title = element.titleOrText();
        final Attachment attachment =
                out_message.message()
                        .attachment(new Attachment(new JSONObject()))
                        .attachment();
        attachment.type("template");
        final PTemplateButton template = new PTemplateButton()
                .text(title);
        attachment.payload(template);

        BotOutButton[] buttons = element.buttons();
        int count_enabled = 0;
        for (BotOutButton button : buttons) {
            if (button.enabled()) {
                count_enabled++;
                Button tpl_button = this.createTplButton_old(button);
                template.addButton(tpl_button);
            }
        }
        // A button template needs at least one enabled button; zero enabled buttons throws here.
        if (count_enabled == 0) {
            throw new MessageUndeliverableException("buildTemplateButton: Message has no enabled buttons.");
        }
    }

    /**
     * Uses only the first element. Its media becomes an attachment whose type MediaTypeUtils
     * infers from the url; without media, its title or text becomes the message text. Each enabled
     * button then becomes a quick reply, titled with the button text and carrying the whole
     * BotOutPayload object.
     */
    private void buildQuickReply(BotOutMessage message, MessengerOutTransport out_message) throws Exception {
        final BotOutElement[] elements = message.elements();
        final BotOutElement element = elements[0];
        if (element.hasMedia()) {
            final String media_url = element.media();
            final String type = MediaTypeUtils.typeOf(media_url);
            final Attachment attachment =
                    out_message.message()
                            .attachment(new Attachment(new JSONObject()))
                            .attachment();
            attachment.type(type);
            attachment.payload(new PUrl(new JSONObject()).url(media_url));
        } else {
            out_message.message().text(element.titleOrText());
        }
        BotOutButton[] buttons = element.buttons();
        int count_enabled = 0;
        for (BotOutButton button : buttons) {
            if (button.enabled()) {
                count_enabled++;
                final QuickReply qr = new QuickReply();
                qr.title(button.text());
                qr.payload(button.payload());
                out_message.message().addQuickReply(qr);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    //      s t a t u s
    // --------------------------------------------------------------------------------------------

    // maps a bot status to a Messenger sender action, or "" if the status has no equivalent
    private String encodeStatus(String bot_status) {
        // Matching ignores case, but the result is always lowercase. Document, location, image,
        // audio and video activity statuses collapse to typing, so "VIDEO_UPLOAD_OFF" gives
        // "typing_off", and "read" gives "mark_seen". A null status matches nothing and returns
        // "".
        if ("typing_on".equalsIgnoreCase(bot_status)) {
            return "typing_on";
        }
        if ("typing_off".equalsIgnoreCase(bot_status)) {
            return "typing_off";
        }
        if ("document_on".equalsIgnoreCase(bot_status)) {
            return "typing_on";
        }
        if ("document_off".equalsIgnoreCase(bot_status)) {
            return "typing_off";
        }
        if ("location_on".equalsIgnoreCase(bot_status)) {
            return "typing_on";
        }
        if ("location_off".equalsIgnoreCase(bot_status)) {
            return "typing_off";
        }
        if ("read".equalsIgnoreCase(bot_status)) {
            return "mark_seen";
        }
        if ("image_upload_on".equalsIgnoreCase(bot_status)) {
            return "typing_on";
        }
        if ("image_upload_off".equalsIgnoreCase(bot_status)) {
            return "typing_off";
        }
        if ("audio_record_on".equalsIgnoreCase(bot_status)) {
            return "typing_on";
        }
        if ("audio_record_off".equalsIgnoreCase(bot_status)) {
            return "typing_off";
        }
        if ("audio_upload_on".equalsIgnoreCase(bot_status)) {
            return "typing_on";
        }
        if ("audio_upload_off".equalsIgnoreCase(bot_status)) {
            return "typing_off";
        }
        if ("video_record_on".equalsIgnoreCase(bot_status)) {
            return "typing_on";
        }
        if ("video_record_off".equalsIgnoreCase(bot_status)) {
            return "typing_off";
        }
        if ("video_upload_on".equalsIgnoreCase(bot_status)) {
            return "typing_on";
        }
        if ("video_upload_off".equalsIgnoreCase(bot_status)) {
            return "typing_off";
        }
        return "";
    }

    /**
     * Reverse mapping from a Messenger action to a bot status; anything else, including null,
     * gives "". The round trip loses detail: "document_on" encodes to "typing_on", which decodes
     * back as "typing_on".
     */
    private String decodeStatus(String channel_status) {
        if ("typing_on".equalsIgnoreCase(channel_status)) {
            return "typing_on";
        }
        if ("typing_off".equalsIgnoreCase(channel_status)) {
            return "typing_off";
        }
        if ("mark_seen".equalsIgnoreCase(channel_status)) {
            return "read";
        }
        return "";
    }

    /**
     * Creates the encoder on the first call and returns that same object on every later call.
     */
    public static MessengerEncoder instance() {
        if (null == __instance) {
            __instance = new MessengerEncoder();
        }
        return __instance;
    }
}
