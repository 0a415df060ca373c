/*
 * Wraps one bot user's stored subscriber record, reading and writing its enabled flag and its tags
 * through the subscriber service of the current bot. Every public member goes through the private
 * model lookup, which builds the record id from the bot id and the profile key. Reads (except
 * hasTag) look the record up without creating it, while writes and hasTag ask for it to be created
 * when absent. Each mutator changes the record in memory and then upserts the whole record. Most
 * members catch every Throwable and fall back to false, an empty result or doing nothing, but the
 * two addTags overloads and removeTags let exceptions propagate.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.subscriptions;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotUserProfile;
import com.sytevik.server.persistence.storebot.model.ModelSubscriber;
import com.sytevik.server.persistence.storebot.service.ServiceSubscriber;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.utils.Converter;

public class BotUserSubscription {

    // -------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------

    private final BotUserProfile _profile;
    private final Bot _bot;

    // -------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------

    public BotUserSubscription(Bot bot, BotUserProfile profile) {
        _bot = bot;
        _profile = profile;
    }

    // -------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------

    @Override
    public String toString() {
        // Looks up without creating, so printing never makes a record; with no record it prints a
        // blank ModelSubscriber instead.
        ModelSubscriber model = model(false);
        return null != model ? model.toString() : new ModelSubscriber().toString();
    }

    /**
     * Returns false both when no record exists and when the lookup or the model check throws.
     */
    public boolean isInitialized() {
        try {
            ModelSubscriber model = model(false);
            if (null == model) {
                return false;
            }
            return model.isInitialized();
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean getEnabled() {
        try {
            ModelSubscriber model = model(false);
            if (null == model) {
                return false;
            }
            // A record with the enabled flag set but an empty tag list still counts as disabled,
            // so enabling needs at least one tag to take effect.
            return model.enabled() && model.tagsList().size() > 0;
        } catch (Throwable e) {
            return false;
        }
    }

    public void setEnabled(boolean value) {
        try {
            // Passing true creates the record if it is missing, so the very first call for a user
            // can enable them.
            ModelSubscriber model = model(true);
            if (null != model) {
                model.enabled(value);
                String channel = _profile.profile().channel();
                String channel_id = _profile.profile().channelId();

                // aggiungo il channel id come tag di default
                model.addTag(channel_id);

                // se sono in modalita enabled, setto anche
                // alcune informazioni di invio del messaggio
                if (value) {
                    // The send language and channel details are written only when enabling;
                    // disabling keeps the previous values. The channel id tag added just above is
                    // added in both cases.
                    model.lang(_profile.profile().lang());
                    model.channel(channel);
                    model.channelId(channel_id);
                }
                // salvo
                service().upsert(model);
            }
        } catch (Throwable e) {
            // ok
        }
    }

    /**
     * Returns the model's own list when a record exists, and a fresh empty list when there is no
     * record or the lookup fails.
     */
    public Collection<String> getTagsList() {
        try {
            ModelSubscriber model = model(false);
            if (null != model) {
                return model.tagsList();
            }
        } catch (Throwable e) {
            // ok
        }
        return new ArrayList<>();
    }

    public String[] getTags() {
        try {
            ModelSubscriber model = model(false);
            if (null != model) {
                return model.tags();
            }
        } catch (Throwable e) {
            // ok
        }
        return new String[0];
    }

    public void setTags(Object value) {
        try {
            ModelSubscriber model = model(true);
            if (null != model) {
                // Any value the Converter accepts is turned into a JSONArray, which replaces the
                // whole tag set before the record is saved.
                JSONArray converted = Converter.toJsonArray(value);
                model.tags(converted);
                service().upsert(model);
            }
        } catch (Throwable e) {
            // ok
        }
    }

    /**
     * Verifica che in uno dei tag corrisponda il tag passato
     *
     * @param value tag da verificare
     * @param exact_match se true effettua il confronto con tag xxx.yyy
     *                 se false effettua il solo confronto con il primo noe del tag es. xxx
     * @return true/false
     */
    public boolean hasTag(String value, boolean exact_match) {
        try {
            // Uses force_create true, so even a read-only check can go through getOrCreate for a
            // user who has no record yet.
            ModelSubscriber model = model(true);
            if (null == model) {
                return false;
            }
            return model.hasTag(value, exact_match);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Has no try block, so a failure in tag conversion or in upsert reaches the caller; a null
     * collection does nothing, and the record is saved once after all tags are added.
     */
    public void addTags(Collection<Object> values) {
        if (null != values) {
            ModelSubscriber model = model(true);
            if (null != model) {
                for (Object value : values) {
                    model.addTag(StringUtils.toString(value));
                }
                service().upsert(model);
            }
        }
    }

    public void removeTags(Collection<Object> values) {
        if (null != values) {
            ModelSubscriber model = model(true);
            if (null != model) {
                for (Object value : values) {
                    model.removeTag(StringUtils.toString(value), false);
                }
                service().upsert(model);
            }
        }
    }

    /**
     * Accepts any value that Converter.toStringArray can turn into a string array, such as a
     * script array, and adds each element before a single save.
     */
    public void addTags(Object values) {
        if (null != values) {
            ModelSubscriber model = model(true);
            if (null != model) {
                String[] array = Converter.toStringArray(values);
                for (String value : array) {
                    model.addTag(value);
                }
                service().upsert(model);
            }
        }
    }

    public void addTag(Object value) {
        try {
            ModelSubscriber model = model(true);
            if (null != model) {
                model.addTag(StringUtils.toString(value));
                service().upsert(model);
            }
        } catch (Throwable e) {
            // ok
        }
    }

    public void removeTag(Object value) {
        try {
            ModelSubscriber model = model(true);
            if (null != model) {
                model.removeTag(StringUtils.toString(value), false);
                service().upsert(model);
            }
        } catch (Throwable e) {
            // ok
        }
    }

    /**
     * Fetched on every call, keyed by the bot id, so each bot reads and writes its own subscriber
     * store.
     */
    private ServiceSubscriber service() {
        String bot_id = _bot.id();
        return ServiceSubscriber.instance(bot_id);
    }

    /**
     * First reads the record by the id built from the bot id and the user key. Only when it is
     * missing and force_create is true does it call getOrCreate, which also gets the platform bot
     * id and the language. Any exception, or a null profile, yields null, so callers treat
     * failures the same as a missing record.
     */
    private ModelSubscriber model(boolean force_create) {
        try {
            if (null == _profile) {
                return null;
            }
            String bot_id = _bot.id();
            String user_id = _profile.profile().key();
            String lang = _profile.profile().lang();
            String platform_bot_id = platformBotId();
            String id = ModelSubscriber.buildId(bot_id, user_id);
            ModelSubscriber response = service().getById(id);
            if (null == response && force_create) {
                response = service().getOrCreate(bot_id, platform_bot_id, user_id, lang);
            }
            return response;
        } catch (Throwable e) {
            return null;
        }
    }

    private String platformBotId() {
        // Returns the bot's uid, or an empty string when there is no bot.
        return null != _bot ? _bot.uid() : "";
    }
}
