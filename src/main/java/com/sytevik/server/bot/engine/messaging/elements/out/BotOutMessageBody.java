/*
 * Wraps a JSON object describing one outgoing bot message and builds it through chained setters
 * that write named fields such as text, media, style, elements and buttons. Each body carries a
 * builder body id, generated at random when none is present. The message type is either supplied
 * or inferred by autodetectType from the content, in the priority order command, text, media, then
 * compound elements, and the inferred value is stored so it stays fixed afterwards. Elements and
 * buttons are kept as JSON arrays and read back as BotOutElement and BotOutButton wrappers, which
 * autodetectType inspects to tell cards from button messages.
 */
package com.sytevik.server.bot.engine.messaging.elements.out;

import com.sytevik.server.bot.engine.messaging.elements.BaseJsonItem;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutButton;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;
import com.sytevik.server.bot.utils.MediaTypeUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;

@SuppressWarnings("unused")
public class BotOutMessageBody extends BaseJsonItem {

    // ------------------------------------------------------------------------
    //                      c o n s t s
    // ------------------------------------------------------------------------

    private static final String FLD_BUILDER_BODY_ID = "builder_body_id";
    private static final String FLD_TYPE = "type";
    private static final String FLD_TEXT = "text";
    private static final String FLD_MEDIA = "media";
    private static final String FLD_STYLE = "style";
    private static final String FLD_ELEMENTS = "elements"; // card, list
    private static final String FLD_BUTTONS = "buttons"; // buttons, quick_buttons

    /**
     * Values stored in the type field; autodetectType can return any of them except list.
     */
    public static final String MESSAGE_TYPE_TEXT = "text";
    public static final String MESSAGE_TYPE_IMAGE = "image";
    public static final String MESSAGE_TYPE_VIDEO = "video";
    public static final String MESSAGE_TYPE_AUDIO = "audio";

    public static final String MESSAGE_TYPE_CARD = "card";
    public static final String MESSAGE_TYPE_LIST = "list";

    public static final String MESSAGE_TYPE_QUICK_BUTTONS = "quick_buttons";
    public static final String MESSAGE_TYPE_BUTTONS = "buttons";

    public static final String MESSAGE_TYPE_COMMAND = "command";

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public BotOutMessageBody() {
        super();
        // A new body gets an id but no type, because detecting now would see an empty message;
        // type() infers it on first read, after content has been added.
        this.builderBodyId(RandomUtils.randomUUID());
    }

    public BotOutMessageBody(Object item) {
        super(item);
        // An id already present in the input is kept, so a body rebuilt from JSON keeps its
        // identity.
        if (!super.has(FLD_BUILDER_BODY_ID)) {
            this.builderBodyId(RandomUtils.randomUUID());
        }
        // Detection runs only when the input lacks a type, so a stored type wins over
        // content-based detection.
        if (!super.has(FLD_TYPE)) {
            this.type(autodetectType());
        }
    }

    // ------------------------------------------------------------------------
    //                      p r o p e r t i e s
    // ------------------------------------------------------------------------

    public String builderBodyId() {
        return super.getString(FLD_BUILDER_BODY_ID);
    }

    public BotOutMessageBody builderBodyId(String value) {
        super.put(FLD_BUILDER_BODY_ID, value);
        return this;
    }

    public String type() {
        // The type is detected lazily and stored on first read, so once a value is stored, later
        // edits to text, media or elements no longer change it; type(String) overrides it.
        if (!super.has(FLD_TYPE)) {
            super.put(FLD_TYPE, autodetectType());
        }
        return super.getString(FLD_TYPE);
    }

