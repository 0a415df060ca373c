/*
 * Converts knowledge-base entries into a JSON array of bot out-messages. When every document
 * qualifies as a card, build puts all of them as elements of one card message. Otherwise each
 * document becomes its own message: a single-element card, a verbatim copy of its stored
 * out-message maps, or a plain text message. Card elements can get a link button and a share
 * button through addViewOnLineButtons. Titles, descriptions and texts pass through trim, which
 * cuts them to TEXT_LIMIT characters.
 */
package com.sytevik.server.bot.engine.ai.learn.controllers;

import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutButton;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutPayload;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.StringUtils;

public class AiMessageBuilder {

    private static final String SOURCE_HUMAN = "knowledge";
    private static final String SOURCE_SITE = "site";

    private static final String MESSAGE_TYPE_TEXT = "text";
    private static final String MESSAGE_TYPE_IMAGE = "image";
    private static final String MESSAGE_TYPE_VIDEO = "video";
    private static final String MESSAGE_TYPE_AUDIO = "audio";
    private static final String MESSAGE_TYPE_CARD = "card";
    private static final String MESSAGE_TYPE_LIST = "list";
    private static final String MESSAGE_TYPE_QUICK_BUTTONS = "quick_buttons";
    private static final String MESSAGE_TYPE_BUTTONS = "buttons";
    private static final String MESSAGE_TYPE_COMMAND = "command";


    /**
     * Length passed to StringUtils.leftStr in trim, which caps every title, description and text
     * put into a message.
     */
    private static final int TEXT_LIMIT = 320;

    // ------------------------------------------------------------------------
    //                      b u i l d
    // ------------------------------------------------------------------------

    public static JSONArray buildFromKnowledgeBase(final JSONArray entities, final String view_online_button_text) {
        final Collection<ModelAiKnowledgeBase> list = new ArrayList<>();
        // Only JSONObject items are wrapped. Other array entries are skipped silently, so the
        // result can hold fewer messages than the input array.
        CollectionUtils.forEach(entities, entity -> {
            if (entity instanceof JSONObject) {
                list.add(new ModelAiKnowledgeBase(entity));
            }
        });
        return build(list, view_online_button_text);
    }

    public static JSONArray build(final Collection<?> entities, final String view_online_button_text) {
        final JSONArray messages = new JSONArray();
        // getDocuments accepts both whole knowledge-base entries and bare documents and drops any
        // other type. After this step only documents are handled.
        final Collection<ModelAiKnowledgeBase.Document> documents = getDocuments(entities);

        // An empty collection counts as all cards. It therefore yields one card message with no
        // elements, not an empty array.
        if (allCards(documents)) {
            final BotOutMessage message = buildCards(documents);
            addViewOnLineButtons(message, view_online_button_text);
            messages.put(message.json());
        } else {
            // The order of the checks has no conflict, because isCard is false for any document
            // that has an out-message. A document with stored out-messages therefore always
            // reaches the second branch, and everything else falls back to text.
            for (ModelAiKnowledgeBase.Document document : documents) {
                if (isCard(document)) {
                    final BotOutMessage message = buildCard(document);
                    addViewOnLineButtons(message, view_online_button_text);
                    messages.put(message.json());
                } else if (isOutMessage(document)) {
                    final Collection<Map<String, Object>> out = document.outMessage();
                    // Each stored map becomes a separate JSON message, in the order the collection
                    // iterates.
                    for (Map<String, Object> item : out) {
                        messages.put(new JSONObject(item));
                    }
                } else {
                    messages.put(buildText(document));
                }
            }
        }
        return messages;
    }

    public static void addViewOnLineButtons(BotOutMessage message, String view_online_button_text) {
        // The method does nothing when the button text is blank or the message is null.
        if (StringUtils.hasText(view_online_button_text) && (null != message)) {
            if (message.hasElements()) {
                BotOutElement[] out_elements = message.elements();
                for (BotOutElement out_element : out_elements) {
                    // Only elements that have no buttons yet are touched. A second call on the
                    // same message therefore adds nothing, since the first call always leaves at
                    // least the share button.
                    if (!out_element.hasButtons()) {
                        final String url = out_element.url();
                        // The link button needs an element url, but the share button below is
                        // added either way. An element without a url ends up with the share button
                        // alone.
                        if (StringUtils.hasText(url)) {
                            BotOutButton button = new BotOutButton();
                            button.url(url);
                            button.text(view_online_button_text);
                            out_element.addButton(button);
                        }

                        // add the share button, always
                        BotOutButton button = new BotOutButton();
                        button.payload(BotOutPayload.shareProtocol());
                        out_element.addButton(button);
                    }
                }
            }
        }
    }

