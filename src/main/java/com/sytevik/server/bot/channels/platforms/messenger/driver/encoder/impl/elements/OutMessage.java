/*
 * Wraps the message object of an outgoing send and reads and writes its text, metadata, attachment
 * and quick_replies fields. Quick replies live in a JSON array inside the wrapped object.
 * quickRepliesArray() creates that array on demand, addQuickReply appends to it, and
 * quickReplies() turns its entries into QuickReply wrappers. Counting or listing replies therefore
 * adds an empty quick_replies array when none is stored.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.Attachment;
import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.QuickReply;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class OutMessage extends JsonItem {

    // text
    // Text of the message.

    // quick_replies
    // Array containing Quick Replies Object.
    // Each quick reply offers a button that, when tapped, instantly sends a
    // message to the Page on behalf of the person who tapped it.

    // attachment
    // Attachment object for the message.

    // metadata
    // Optional
    // A custom string that will be sent directly to your webhook to
    // identify this message object.

    private static final String FLD_TEXT = "text";
    private static final String FLD_ATTACHMENT = "attachment";
    private static final String FLD_QUICK_REPLIES = "quick_replies";
    private static final String FLD_METADATA = "metadata";

    public OutMessage(JSONObject item) {
        super(item);
    }

    /**
     * Looks only at the text field, through StringUtils.hasText, so a message that carries just an
     * attachment answers false.
     */
    public boolean isTextMessage() {
        return StringUtils.hasText(text());
    }

    public String text() {
        return super.getString(FLD_TEXT);
    }

    public OutMessage text(String value) {
        super.put(FLD_TEXT, value);
        return this;
    }

    public String metadata() {
        return super.getString(FLD_METADATA);
    }

    public OutMessage metadata(String value) {
        super.put(FLD_METADATA, value);
        return this;
    }

    /**
     * Goes through quickRepliesArray(), so even a false answer leaves an empty quick_replies array
     * in the JSON.
     */
    public boolean hasQuickReplies() {
        return countQuickReplies() > 0;
    }

    public int countQuickReplies() {
        return CollectionUtils.size(quickRepliesArray());
    }

    public JSONArray quickRepliesArray() {
        // When getJSONArray yields null, the field is first filled with a new empty array and then
        // read again, so callers get the stored array that later appends modify.
        if (null == super.getJSONArray(FLD_QUICK_REPLIES)) {
            super.put(FLD_QUICK_REPLIES, new JSONArray());
        }
        return super.getJSONArray(FLD_QUICK_REPLIES);
    }

    public OutMessage quickRepliesArray(JSONArray value) {
        super.put(FLD_QUICK_REPLIES, value);
        return this;
    }

    public QuickReply[] quickReplies() {
        List<QuickReply> result = new LinkedList<>();
        JSONArray btn_array = quickRepliesArray();
        // Non-object entries are skipped, so the result can be shorter than countQuickReplies();
        // the order follows the array.
        CollectionUtils.forEach(btn_array, (item, idx, key) -> {
            if (item instanceof JSONObject) {
                JSONObject json = (JSONObject) item;
                // The QuickReply constructor overwrites content_type with text, so the original
                // value is saved here and put back afterwards. For example, an entry with
                // content_type location keeps location, while an entry without a content_type ends
                // up stored with text.
                Object contentType = json.opt("content_type");
                result.add(new QuickReply(json));
                if (null != contentType) {
                    json.put("content_type", contentType);
                }
            }
        });
        return result.toArray(new QuickReply[result.size()]);
    }

    public OutMessage addQuickReply(QuickReply item) {
        this.quickRepliesArray().put(item.json());
        return this;
    }

    /**
     * The payload goes through QuickReply.payload(String), so it is stored Base64-encoded, and
     * content_type is text.
     */
    public OutMessage addQuickReply(String title, String payload) {
        return addQuickReply(new QuickReply()
                .title(title)
                .payload(payload));
    }

    public Attachment attachment() {
        // Returns null when no attachment object is stored, instead of creating one as message()
        // and recipient() do.
        JSONObject item = super.getJSONObject(FLD_ATTACHMENT);
        return null != item ?
                new Attachment(item) :
                null;
    }

    public OutMessage attachment(Attachment value) {
        super.put(FLD_ATTACHMENT, value.json());
        return this;
    }


}