    public BotOutMessageBody type(String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      s t y l e
    // ------------------------------------------------------------------------

    public String style() {
        return super.getString(FLD_STYLE);
    }

    public BotOutMessageBody style(String value) {
        super.put(FLD_STYLE, value);
        return this;
    }

    // ------------------------------------------------------------------------
    //                      t e x t
    // ------------------------------------------------------------------------

    public String text() {
        return super.getString(FLD_TEXT);
    }

    public BotOutMessageBody text(String value) {
        super.put(FLD_TEXT, value);
        return this;
    }

    public BotOutMessageBody textAddLn(String[] values) {
        // Lines are appended in array order through the single-line overload, each on its own
        // line.
        for (String line : values) {
            this.textAddLn(line);
        }
        return this;
    }

    public BotOutMessageBody textAddLn(String value) {
        // A newline is inserted only when the current text has content, e.g. "Hi" plus "there"
        // gives "Hi\nthere"; otherwise the value replaces the text.
        String text = (StringUtils.hasText(this.text()) ? this.text() + "\n" + value : value);
        return this.text(text);
    }


    // ------------------------------------------------------------------------
    //                      m e d i a
    // ------------------------------------------------------------------------

    public String media() {
        return super.getString(FLD_MEDIA);
    }

    public BotOutMessageBody media(String value) {
        super.put(FLD_MEDIA, value);
        return this;
    }

    public String mediaType() {
        return MediaTypeUtils.typeOf(this.media());
    }

    // ------------------------------------------------------------------------
    //                      u t i l i t y
    // ------------------------------------------------------------------------

    public boolean isText() {
        // Command text does not count as text, which keeps commands ahead of text in
        // autodetectType.
        return StringUtils.hasText(this.text()) && !this.isValidCommand();
    }

    public boolean isCommand() {
        return this.isValidCommand();
    }

    public boolean isMedia() {
        return StringUtils.hasText(this.media());
    }

    public boolean isCompound() {
        // Counts raw array entries, strings included, so a body can be compound even when
        // elements() yields no wrappers.
        return this.countElements() > 0;
    }

    public boolean hasElements() {
        return this.countElements() > 0;
    }

    public int countElements() {
        // Reading the count goes through elementsArray, which can store an empty elements array
        // when none was there.
        final JSONArray btn_array = this.elementsArray();
        return CollectionUtils.size(btn_array);
    }

    // ------------------------------------------------------------------------
    //                      e l e m e n t s
    // ------------------------------------------------------------------------

    public Object elementsObject() {
        return super.get(FLD_ELEMENTS);
    }

    public JSONArray elementsArray() {
        // When getJSONArray yields null, an empty array is stored first, so appending callers need
        // no null check.
        if (null == super.getJSONArray(FLD_ELEMENTS)) {
            super.put(FLD_ELEMENTS, new JSONArray());
        }
        return super.getJSONArray(FLD_ELEMENTS);
    }

    public BotOutMessageBody elements(JSONArray value) {
        super.put(FLD_ELEMENTS, value);
        return this;
    }

    public BotOutElement[] elements() {
        final List<BotOutElement> result = new LinkedList<>();
        // Only JSONObject entries become BotOutElement wrappers; e.g. ["x", {"title":"T"}] counts
        // 2 elements but yields one wrapper.
        final JSONArray btn_array = this.elementsArray();
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            if (item instanceof JSONObject) {
                result.add(new BotOutElement((JSONObject) item));
            }
        });
        return result.toArray(new BotOutElement[result.size()]);
    }

    public BotOutMessageBody addElement(BotOutElement item) {
        this.elementsArray().put(item.json());
        return this;
    }

    public BotOutMessageBody addElements(final Collection<BotOutElement> items) {
        for (final BotOutElement item : items) {
            this.elementsArray().put(item.json());
        }
        return this;
    }

    public BotOutMessageBody addElements(JSONArray items) {
        // Null and empty arrays are ignored; JsonItem entries are stored as their JSON, strings
        // and JSONObjects as they are, and other values such as numbers are dropped.
        if ((null != items) && (items.length() > 0)) {
            for (int i = 0; i < items.length(); i++) {
                final Object item = items.get(i);
                if (item instanceof JsonItem) {
                    this.elementsArray().put(((JsonItem) item).json());
                } else if ((item instanceof String) || (item instanceof JSONObject)) {
                    this.elementsArray().put(item);
                }
            }
        }
        return this;
    }

    // ------------------------------------------------------------------------
    //                      b u t t o n s
    // ------------------------------------------------------------------------

    public int countButtons() {
        // Counting goes through buttonsArray, which adds an empty buttons field when missing, so
        // hasButtonsField is true afterwards.
        final JSONArray btn_array = this.buttonsArray();
        return CollectionUtils.size(btn_array);
    }

    public Object buttonsObject() {
        return super.get(FLD_BUTTONS);
    }

    public JSONArray buttonsArray() {
        if (!super.has(FLD_BUTTONS)) {
            super.put(FLD_BUTTONS, new JSONArray());
        }
        return super.getJSONArray(FLD_BUTTONS);
    }

    public BotOutMessageBody buttons(JSONArray value) {
        super.put(FLD_BUTTONS, value);
        return this;
    }

    public BotOutButton[] buttons() {
        final List<BotOutButton> result = new LinkedList<>();
        // String entries stored by addButtonsMisc or addButtons(JSONArray) are skipped; only
        // JSONObject entries are wrapped.
        final JSONArray btn_array = this.buttonsArray();
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            if (item instanceof JSONObject) {
                result.add(new BotOutButton((JSONObject) item));
            }
        });
        return result.toArray(new BotOutButton[result.size()]);
    }

    public BotOutMessageBody addButton(BotOutButton item) {
        this.buttonsArray().put(item.json());
        return this;
    }

    public BotOutMessageBody addButtons(final Collection<BotOutButton> items) {
        for (final BotOutButton item : items) {
            this.buttonsArray().put(item.json());
        }
        return this;
    }

    public BotOutMessageBody addButtonsMisc(final Collection<Object> items) {
        for (final Object item : items) {
            if (item instanceof JsonItem) {
                this.buttonsArray().put(((JsonItem) item).json());
            } else if ((item instanceof String) || (item instanceof JSONObject)) {
                this.buttonsArray().put(item);
            }
        }
        return this;
    }

    public BotOutMessageBody addButtons(JSONArray items) {
        // Expects a non-null array; entries are filtered the same way as in addButtonsMisc.
        for (int i = 0; i < items.length(); i++) {
            final Object item = items.get(i);
            if (item instanceof JsonItem) {
                this.buttonsArray().put(((JsonItem) item).json());
            } else if ((item instanceof String) || (item instanceof JSONObject)) {
                this.buttonsArray().put(item);
            }
        }
        return this;
    }

    public boolean hasButtons() {
        return this.countButtons() > 0;
    }

    public boolean hasButtonsField() {
        // Checks only that the field exists, so an empty buttons array counts here but not in
        // hasButtons.
        return super.has(FLD_BUTTONS);
    }

    public boolean allButtonsWithPayload() {
        // False with no buttons; otherwise every wrapped button payload must be plain text with no
        // protocol, e.g. "YES" and "NO" pass while "tel:123" fails.
        if (this.hasButtons()) {
            final BotOutButton[] buttons = this.buttons();
            for (final BotOutButton button : buttons) {
                if (!button.payload().isText()) {
                    return false;
                }
            }
            // tutti con payload
            return true;
        }
        return false;
    }

    public boolean someButtonsWithUrl() {
        if (this.hasButtons()) {
            final BotOutButton[] buttons = this.buttons();
            for (final BotOutButton button : buttons) {
                if (StringUtils.hasLength(button.url())) {
                    // almeno uno ha url
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private String autodetectType() {
        // The first matching branch decides: command, then text, then media, then compound
        // content.
        if (this.isValidCommand()) {
            // command
            return MESSAGE_TYPE_COMMAND;
        } else if (this.isText()) {
            // text
            return MESSAGE_TYPE_TEXT;
        } else if (this.isMedia()) {
            // image, audio, video
            final String media_type = this.mediaType();
            // A media kind other than video, image or audio ends at the final null return, and any
            // elements present are not examined.
            if (media_type.equalsIgnoreCase("video")) {
                return MESSAGE_TYPE_VIDEO;
            } else if (media_type.equalsIgnoreCase("image")) {
                return MESSAGE_TYPE_IMAGE;
            } else if (media_type.equalsIgnoreCase("audio")) {
                return MESSAGE_TYPE_AUDIO;
            }
        } else if (this.isCompound()) {
            // card, quick_buttons, buttons
            try {
                // Exceptions while reading elements are swallowed and leave the type null; an
                // array holding only strings gives no wrappers and also yields null.
                final BotOutElement[] elements = this.elements();
                if (elements.length <= 0) {
                    return null;
                }
                // Two or more elements always form a card, whatever their content.
                if (elements.length > 1) {
                    return MESSAGE_TYPE_CARD;
                }
                final BotOutElement element = elements[0];
                // A single element with a title plus text or media is a card, e.g. title "Offer"
                // with media set.
                if ((element.hasMedia() || element.hasText()) && element.hasTitle()) {
                    return MESSAGE_TYPE_CARD;
                }
                // hasButtonsField runs first because the later button checks add an empty buttons
                // field. With text or media, only plain-text payloads and no url, the result is
                // quick_buttons, e.g. text "Pick one" with payloads "YES" and "NO"; a button with
                // a url makes it buttons.
                if (element.hasButtonsField() && (element.buttonsObject() instanceof JSONArray)) {
                    // card con buttons
                    if ((element.hasText() || element.hasMedia()) && element.allButtonsWithPayload() && !element.someButtonsWithUrl()) {
                        // quick_buttons
                        return MESSAGE_TYPE_QUICK_BUTTONS;
                    }
                    // buttons
                    return MESSAGE_TYPE_BUTTONS;
                }
            } catch (Throwable ignored) {
            }
        }
        // Reached by unknown media kinds, single elements matching no rule, swallowed exceptions
        // and bodies with no text, media or elements.
        return null;
    }

    private boolean isValidCommand() {
        // Reads the raw type field instead of calling type(), which would run detection and
        // recurse back here.
        final String text = super.getString(FLD_TEXT);
        final String type = super.getString(FLD_TYPE);
        // An explicit command type is enough even with empty text; otherwise BotOutCommandHelper
        // must recognise the text.
        return MESSAGE_TYPE_COMMAND.equalsIgnoreCase(type) || this.isValidCommand(text);
    }

    private boolean isValidCommand(String text) {
        return StringUtils.hasText(text) && BotOutCommandHelper.isCommand(text);
    }

}
