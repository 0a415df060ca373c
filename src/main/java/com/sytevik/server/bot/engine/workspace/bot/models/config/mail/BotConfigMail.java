/*
 * Wraps a bot's mail configuration JSON object and exposes three sections: an outgoing "send"
 * block, a named map of addresses, and an array of mail clients. The constructor substitutes an
 * empty object for null and then calls init. When no "send" block is present, init copies the
 * "connection" object from the global "mail.smtp" configuration, but only if that configuration is
 * enabled. The addresses and clients accessors create their section in the underlying JSON on
 * first access, so reading them also changes the stored object. Each accessor builds a fresh
 * wrapper around the stored JSON instead of keeping one in a field.
 */
package com.sytevik.server.bot.engine.workspace.bot.models.config.mail;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.Lyj;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.StringUtils;

public class BotConfigMail extends JsonItem {

    // region Fields

    private final String FLD_SEND = "send";
    private final String FLD_ADDRESSES = "addresses";
    private final String FLD_CLIENTS = "clients";

    // endregion

    // region Constructors

    public BotConfigMail(final JSONObject item) {
        super(null != item ? item : new JSONObject());
        init();
    }

    // endregion

    // region BotConfigMail

    public BotConfigMailSend send() {
        return new BotConfigMailSend(super.getJSONObject(FLD_SEND));
    }

    // region Adresses

    public JsonItem addressesObject() {
        // Inserting an empty object before reading means the JSON gains an "addresses" key even
        // from a read-only call such as first().
        if (!super.has(FLD_ADDRESSES)) super.put(FLD_ADDRESSES, new JSONObject());
        return new JsonItem(super.getJSONObject(FLD_ADDRESSES));
    }

    public String[] addresses() {
        return (String[]) addressesObject().values();
    }

    public String address(final String name) {
        return addressesObject().getString(name);
    }

    public String address(final int index) {
        return CollectionUtils.get(addresses(), index);
    }

    /**
     * Returns the entry at position 0 of the values array, or an empty string when the map has no
     * entries.
     */
    public String first() {
        if (addressesObject().lenght() > 0) return address(0);
        return "";
    }

    /**
     * Looks the address up by name and falls back to the first address when that entry has no
     * text. An empty map returns "" without looking up the name at all.
     */
    public String first(final String name) {
        if (addressesObject().lenght() > 0) {
            String result = addressesObject().getString(name);
            return StringUtils.hasText(result) ? result : address(0);
        }
        return "";
    }

    // endregion

    // region Clients

    public JSONArray clientsArray() {
        if (!super.has(FLD_CLIENTS)) super.put(FLD_CLIENTS, new JSONArray());
        return super.getJSONArray(FLD_CLIENTS);
    }

    /**
     * Wraps each array element in a BotConfigMailClient and collects the wrappers in a new list,
     * so adding to or removing from the returned list does not change the JSON array.
     */
    public Collection<BotConfigMailClient> clients() {
        JSONArray array = clientsArray();
        Collection<BotConfigMailClient> response = new LinkedList<>();
        CollectionUtils.forEach(array,
                item -> response.add(new BotConfigMailClient(item))
        );
        return response;
    }

    // endregion

    // endregion

    // region Privates

    private void init() {
        // Runs only when the item lacks a "send" block, so a configuration that defines its own
        // keeps it. If the global SMTP setting is disabled, nothing is written, and send() later
        // wraps whatever comes back for the absent key; BotConfigMailSend turns a null there into
        // an empty object.
        if (!super.has(FLD_SEND)) {
            try {
                final JsonWrapper config = new JsonWrapper(Lyj.getConfiguration(true).getJSONObject("mail.smtp"));
                final boolean enabled = config.deepBoolean("enabled");
                if (enabled) {
                    JSONObject connection = config.deepJSONObject("connection");
                    if (null != connection) {
                        // Stores the wrapper's json() form, so send() reads back the same object
                        // layout it would get from a locally defined block.
                        super.put(FLD_SEND, new BotConfigMailSend(connection).json());
                    } else {
                        super.put(FLD_SEND, new JSONObject());
                    }
                }
            } catch (Throwable t) {
                // Any failure while reading the global configuration is logged through error and
                // construction continues.
                super.error("", t);
            }
        }
    }

    // endregion

}