    /**
     * Builds one card element without buttons. It can be paired with emptyCard to assemble a card
     * message by hand.
     */
    public static BotOutElement element(final ModelAiKnowledgeBase entity) {
        return buildElement(entity.document());
    }

    public static BotOutMessage emptyCard() {
        final BotOutMessage message = new BotOutMessage();
        message.enabled(true);
        message.type(MESSAGE_TYPE_CARD);
        return message;
    }

    public static JSONObject buildText(final String text) {
        final BotOutMessage message = new BotOutMessage();
        message.enabled(true);
        message.type(MESSAGE_TYPE_TEXT);
        message.text(trim(text));
        return message.json();
    }

    // region private api

    private static String trim(final String text) {
        // Null or blank input gives an empty string. Otherwise the text is cut at TEXT_LIMIT and
        // then stripped, so the result can be shorter than the limit.
        if (StringUtils.hasText(text)) {
            return StringUtils.leftStr(text, TEXT_LIMIT, true).trim();
        }
        return "";
    }

    /**
     * Items of any other type are ignored instead of failing the check. A collection holding
     * nothing but such items returns true.
     */
    private static boolean allCards(final Collection<?> documents) {
        for (Object item : documents) {
            if (item instanceof ModelAiKnowledgeBase) {
                if (!isCard(((ModelAiKnowledgeBase) item).document())) {
                    return false;
                }
            } else if (item instanceof ModelAiKnowledgeBase.Document) {
                if (!isCard(((ModelAiKnowledgeBase.Document) item))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Collection<ModelAiKnowledgeBase.Document> getDocuments(Collection<?> entities) {
        final Collection<ModelAiKnowledgeBase.Document> response = new LinkedList<>();
        for (Object item : entities) {
            if (item instanceof ModelAiKnowledgeBase) {
                response.add(((ModelAiKnowledgeBase) item).document());
            } else if (item instanceof ModelAiKnowledgeBase.Document) {
                response.add(((ModelAiKnowledgeBase.Document) item));
            }
        }
        return response;
    }

    /**
     * All four of title, description, image and url must have text. A document with an out-message
     * is never a card, even when all four are set.
     */
    private static boolean isCard(final ModelAiKnowledgeBase.Document document) {
        if (null != document) {
            if (!isOutMessage(document)) {
                final String title = document.title();
                final String description = document.description();
                final String image = document.image();
                final String url = document.url();
                return StringUtils.hasText(title) && StringUtils.hasText(description) && StringUtils.hasText(image) && StringUtils.hasText(url);
            }
        }
        return false;
    }

    private static boolean isOutMessage(final ModelAiKnowledgeBase.Document document) {
        // Only the first stored map is examined. For example, a list of an empty map followed by a
        // filled one returns false, and the document is then handled as a card or as text.
        return (null != document) && (!document.outMessage().isEmpty()) && !document.outMessage().iterator().next().isEmpty();
    }

    private static BotOutMessage buildCards(final Collection<ModelAiKnowledgeBase.Document> entities) {
        final BotOutMessage message = new BotOutMessage();
        message.enabled(true);
        message.type(MESSAGE_TYPE_CARD);
        for (ModelAiKnowledgeBase.Document entity : entities) {
            message.addElement(buildElement(entity));
        }
        return message;
    }

    private static BotOutMessage buildCard(final ModelAiKnowledgeBase.Document document) {
        final BotOutMessage message = new BotOutMessage();
        message.enabled(true);
        message.type(MESSAGE_TYPE_CARD);
        message.addElement(buildElement(document));
        return message;
    }

    /**
     * Title and description are trimmed to the limit, while url and image are copied unchanged.
     */
    private static BotOutElement buildElement(final ModelAiKnowledgeBase.Document document) {
        final BotOutElement element = new BotOutElement();
        final String title = document.title();
        final String description = document.description();
        final String image = document.image();
        final String url = document.url();
        element.enabled(true);
        element.url(url);
        element.title(trim(title));
        element.text(trim(description));
        element.media(image);
        return element;
    }

    private static JSONObject buildText(final ModelAiKnowledgeBase entity) {
        return buildText(entity.document());
    }

    private static JSONObject buildText(ModelAiKnowledgeBase.Document document) {
        final BotOutMessage message = new BotOutMessage();
        message.enabled(true);
        message.type(MESSAGE_TYPE_TEXT);

        // Falls back from text to title to description. If all three are blank, trim yields an
        // empty text.
        String text = document.text();
        if (!StringUtils.hasText(text)) {
            text = document.title();
            if (!StringUtils.hasText(text)) {
                text = document.description();
            }
        }
        message.text(trim(text));
        return message.json();
    }

    // endregion
}
