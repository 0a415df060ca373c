/*
 * Fills JSON message templates with data records, producing the JSON array of messages a bot
 * sends. lookup turns a template description into a stored template, fetched by URI, or into a
 * template item whose template is always an array. Every public merge overload funnels into
 * mergeData, which walks the template array and, depending on the repeat mode, merges whole items
 * per record or rebuilds the elements or buttons of one item from a header, a single repeatable
 * entry and a footer. When the data has no further page, prev/next navigation buttons are stripped
 * from the last template item. Optional callbacks receive each built message and each generated
 * element or button.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements;

import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutButton;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;
import com.sytevik.server.bot.engine.utils.TemplateUtils;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataWrapper;
import com.sytevik.server.bot.engine.workspace.bot.models.template.BotTemplateItem;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotBlocksTemplate extends AbstractBotBlocks<JSONObject> {

    // region Constants

    private static final String PATH = "blocks_template";

    /**
     * Boolean flags on an element or button that split reads to keep it fixed before or after the
     * repeated entries.
     */
    private static final String FLD_IS_HEADER = "is_header";
    private static final String FLD_IS_FOOTER = "is_footer";

    /**
     * Repeat modes. With "elements" or "buttons" the entries inside one message are repeated per
     * record, with "template" whole items are repeated, and with "none" every item is merged in
     * place.
     */
    private static final String REPEAT_ELEMENTS = "elements";
    private static final String REPEAT_BUTTONS = "buttons";
    private static final String REPEAT_TEMPLATE = "template";
    private static final String REPEAT_NONE = "none";

    // endregion

    public BotBlocksTemplate(Bot bot) {
        super(bot, PATH);
    }

    public JSONObject lookup(JSONObject data) {
        return this.lookup(new JsonItem(data));
    }

    /**
     * A string template is taken as the URI of a stored template and returned as stored. An inline
     * object or array yields a new item that keeps the repeat mode and always holds its template
     * as an array.
     */
    public JSONObject lookup(JsonItem data) {
        BotTemplateItem titem = new BotTemplateItem(data);
        Object value;
        //
        value = titem.template();
        if (value instanceof String) {
            // a string is treated as the URI of a stored template
            return super.get(BotUri.create((String) value));
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            BotTemplateItem response = new BotTemplateItem();
            response.repeat(titem.repeat());
            // check the internal array
            if (value instanceof JSONArray) {
                response.template((JSONArray) value);
            } else {
                // A single inline object is wrapped, so mergeData can always iterate an array.
                JSONArray array = new JSONArray();
                array.put(value);
                response.template(array);
            }
            return response.json();
        }
        // Any other value, such as a missing template or a number, gives null.
        return null;
    }

    /**
     * @param datablock_id datasource_id
     */
    public JSONArray merge(String datablock_id, JSONObject template, BotDataWrapper data) {
        // Unlike the overload with callbacks, this one checks neither argument for null, and no
        // callbacks are passed. Whether more data follows comes from the wrapper.
        return this.mergeData(
                datablock_id,
                new BotTemplateItem(template),
                data.list(),
                data.hasNext(),
                null,
                null
        );
    }

    public JSONArray merge(String datablock_id, JSONObject template, BotDataWrapper data, MessageCallback callback, MessageElementCallback callback_element) {
        // A null template or data gives null instead of a merge.
        if (null == template || null == data) {
            return null;
        } else {
            return this.mergeData(
                    datablock_id,
                    new BotTemplateItem(template),
                    data.list(),
                    data.hasNext(),
                    callback,
                    callback_element
            );
        }
    }

    /**
     * Merge data from data_lookup with given template.
     *
     * @param template_uri
     * @param data_lookup  BotDataList formatted
     * @return the template data merged
     */
    public JSONArray merge(String template_uri, JSONArray data_lookup) {
        return merge(template_uri, data_lookup, "");
    }

    /**
     * Merge data from data_lookup with the template found at given uri
     *
     * @param template_uri        the uri of the template
     * @param data_lookup         an array of data formatted by BotDataList
     * @param button_to_remove_id if set, used as datablock id for the merge
     * @return the data merged
     */
    public JSONArray merge(String template_uri, JSONArray data_lookup, String button_to_remove_id) {
        // The template is resolved by URI, and the overload below returns null if that yields no
        // template.
        JSONObject template = super.get(BotUri.create(template_uri));
        return merge(template, data_lookup, button_to_remove_id);
    }

    /**
     * Merge data from data_lookup with given template
     *
     * @param template            the template to use as base for data merge
     * @param data_lookup         an array of data formatted by BotDataList
     * @param button_to_remove_id if set, used as datablock id for the merge
     * @return the data merged
     */
    public JSONArray merge(JSONObject template, JSONArray data_lookup, String button_to_remove_id) {
        if (null == template || null == data_lookup) {
            return null;
        } else {
            BotDataList list = new BotDataList(data_lookup);
            // The id also decides has_next. A non-empty id passes has_next as true, and an empty
            // id passes an empty id, so in both cases the prev/next button removal in mergeData is
            // never reached through this overload.
            boolean has_button = StringUtils.hasText(button_to_remove_id);
            return mergeData(
                    has_button ? button_to_remove_id : "",
                    new BotTemplateItem(template),
                    list.toList(),
                    has_button,
                    null,
                    null
            );
        }
    }

    // region Private

    private JSONArray mergeData(String datablock_id,
                                BotTemplateItem template_item,
                                Collection<JsonItem> list,
                                boolean has_next,
                                MessageCallback callback_message,
                                MessageElementCallback callback_element) {

        // Builds the output array in template order. The repeat mode, the index of the item to
        // repeat and the datasource name are read once, before the loop.
        final JSONArray response = new JSONArray();
        final String repeat_field = template_item.repeat();
        final int template_index = template_item.index();
        final JSONArray template = template_item.templateArray();

        // get the datasource name
        String datasource_name = super.bot().blocksData()
                .fldDatasource(datablock_id);

        // Each template entry is handled inside its own try, so a failure on one entry is logged
        // and the remaining entries are still merged.
        CollectionUtils.forEach(template, (item, index, key) -> {
            try {
                // Entries that are not JSON objects are skipped and never reach the output. Object
                // entries are deep-copied through their string form, so merging never alters the
                // template.
                if (item instanceof JSONObject) {
                    // clone Json Object
                    JSONObject item_clone = new JSONObject(item.toString());
                    //
                    if (repeat_field.equals(REPEAT_NONE)) {
                        // Merge static items with data
                        JSONObject clone = item_clone;
                        // Each merge takes the previous result as its input, so one item is merged
                        // with every record in turn and the output holds one entry per template
                        // item.
                        for (JsonItem data : list) {
                            clone = mergeWithData(clone, data);
                        }
                        response.put(clone);
                    } else {
                        // we merge template & data
                        boolean is_to_repeat = repeat_field.equals(REPEAT_TEMPLATE) ||
                                        (template_index == index) ||
                                        (template_index > template.length()); // invalid index

                        // An item is repeated in "template" mode, when its position equals the
                        // template index, or when that index exceeds the array length. For a
                        // 3-item template, index 1 repeats only the second item, index 5 repeats
                        // all three, and index 3 repeats none.
                        if (is_to_repeat) {
                            //
                            if (repeat_field.equals(REPEAT_TEMPLATE)) {
                                // Each record yields one merged copy of the item.
                                for (JsonItem data : list) {
                                    response.put(mergeWithData(item_clone, data));
                                }
                            } else {
                                // item wich need sub looping
                                response.put(item_clone);
                                //
                                BotOutMessage message = new BotOutMessage(item_clone);
                                //
                                mergeItem(
                                        message,
                                        repeat_field,
                                        list,
                                        datablock_id,
                                        has_next,
                                        callback_element);
                                //
                                if (null != callback_message) {
                                    // The clone is appended first, and mergeItem then rebuilds the
                                    // elements or buttons of a message built over that same clone
                                    // object. The callback receives this message together with the
                                    // template and the item position.
                                    callback_message.handle(
                                            template,
                                            message,
                                            index);
                                }

                            }
                        } else {
                            // just append it without merge
                            response.put(item);
                            // if last record of the data, remove next/prev buttons
                            if ((index == template.length() - 1) &&
                                    !has_next && StringUtils.hasText(datablock_id)) {
                                // The original template object is wrapped here, not a clone.
                                // Buttons are removed only from the last item, only when no
                                // further data exists, and only when a datablock id is set.
                                BotOutMessage message = new BotOutMessage(((JSONObject) item));
                                //
                                removePrevNextButtons(datasource_name, message);
                                // callback for modifying message
                                if (null != callback_message) {
                                    callback_message.handle(template, message, index);
                                }
                            }

                        }

                    }
                }

            } catch (Throwable t) {
                // The error is logged and the loop moves on to the next template entry.
                super.error("mergeData", t);
            }
        });

        return response;
    }

    /**
     * Does nothing when the message has no elements, or when the repeat mode is neither "elements"
     * nor "buttons". Otherwise it replaces the element list, or each element's button list, with
     * header, one merged entry per record, and footer.
     */
    private void mergeItem(BotOutMessage message,
                           String repeat_field,
                           Collection<JsonItem> list,
                           String datablock_id,
                           boolean has_next,
                           MessageElementCallback callback) {
        JSONArray elements = message.elementsArray();
        if (elements.length() > 0) {
            //
            if (repeat_field.equals(REPEAT_ELEMENTS)) {
                // get header/template/footer
                TemplateElements splitted = split(elements);
                //
                if (null != splitted.template) {
                    // The elements are cleared and refilled in the order header, generated
                    // elements, footer. Non-object entries that split skipped are therefore
                    // dropped.
                    message.elements(new JSONArray());
                    //
                    message.addElements(splitted.header);
                    //
                    BotOutElement tpl_element = new BotOutElement(splitted.template);
                    //
                    message.addElements(createElements(
                            tpl_element,
                            list,
                            callback));
                    //
                    message.addElements(splitted.footer);
                } else {
                    // report problem, because some elements may not be created
                    super.bot().programLogger().error(getClass().getSimpleName() + "[mergeItem]",
                            "REPEATABLE 'ELEMENT' NOT FOUND IN TEMPLATE: '%s'", message);
                }
            } else if (repeat_field.equals(REPEAT_BUTTONS)) {
                // loop all given elements
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject raw_element = elements.optJSONObject(i);
                    if (null != raw_element) {
                        // loop element buttons
                        BotOutElement element = new BotOutElement(raw_element);
                        //
                        if (element.hasButtons()) {
                            // Each element is handled on its own, so every element that has
                            // buttons gets its own header, repeated button and footer.
                            TemplateElements splitted = split(element.buttonsArray());
                            //
                            if (null != splitted.template) {
                                element.buttons(new JSONArray());
                                //
                                element.addButtons(splitted.header);
                                //
                                BotOutButton tpl_button = new BotOutButton(splitted.template);
                                //
                                element.addButtons(createButtons(
                                        tpl_button,
                                        list,
                                        callback));
                                //
                                element.addButtons(splitted.footer);
                            } else {
                                // report problem, because some buttons may not be created
                                super.bot().programLogger().error(getClass().getSimpleName() + "[mergeItem]",
                                        "REPEATABLE 'BUTTON' NOT FOUND IN TEMPLATE: '%s'", message);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * With two or more entries, flagged entries go to header or footer. The first unflagged entry
     * becomes the template, and any later unflagged entries go to the footer. For example,
     * [H(is_header), A, B, F(is_footer)] gives header [H], template A and footer [B, F].
     */
    private TemplateElements split(JSONArray elements) {
        TemplateElements response = new TemplateElements();
        response.header = new JSONArray();
        response.footer = new JSONArray();
        //
        int len = elements.length();
        if (len > 1) {
            for (int i = 0; i < len; i++) {
                JSONObject raw_item = elements.optJSONObject(i);
                if (null != raw_item) {
                    JsonItem item = new JsonItem(raw_item);
                    if (item.has(FLD_IS_HEADER) && item.getBoolean(FLD_IS_HEADER))
                        response.header.put(raw_item);
                    else if (item.has(FLD_IS_FOOTER) && item.getBoolean(FLD_IS_FOOTER))
                        response.footer.put(raw_item);
                    else if (i == 0)
                        response.template = raw_item;
                    else if (null == response.template) {
                        response.template = raw_item;
                    } else {
                        response.footer.put(raw_item);
                    }
                }
            }
        } else if (elements.length() == 1) {
            // A single entry always becomes the template, even if it carries a header or footer
            // flag.
            response.template = elements.getJSONObject(0);
        }
        return response;
    }

    /**
     * Merges the template element once per record. The index passed to the callback counts
     * records, not output entries, because it also advances when a merge fails or gives null. If
     * the second of three records throws, the output has two entries and the callback sees the
     * indexes 0 and 2.
     */
    private JSONArray createElements(BotOutElement tpl_element,
                                     Collection<JsonItem> list,
                                     MessageElementCallback callback) {

        final JSONArray response = new JSONArray();
        final AtomicInteger aindex = new AtomicInteger(0);
        list.forEach(item -> {
            try {
                JSONObject merged = mergeWithData(tpl_element.json(), item);
                if (null != merged) {
                    response.put(merged);
                    if (null != callback) {
                        callback.handle(list, merged, aindex.get());
                    }
                }
            } catch (Throwable t) {
                super.bot().programLogger().error("createElements", t);
            }
            aindex.incrementAndGet();
        });
        return response;
    }

    /**
     * Same per-record loop as createElements, applied to a template button. Failures are logged,
     * and the index still advances past them.
     */
    private JSONArray createButtons(BotOutButton tpl_button,
                                    Collection<JsonItem> list,
                                    MessageElementCallback callback) {
        final JSONArray response = new JSONArray();
        final AtomicInteger aindex = new AtomicInteger(0);
        list.forEach(item -> {
            try {
                JSONObject merged = mergeWithData(tpl_button.json(), item);
                if (null != merged) {
                    response.put(merged);
                    if (null != callback) {
                        callback.handle(list, merged, aindex.get());
                    }
                }
            } catch (Throwable t) {
                super.bot().programLogger().error("createButtons", t);
            }
            aindex.incrementAndGet();
        });
        return response;
    }

    /**
     * Substitution works on the serialized text, and the result is parsed again, so the returned
     * object is new and the template stays as it was.
     */
    private static JSONObject mergeWithData(JSONObject template, JsonItem data) {
        String merged_json = TemplateUtils.mergeWithDataset(template.toString(), data);
        return new JSONObject(merged_json);
    }

    // region Buttons

    /**
     * Remove buttons previous/next which has same uri root of the datasource
     *
     * @param datasource_name name of the datasource
     * @param message         our message
     * @return true if any button was removed
     */
    private static boolean removePrevNextButtons(String datasource_name, BotOutMessage message) {
        // The buttons of each element are scanned, and the scan returns after the first element in
        // which any button was removed, so later elements keep their prev/next buttons.
        BotOutElement[] elements = message.elements();
        for (BotOutElement element : elements) {
            //
            if (element.countButtons() > 0) {
                //
                JSONArray buttons = element.buttonsArray();
                int len = buttons.length() - 1;
                boolean found = false;
                //
                for (int i = len; i > -1; i--) {
                    // Iterating from the end lets remove(i) shift only entries that have already
                    // been checked.
                    BotOutButton button = new BotOutButton(buttons.getJSONObject(i));
                    //
                    if (isNextButton(datasource_name, button) || isPrevButton(datasource_name, button)) {
                        buttons.remove(i);
                        found = true;
                    }
                }
                //
                if (found) return true;
            }

        }
        return false;
    }

    /**
     * A button counts as "next" when its payload URI root, or its action target, matches the given
     * name ignoring case. A matching payload with no parameters is treated as next, and one with
     * parameters is decided by the parsed action.
     */
    private static boolean isNextButton(String datablock_id, BotOutButton button) {
        String payload = button.payload().text();
        if (StringUtils.hasText(payload)) {
            //
            BotUri uri_payload = new BotUri(payload);
            String root = uri_payload.root();
            String target = uri_payload.hasAction() ?
                    uri_payload.action().target() : "";
            //
            if (root.equalsIgnoreCase(datablock_id) ||
                    target.equalsIgnoreCase(datablock_id)) {
                //
                if (uri_payload.params().isEmpty()) {
                    // next if without params
                    return true;
                } else {
                    BotUriAction action = new BotUriAction(uri_payload.params());
                    return action.isNext();
                }
            }
        }
        return false;
    }

    /**
     * Uses the same matching as isNextButton, except that a payload without parameters is never
     * treated as "previous".
     */
    private static boolean isPrevButton(String datablock_id, BotOutButton button) {
        String payload = button.payload().text();
        if (StringUtils.hasText(payload)) {
            //
            BotUri uri_payload = new BotUri(payload);
            String root = uri_payload.root();
            String target = uri_payload.hasAction() ?
                    uri_payload.action().target() : "";
            //
            if (root.equalsIgnoreCase(datablock_id) ||
                    target.equalsIgnoreCase(datablock_id)) {
                //
                if (!uri_payload.params().isEmpty()) {
                    BotUriAction action = new BotUriAction(uri_payload.params());
                    return action.isPrev();
                }
            }
        }
        return false;
    }

    // endregion

    // endregion

    // region Internal SubClasses

    @FunctionalInterface
    public interface MessageElementCallback {
        /**
         * Called once per generated element or button, with the full record collection, the merged
         * JSON and the record index.
         */
        void handle(Collection<JsonItem> collection, JSONObject element, int index);
    }

    @FunctionalInterface
    public interface MessageCallback {
        /**
         * Called with the whole template array, the message built for one template item, and that
         * item's position in the template.
         */
        void handle(JSONArray template, BotOutMessage message, int index);
    }

    /**
     * Result of split. The header and footer are never null, and the template stays null when no
     * entry qualifies.
     */
    private static class TemplateElements {
        JSONArray header;
        JSONObject template;
        JSONArray footer;
    }

    // endregion

}
