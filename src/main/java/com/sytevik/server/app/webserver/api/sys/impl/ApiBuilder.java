/*
 * Exposes HTTP handlers for editing chatbot definitions: the bots themselves, their per-language
 * text labels, synonyms, semantic keywords and domains, block groups and blocks. Every handler
 * follows one path. It reads the token from the request context and passes it to the inherited
 * auth check. Only inside that callback does it read request parameters, validate them, call a
 * singleton service or the builder helper, and write the outcome as JSON. Missing input goes to
 * writeErroMissingParams, an auth error to writeError unchanged, and any Throwable from the work
 * to writeError with a label naming the operation. Handlers keep no state of their own between
 * calls; persisted state lives behind the service singletons.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.app.webserver.api.AbstractApi;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessageBody;
import com.sytevik.server.persistence.global.builder.BuilderBotHelper;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBot;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlock;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlockGroup;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotI18n;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotI18nSynonym;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotSemanticDomain;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotSemanticKeywords;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBot;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotBlock;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotBlockGroup;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotI18n;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotI18nSynonyms;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotSemanticDomain;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotSemanticKeywords;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.network.URLUtils;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpServerContext;

/**
 * Each public method is a handler that receives a HttpServerContext and returns nothing. The
 * answer is written through the inherited writeJSON and writeError helpers, so a handler's result
 * is whatever it passes to those calls on each branch.
 */
public class ApiBuilder extends AbstractApi {


    // parameters
    private static final String PARAM_KEY = "key";
    /**
     * Carries a whole entity serialized as JSON text. Handlers check it with StringUtils.isJSON or
     * isJSONObject before handing it to a model constructor, so a plain string never reaches
     * parsing.
     */
    private static final String PARAM_ITEM = "item";
    /**
     * The array and callback parameters are alternatives in upsertBotI18nLanguage: the array holds
     * the data inline, while callback names a URL whose content is fetched and parsed as the same
     * JSON array.
     */
    private static final String PARAM_ARRAY = "array";
    private static final String PARAM_CALLBACK = "callback";
    private static final String PARAM_BOT_ID = "bot_id";
    private static final String PARAM_OWNER_ID = "owner_id";
    private static final String PARAM_USER_ID = "user_id";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_DESCRIPTION = "description";
    private static final String PARAM_TEMPLATE_ID = "template_id";
    private static final String PARAM_LANG = "lang";
    private static final String PARAM_VALUE = "value";
    private static final String PARAM_GROUP_ID = "group_id";
    /**
     * The expression, lang, pos, value and name constants serve twice. They name request
     * parameters, and they also name the stored fields passed to updateField in upsertBotKeyword
     * and upsertBotDomain, so renaming one changes both the API and the persisted field.
     */
    private static final String PARAM_EXPRESSION = "expression";
    private static final String PARAM_POS = "pos";
    private static final String PARAM_TYPE = "type";
    /**
     * Holds a JSON array that is parsed and handed unchanged to the relevant service's updatePos;
     * the element layout is defined by those services, not here.
     */
    private static final String PARAM_POS_ARRAY = "pos_array";
    private static final String PARAM_CHANNEL = "channel";
    /**
     * Channel token and uid values may each list several entries separated by commas; the handlers
     * split them into arrays before storing.
     */
    private static final String PARAM_CHANNEL_TOKEN = "channel_token";
    private static final String PARAM_CHANNEL_UID = "channel_uid";

    /**
     * Language code used as the fallback in newLabelBotI18n, and the language for which
     * newBotKeyword always creates a keyword row.
     */
    private static final String I18N_DEFAULT = "default";


    // publication
    public void publishBot(HttpServerContext context) {
        // The token is read outside the callback so the lambda can capture it as an effectively
        // final local; createBot and templateBotOnce also pass it on to the builder helper.
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            // A null err is the only condition for doing the work; every non-null err is written
            // back through writeError without reading any parameter.
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                // Only bot_id is validated; owner_id is forwarded to publish exactly as received,
                // which may be null or empty.
                String owner_id = super.getParam(context, PARAM_OWNER_ID);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        // BuilderResponse carries either an entity or a list of errors. A non-null
                        // entity is treated as success and written as is; otherwise the errors are
                        // joined into one message.
                        BuilderBotHelper.BuilderResponse response = BuilderBotHelper.instance().publish(owner_id, bot_id);
                        if (null != response.entity()) {
                            super.writeJSON(context, response.entity());
                        } else {
                            // StringUtils.toString turns the error collection into a single
                            // string, so the client receives one message even when publish
                            // reported several problems.
                            super.writeError(context, StringUtils.toString(response.errors()));
                        }
                    } catch (Throwable t) {
                        super.writeError(context, t, "deployBot");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    // bot
    public void getBot(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        // The bot is looked up by its bot id and the model object is written
                        // directly, leaving its serialization to writeJSON rather than calling
                        // json() as many other handlers do.
                        ModelBuilderBot item = ServiceBuilderBot.instance().getByBotId(bot_id);
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBot");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void createBot(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String owner_id = super.getParam(context, PARAM_OWNER_ID);
                String name = super.getParam(context, PARAM_NAME);
                String description = super.getParam(context, PARAM_DESCRIPTION);
                String template_id = super.getParam(context, PARAM_TEMPLATE_ID);
                // An owner is always required, plus either a name or a template. For example
                // owner_id=u1 with template_id=t1 and no name passes and clones, while owner_id=u1
                // alone is rejected.
                if (StringUtils.hasText(owner_id) && (StringUtils.hasText(name) || StringUtils.hasText(template_id))) {
                    try {
                        BuilderBotHelper.BuilderResponse response;
                        // When template_id is present the clone branch is taken even if a name was
                        // also sent, so the name then only labels the clone instead of triggering
                        // a fresh create.
                        if (StringUtils.hasText(template_id)) {
                            // Cloning receives the caller's token, the owner, the template, a
                            // fixed empty string as its fourth argument, and the optional name and
                            // description.
                            response = BuilderBotHelper.instance().clone(token, owner_id, template_id, "", name, description);
                        } else {
                            // Plain creation also receives the token, so both branches give the
                            // helper the same credentials that passed auth.
                            response = BuilderBotHelper.instance().create(token, owner_id, name, description);
                        }
                        if (null != response.entity()) {
                            super.writeJSON(context, response.entity());
                        } else {
                            super.writeError(context, StringUtils.toString(response.errors()));
                        }
                    } catch (Throwable t) {
                        super.writeError(context, t, "createBot");
                    }
                } else {
                    // All three names are listed together because the request can be satisfied in
                    // more than one way, and the client cannot tell from one name which was
                    // missing.
                    super.writeErroMissingParams(context, PARAM_OWNER_ID, PARAM_NAME, PARAM_TEMPLATE_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void templateBotOnce(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String owner_id = super.getParam(context, PARAM_OWNER_ID);
                String name = super.getParam(context, PARAM_NAME);
                String description = super.getParam(context, PARAM_DESCRIPTION);
                String template_id = super.getParam(context, PARAM_TEMPLATE_ID);
                // Unlike createBot, all three of owner, name and template are mandatory here.
                if (StringUtils.hasText(owner_id) && StringUtils.hasText(name) && StringUtils.hasText(template_id)) {
                    try {
                        // Looking up existing bots for this owner and template is what makes the
                        // call repeatable: a second call with the same pair returns the earlier
                        // clone instead of creating another.
                        Collection<ModelBuilderBot> array = ServiceBuilderBot.instance().getByOwnerIdAndTemplate(owner_id, template_id);
                        // A null result and an empty collection are both read as no existing
                        // clone.
                        if ((null == array) || (array.size() == 0)) {
                            BuilderBotHelper.BuilderResponse response;
                            response = BuilderBotHelper.instance().clone(token, owner_id, template_id, "", name, description);
                            if (null != response.entity()) {
                                super.writeJSON(context, response.entity());
                            } else {
                                super.writeError(context, StringUtils.toString(response.errors()));
                            }
                        } else {
                            // When several clones already exist, the first in the collection's
                            // iteration order is returned; which one that is depends on the order
                            // the service supplies.
                            super.writeJSON(context, array.iterator().next());
                        }
                    } catch (Throwable t) {
                        super.writeError(context, t, "templateBotOnce");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_OWNER_ID, PARAM_NAME, PARAM_TEMPLATE_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void upsertBot(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String str_item = super.getParam(context, PARAM_ITEM);
                // Only JSON shape is checked. Whether the parsed bot is inserted or replaces a
                // stored one is left to ServiceBuilderBot.upsert, and the saved model it returns
                // is what the client gets.
                if (StringUtils.isJSON(str_item)) {
                    try {
                        ModelBuilderBot item = ServiceBuilderBot.instance().upsert(
                                new ModelBuilderBot(str_item)
                        );
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "upsert");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_ITEM);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void updateBotChannelInfo(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String channel = super.getParam(context, PARAM_CHANNEL);
                String channel_token = super.getParam(context, PARAM_CHANNEL_TOKEN);
                String channel_uid = super.getParam(context, PARAM_CHANNEL_UID);
                // All four values must be present; there is no partial update of just tokens or
                // just uids in this handler.
                if (StringUtils.hasText(bot_id) && StringUtils.hasText(channel) &&
                        StringUtils.hasText(channel_token) && StringUtils.hasText(channel_uid)) {
                    try {
                        // Both lists are split on commas and passed by position. For example
                        // channel_uid "a,b" and channel_token "x,y" give uids [a,b] and tokens
                        // [x,y] for the one channel.
                        final String[] uids = StringUtils.split(channel_uid, ",");
                        final String[] tokens = StringUtils.split(channel_token, ",");
                        ModelBuilderBot item = ServiceBuilderBot.instance().updateChannelTokens(
                                bot_id,
                                channel,
                                uids,
                                tokens
                        );
                        // A null from updateChannelTokens means no bot was updated; throwing
                        // inside the try routes the bot_not_found message to writeError like any
                        // other failure.
                        if (null == item) {
                            throw new Exception("bot_not_found");
                        }
                        // return data
                        super.writeJSON(context, item.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "updateBotChannelInfo");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID, PARAM_CHANNEL, PARAM_VALUE);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void updateBotChannelToken(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String channel = super.getParam(context, PARAM_CHANNEL);
                String value = super.getParam(context, PARAM_VALUE);
                if (StringUtils.hasText(bot_id) && StringUtils.hasText(channel) && StringUtils.hasText(value)) {
                    try {
                        // This is a read-modify-write: load the bot, replace the entry for one
                        // channel in its tokens, save it, and answer with the saved copy.
                        ModelBuilderBot item = ServiceBuilderBot.instance().get(bot_id);
                        if (null == item) {
                            throw new Exception("bot_not_found");
                        }
                        // The value is split on commas, so "t1,t2" stores a two-element array
                        // under the channel name and replaces whatever that channel held before.
                        item.tokens().setValue(channel, StringUtils.split(value, ","));
                        // The local is reassigned to upsert's return so the response reflects what
                        // was stored rather than the in-memory edit.
                        item = ServiceBuilderBot.instance().upsert(item);

                        // return data
                        super.writeJSON(context, item.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "updateBotChannelToken");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID, PARAM_CHANNEL, PARAM_VALUE);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void updateBotChannelUid(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String channel = super.getParam(context, PARAM_CHANNEL);
                String value = super.getParam(context, PARAM_VALUE);
                if (StringUtils.hasText(bot_id) && StringUtils.hasText(channel) && StringUtils.hasText(value)) {
                    try {
                        // Same read-modify-write as updateBotChannelToken, but it edits the uid
                        // map of the bot instead of its tokens.
                        ModelBuilderBot item = ServiceBuilderBot.instance().get(bot_id);
                        if (null == item) {
                            throw new Exception("bot_not_found");
                        }
                        // A comma list in value becomes the array stored under the channel, e.g.
                        // "u1,u2" gives [u1,u2] for that channel.
                        item.uid().setValue(channel, StringUtils.split(value, ","));
                        item = ServiceBuilderBot.instance().upsert(item);

                        // return data
                        super.writeJSON(context, item.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "updateBotChannelUid");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID, PARAM_CHANNEL, PARAM_VALUE);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void removeBot(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String owner_id = super.getParam(context, PARAM_OWNER_ID);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        // The bot is loaded first for two reasons: delete needs the model's key
                        // rather than the raw request id, and the loaded model is echoed back
                        // after deletion.
                        ModelBuilderBot item = ServiceBuilderBot.instance().get(bot_id);
                        if (null == item) {
                            throw new Exception("Bot not found: " + bot_id);
                        }
                        // owner_id is optional here and forwarded as received, possibly null or
                        // empty.
                        BuilderBotHelper.instance().delete(owner_id, item.key());
                        // The response is the bot as it was read before deletion, so the client
                        // still sees the removed record's data.
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "removeBot");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void findByOwnerId(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String owner_id = super.getParam(context, PARAM_OWNER_ID);
                if (StringUtils.hasText(owner_id)) {
                    try {
                        // Returns every bot whose owner matches; the collection is written as
                        // received from the service.
                        Collection<ModelBuilderBot> items = ServiceBuilderBot.instance().getByOwnerId(owner_id);
                        super.writeJSON(context, items);
                    } catch (Throwable t) {
                        super.writeError(context, t, "findByOwnerId");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_OWNER_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void findAuthorizedByUserId(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String user_id = super.getParam(context, PARAM_USER_ID);
                if (StringUtils.hasText(user_id)) {
                    try {
                        // Lists the bots the given user may access, as decided by
                        // getAuthorizedBotByUserId.
                        Collection<ModelBuilderBot> items = ServiceBuilderBot.instance().getAuthorizedBotByUserId(user_id);
                        super.writeJSON(context, items);
                    } catch (Throwable t) {
                        super.writeError(context, t, "findAuthorizedByUserId");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_OWNER_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void findTemplates(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                try {
                    // Takes no parameters beyond the token; any caller that passes auth gets the
                    // full template list.
                    Collection<ModelBuilderBot> items = ServiceBuilderBot.instance().getTemplatesArray();
                    super.writeJSON(context, items);
                } catch (Throwable t) {
                    super.writeError(context, t, "findTemplatesByOwnerId");
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    // i18n
    public void getBotLanguages(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        // The language codes come back as a String array and are wrapped into a
                        // JSONArray so writeJSON sends a JSON list.
                        JSONArray entities = JsonWrapper.toJSONArray(
                                ServiceBuilderBotI18n.instance().getLanguages(bot_id)
                        );
                        super.writeJSON(context, entities);
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBotLanguages");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void getBotI18n(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String lang = super.getParam(context, PARAM_LANG);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        // The response shape depends on lang. Without it every language is merged
                        // into one JSONObject by i18nJson; with it the client gets a flat
                        // collection of label rows for that one language.
                        if (!StringUtils.hasText(lang)) {
                            // return all languages
                            JSONObject item = ServiceBuilderBotI18n.i18nJson(
                                    ServiceBuilderBotI18n.instance().getByBotKeyArray(bot_id)
                            );
                            super.writeJSON(context, item);

                        } else {
                            // return lang
                            Collection<ModelBuilderBotI18n> array = ServiceBuilderBotI18n.instance().getByLang(bot_id, lang);
                            super.writeJSON(context, array);

                        }
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBotI18n");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void upsertBotI18n(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String str_item = super.getParam(context, PARAM_ITEM);
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String lang = super.getParam(context, PARAM_LANG);
                String name = super.getParam(context, PARAM_NAME);
                String value = super.getParam(context, PARAM_VALUE);
                // Two request forms are accepted: bot_id plus a JSON item, or bot_id with lang,
                // name and value for one label. If item is JSON it wins, even when the
                // single-label fields are also present.
                if ((StringUtils.hasText(bot_id) && StringUtils.isJSON(str_item)) ||
                        (StringUtils.hasText(bot_id) &&
                                StringUtils.hasText(lang) &&
                                StringUtils.hasText(name) &&
                                StringUtils.hasText(value))
                ) {
                    try {
                        if (StringUtils.isJSON(str_item)) {
                            // rebuild multi languages
                            final JsonItem item = new JsonItem(str_item);
                            final Set<String> languages = item.keys();
                            for (String language : languages) {
                                final JSONObject lang_block = item.getJSONObject(language);
                                // Each language block is flattened to a String map before
                                // upsertAll, so nested values become their string form.
                                ServiceBuilderBotI18n.instance().upsertAll(
                                        bot_id,
                                        language,
                                        JsonWrapper.toMapOfString(lang_block)
                                );
                            }
                            // The answer re-reads every language of the bot after all writes, so
                            // it covers stored languages that were not in the request too.
                            final JSONObject saved = ServiceBuilderBotI18n.i18nJson(
                                    ServiceBuilderBotI18n.instance().getByBotKeyArray(bot_id)
                            );
                            // ok
                            super.writeJSON(context, saved);
                        } else {
                            // Single-label path: one upsert by bot, language and name, and the
                            // stored row is returned as JSON.
                            ModelBuilderBotI18n item = ServiceBuilderBotI18n.instance().upsert(bot_id, lang, name, value);
                            super.writeJSON(context, item.json());
                        }

                    } catch (Throwable t) {
                        super.writeError(context, t, "upsertBotI18n");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_ITEM, PARAM_LANG, PARAM_NAME, PARAM_VALUE);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void upsertBotI18nLanguage(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String lang = super.getParam(context, PARAM_LANG);
                String array = super.getParam(context, PARAM_ARRAY);
                String callback = super.getParam(context, PARAM_CALLBACK);
                // bot_id and lang are checked up front; whether data came as array or callback is
                // decided afterwards, inside the try.
                if (StringUtils.hasText(bot_id) && StringUtils.hasText(lang)) {
                    try {
                        final JSONArray jarray;
                        // An inline array takes precedence; the callback URL is only fetched when
                        // array is absent or not a JSON array.
                        if (StringUtils.isJSONArray(array)) {
                            // array is passed
                            jarray = new JSONArray(array);
                        } else {
                            // callback is passed
                            if (!StringUtils.hasText(callback)) {
                                super.writeErroMissingParams(context, PARAM_ARRAY, PARAM_CALLBACK);
                                // This return leaves the auth callback after the error is written.
                                // Without it jarray would be unassigned below, which the compiler
                                // rejects for a final local.
                                return;
                            } else {
                                // The callback URL is fetched and its body parsed as a JSON array;
                                // a network or parse failure throws and is reported by the catch
                                // below.
                                jarray = new JSONArray(URLUtils.getUrlContent(callback));
                            }
                        }
                        // name/value map
                        final Map<String, String> data = JsonWrapper.toMapOfString(jarray, "name", "value");
                        ServiceBuilderBotI18n.instance().upsertAll(bot_id, lang, data);

                        // ok
                        Collection<ModelBuilderBotI18n> response = ServiceBuilderBotI18n.instance().getByLang(bot_id, lang);
                        super.writeJSON(context, response);

                    } catch (Throwable t) {
                        super.writeError(context, t, "upsertBotI18nLanguage");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID, PARAM_LANG, PARAM_ARRAY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void removeBotI18n(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        // The boolean from remove is written as the JSON response body.
                        boolean response = ServiceBuilderBotI18n.instance().remove(key);
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "removeBotI18n");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void updateBotI18n(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                String value = super.getParam(context, PARAM_VALUE);
                if (StringUtils.hasText(key) && StringUtils.hasText(value)) {
                    try {
                        // Read-modify-write of one label: load it by key, replace only its text,
                        // save it, and answer with the saved row. Any exception along the way is
                        // reported through writeError.
                        ModelBuilderBotI18n response = ServiceBuilderBotI18n.instance().get(key);
                        response.value(value);
                        response = ServiceBuilderBotI18n.instance().upsert(response);
                        super.writeJSON(context, response.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "updateBotI18n");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY, PARAM_VALUE);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void renameBotI18n(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                String name = super.getParam(context, PARAM_NAME);
                if (StringUtils.hasText(key) && StringUtils.hasText(name)) {
                    try {
                        Collection<ModelBuilderBotI18n> response = ServiceBuilderBotI18n.instance().rename(key, name);
                        // The client receives true when rename returned at least one row and false
                        // for an empty result, not the renamed rows themselves.
                        super.writeJSON(context, response.size() > 0);
                    } catch (Throwable t) {
                        super.writeError(context, t, "renameBotI18n");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY, PARAM_NAME);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void updateBotI18nPos(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String str_item = super.getParam(context, PARAM_POS_ARRAY);
                if (StringUtils.isJSONArray(str_item)) {
                    try {
                        JSONArray response = ServiceBuilderBotI18n.instance().updatePos(
                                new JSONArray(str_item)
                        );
                        // The answer is only whether updatePos returned any elements. The block
                        // group and block position handlers below send the returned array itself
                        // instead.
                        super.writeJSON(context, response.length() > 0);
                    } catch (Throwable t) {
                        super.writeError(context, t, "updateBotI18nPos");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_POS_ARRAY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void newLanguageBotI18n(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                String lang = super.getParam(context, PARAM_LANG);
                if (StringUtils.hasText(key) && StringUtils.hasText(lang)) {
                    try {
                        // The language is added based on the key parameter, and the array produced
                        // by newLanguage is sent back unchanged.
                        JSONArray response = ServiceBuilderBotI18n.instance().newLanguage(key, lang);
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "newLanguageBotI18n");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY, PARAM_LANG);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void newLabelBotI18n(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                // lang falls back to I18N_DEFAULT when the request omits it, so a label can be
                // created from a key alone.
                String lang = super.getParam(context, PARAM_LANG, I18N_DEFAULT);
                if (StringUtils.hasText(key) && StringUtils.hasText(lang)) {
                    try {
                        ModelBuilderBotI18n response = ServiceBuilderBotI18n.instance().newLabel(key, lang);
                        super.writeJSON(context, response.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "newLabelBotI18n");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY, PARAM_LANG);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void removeBotI18nLanguage(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String lang = super.getParam(context, PARAM_LANG);
                if (StringUtils.hasText(bot_id) && StringUtils.hasText(lang)) {
                    try {
                        // Removes a whole language for one bot and reports the service's boolean
                        // result.
                        boolean response = ServiceBuilderBotI18n.instance().removeBotI18nLanguage(bot_id, lang);
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "removeBotI18nLanguage");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID, PARAM_LANG);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void removeBotI18nLabel(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        // Removes one label by key and writes the boolean outcome.
                        boolean response = ServiceBuilderBotI18n.instance().removeBotI18nLabel(key);
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "removeBotI18nLabel");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    // i18n synonyms
    public void getBotI18nSynonyms(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        // The bot is checked first so an unknown bot_id produces err_bot_not_found
                        // instead of an empty synonym list.
                        if (null == ServiceBuilderBot.instance().get(bot_id)) {
                            throw new Exception("err_bot_not_found");
                        }
                        Collection<ModelBuilderBotI18nSynonym> item = ServiceBuilderBotI18nSynonyms.instance()
                                .getByBotKeyArray(bot_id, true);
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "getI18nSynonyms");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void upsertBotI18nSynonyms(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String str_json = super.getParam(context, PARAM_ITEM);
                if (StringUtils.isJSONObject(str_json)) {
                    try {
                        ModelBuilderBotI18nSynonym item = new ModelBuilderBotI18nSynonym(str_json);
                        // A synonym entity is only accepted when it names its bot and carries
                        // synonyms; anything else fails as err_invalid_entity before touching
                        // storage.
                        if (!item.hasBotKey() || !item.hasSynonyms()) {
                            throw new Exception("err_invalid_entity");
                        }
                        String key = item.key();
                        // No key in the item means a new synonym entry, saved directly from the
                        // request.
                        if (!StringUtils.hasText(key)) {
                            ModelBuilderBotI18nSynonym response = ServiceBuilderBotI18nSynonyms.instance().upsert(item);
                            super.writeJSON(context, response.json());
                        } else {
                            // With a key, the stored entity is loaded and only its synonyms are
                            // taken from the request; other fields in the posted item are not
                            // applied.
                            ModelBuilderBotI18nSynonym entity = ServiceBuilderBotI18nSynonyms.instance().get(key);
                            if (null == entity) {
                                throw new Exception("err_invalid_entity");
                            }
                            // The stored record is removed before the edited entity is saved
                            // again, so the save happens after the old record is gone.
                            ServiceBuilderBotI18nSynonyms.instance().remove(key);
                            entity.synonyms(item.synonyms());
                            ModelBuilderBotI18nSynonym response = ServiceBuilderBotI18nSynonyms.instance().upsert(entity);
                            super.writeJSON(context, response.json());
                        }
                    } catch (Throwable t) {
                        super.writeError(context, t, "upserI18nSynonyms");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_ITEM);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void removeBotI18nSynonyms(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        // Deletes one synonym entry by key and writes the boolean result.
                        boolean response = ServiceBuilderBotI18nSynonyms.instance().remove(key);
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "removeBotI18nSynonyms");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    // keywords
    public void getBotKeywords(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String lang = super.getParam(context, PARAM_LANG);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        // lang is passed through even when empty; how an absent language filters
                        // the list is decided by getByBotKeyArray, unlike getBotDomains which
                        // branches here.
                        Collection<ModelBuilderBotSemanticKeywords> item = ServiceBuilderBotSemanticKeywords
                                .instance()
                                .getByBotKeyArray(bot_id, lang);
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBotKeywords");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void newBotKeyword(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                // When no name is sent, a generated one is used, such as new_key_482 from three
                // random digits.
                String name = super.getParam(context, PARAM_NAME, "new_key_" + RandomUtils.randomNumeric(3));
                // pos arrives as text and is converted with ConversionUtils.toInteger before it is
                // stored on each new row.
                int pos = ConversionUtils.toInteger(super.getParam(context, PARAM_POS));
                if (StringUtils.hasText(bot_id) && StringUtils.hasText("lang")) {
                    try {

                        ModelBuilderBotSemanticKeywords entity;
                        // One keyword row is created per language the bot already has, all sharing
                        // the same name and position.
                        final String[] languages = ServiceBuilderBotI18n.instance().getLanguages(bot_id);
                        for (String lang : languages) {
                            entity = new ModelBuilderBotSemanticKeywords();
                            entity.botKey(bot_id);
                            entity.lang(lang);
                            entity.name(name);
                            entity.pos(pos);
                            ServiceBuilderBotSemanticKeywords.instance().upsert(entity);
                        }
                        // force default lang - GLOBAL
                        if (!CollectionUtils.contains(languages, I18N_DEFAULT)) {
                            entity = new ModelBuilderBotSemanticKeywords();
                            entity.botKey(bot_id);
                            entity.lang(I18N_DEFAULT);
                            entity.name(name);
                            entity.pos(pos);
                            ServiceBuilderBotSemanticKeywords.instance().upsert(entity);
                        }
                        // return default
                        ModelBuilderBotSemanticKeywords item = ServiceBuilderBotSemanticKeywords.instance().get(bot_id, I18N_DEFAULT, name);
                        super.writeJSON(context, null != item ? item.json() : null);

                    } catch (Throwable t) {
                        super.writeError(context, t, "newBotKeyword");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID, PARAM_LANG);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void upsertBotKeyword(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                String expression = super.getParam(context, PARAM_EXPRESSION);
                String lang = super.getParam(context, PARAM_LANG);
                String name = super.getParam(context, PARAM_NAME);
                String pos = super.getParam(context, PARAM_POS);
                String value = super.getParam(context, PARAM_VALUE);
                // A key plus at least one of value, expression, lang or pos is required. A request
                // with key and name only is rejected, although name is applied when sent with one
                // of the others.
                if (StringUtils.hasText(key) && (StringUtils.hasText(value) ||
                        StringUtils.hasText(expression) ||
                        StringUtils.hasText(lang) ||
                        StringUtils.hasText(pos))) {
                    try {
                        // The expression is stored as a parsed JSON array, and only when the text
                        // is a JSON array; any other text leaves the stored expression unchanged.
                        if (StringUtils.hasText(expression) && StringUtils.isJSONArray(expression)) {
                            ServiceBuilderBotSemanticKeywords.instance().updateField(
                                    key,
                                    PARAM_EXPRESSION,
                                    new JSONArray(expression)
                            );
                        }
                        if (StringUtils.hasText(lang)) {
                            ServiceBuilderBotSemanticKeywords.instance().updateField(
                                    key,
                                    PARAM_LANG,
                                    lang
                            );
                        }
                        if (StringUtils.hasText(pos)) {
                            // pos is stored as the raw string from the request, unlike
                            // newBotKeyword, which converts it to an integer first.
                            ServiceBuilderBotSemanticKeywords.instance().updateField(
                                    key,
                                    PARAM_POS,
                                    pos
                            );
                        }
                        if (StringUtils.hasText(value)) {
                            ServiceBuilderBotSemanticKeywords.instance().updateField(
                                    key,
                                    PARAM_VALUE,
                                    value
                            );
                        }
                        if (StringUtils.hasText(name)) {
                            ServiceBuilderBotSemanticKeywords.instance().updateField(
                                    key,
                                    PARAM_NAME,
                                    name
                            );
                        }

                        // Each field was written by a separate updateField call, so a failure
                        // partway leaves the earlier fields changed; on success the keyword is
                        // re-read so the answer shows every stored field.
                        ModelBuilderBotSemanticKeywords item = ServiceBuilderBotSemanticKeywords.instance().get(key);
                        super.writeJSON(context, item.json());

                    } catch (Throwable t) {
                        super.writeError(context, t, "upsertBotKeywords");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY, PARAM_VALUE);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void removeBotKeyword(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        // Deletes one keyword by key and writes the boolean outcome.
                        boolean response = ServiceBuilderBotSemanticKeywords.instance().removeBotKeyword(key);
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "removeBotKeyword");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void updateBotKeywordPos(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String str_item = super.getParam(context, PARAM_POS_ARRAY);
                if (StringUtils.isJSONArray(str_item)) {
                    try {
                        JSONArray response = ServiceBuilderBotSemanticKeywords.instance().updatePos(
                                new JSONArray(str_item)
                        );
                        // As with label positions, the client only learns whether updatePos
                        // returned any elements.
                        super.writeJSON(context, response.length() > 0);
                    } catch (Throwable t) {
                        super.writeError(context, t, "updateBotKeywordPos");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_POS_ARRAY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    // domains

    public void getBotDomains(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String lang = super.getParam(context, PARAM_LANG);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        Collection<ModelBuilderBotSemanticDomain> item;
                        // A lang filter limits the list to one language; without it every domain
                        // of the bot is returned.
                        if (StringUtils.hasText(lang)) {
                            item = ServiceBuilderBotSemanticDomain
                                    .instance()
                                    .getByBotKeyArray(bot_id, lang);
                        } else {
                            item = ServiceBuilderBotSemanticDomain
                                    .instance()
                                    .getByBotKeyArray(bot_id);
                        }
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBotDomains");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void newBotDomain(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String lang = super.getParam(context, PARAM_LANG);
                String name = super.getParam(context, PARAM_NAME);
                // Unlike newBotKeyword, a domain is created for exactly one language, and all
                // three values must be given.
                if (StringUtils.hasText(bot_id) && StringUtils.hasText(lang) && StringUtils.hasText(name)) {
                    try {
                        ModelBuilderBotSemanticDomain entity = new ModelBuilderBotSemanticDomain();
                        entity.botKey(bot_id);
                        entity.lang(lang);
                        entity.name(name);
                        // The saved entity returned by upsert is answered, so any key the service
                        // assigns is included.
                        ModelBuilderBotSemanticDomain item = ServiceBuilderBotSemanticDomain.instance().upsert(entity);
                        super.writeJSON(context, item.json());

                    } catch (Throwable t) {
                        super.writeError(context, t, "newBotDomain");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID, PARAM_LANG, PARAM_NAME);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void upsertBotDomain(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                String lang = super.getParam(context, PARAM_LANG);
                String name = super.getParam(context, PARAM_NAME);
                String expression = super.getParam(context, PARAM_EXPRESSION);
                // key plus at least one of lang, name or expression; each present value is applied
                // separately, as in upsertBotKeyword.
                if (StringUtils.hasText(key) && (StringUtils.hasText(lang) || StringUtils.hasText(name) || StringUtils.hasText(expression))) {
                    try {
                        // Only text that is a JSON array updates the expression; it is stored as
                        // the parsed array.
                        if (StringUtils.hasText(expression) && StringUtils.isJSONArray(expression)) {
                            ServiceBuilderBotSemanticDomain.instance().updateField(
                                    key,
                                    PARAM_EXPRESSION,
                                    new JSONArray(expression)
                            );
                        }
                        if (StringUtils.hasText(lang)) {
                            ServiceBuilderBotSemanticDomain.instance().updateField(
                                    key,
                                    PARAM_LANG,
                                    lang
                            );
                        }
                        if (StringUtils.hasText(name)) {
                            ServiceBuilderBotSemanticDomain.instance().updateField(
                                    key,
                                    PARAM_NAME,
                                    name
                            );
                        }

                        // The domain is re-read after the field updates so the answer holds the
                        // stored state.
                        ModelBuilderBotSemanticDomain item = ServiceBuilderBotSemanticDomain.instance().get(key);
                        super.writeJSON(context, item.json());

                    } catch (Throwable t) {
                        super.writeError(context, t, "upsertBotDomain");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    // groups
    public void getBotBlockGroup(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        // A group is loaded by key and answered as JSON; any failure in the lookup
                        // or serialization goes to writeError.
                        ModelBuilderBotBlockGroup item = ServiceBuilderBotBlockGroup.instance().get(key);
                        super.writeJSON(context, item.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBotBlockGroup");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void renameBotBlockGroup(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                String name = super.getParam(context, PARAM_NAME);
                if (StringUtils.hasText(key) && StringUtils.hasText(name)) {
                    try {
                        // rename returns the updated group, which is sent back as JSON.
                        ModelBuilderBotBlockGroup item = ServiceBuilderBotBlockGroup.instance().rename(key, name);
                        super.writeJSON(context, item.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "renameBotBlockGroup");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY, PARAM_NAME);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void removeBotBlockGroup(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        // Removes one group by key and writes the boolean result.
                        boolean response = ServiceBuilderBotBlockGroup.instance().remove(key);
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "removeBotBlockGroup");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void newBotBlockGroup(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String name = super.getParam(context, PARAM_NAME);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        // Only bot_id is required; name is forwarded as received, possibly null or
                        // empty, and create decides what to store.
                        ModelBuilderBotBlockGroup response = ServiceBuilderBotBlockGroup.instance().create(bot_id, name);
                        super.writeJSON(context, response.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "newBotBlockGroup");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void getBotBlockGroups(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        // Lists every block group of the bot as returned by getByBotKey.
                        Collection<ModelBuilderBotBlockGroup> items = ServiceBuilderBotBlockGroup.instance().getByBotKey(bot_id);
                        super.writeJSON(context, items);
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBotBlockGroups");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void updateBotBlockGroupPos(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String str_item = super.getParam(context, PARAM_POS_ARRAY);
                if (StringUtils.isJSONArray(str_item)) {
                    try {
                        JSONArray response = ServiceBuilderBotBlockGroup.instance().updatePos(
                                new JSONArray(str_item)
                        );
                        // Unlike the label and keyword position handlers, the array returned by
                        // updatePos is written back in full.
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "updateBotBlockGroupPos");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_POS_ARRAY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    // blocks
    public void getBotBlock(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        // A block is loaded by key and answered with its JSON form.
                        ModelBuilderBotBlock response = ServiceBuilderBotBlock.instance().get(key);
                        super.writeJSON(context, response.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBotBlock");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void renameBotBlock(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                String name = super.getParam(context, PARAM_NAME);
                if (StringUtils.hasText(key) && StringUtils.hasText(name)) {
                    try {
                        // rename returns the updated block, which is sent back as JSON.
                        ModelBuilderBotBlock item = ServiceBuilderBotBlock.instance().rename(key, name);
                        super.writeJSON(context, item.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "renameBotBlock");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY, PARAM_NAME);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void removeBotBlock(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        // Removes one block by key and writes the boolean result.
                        boolean response = ServiceBuilderBotBlock.instance().remove(key);
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBotBlock");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void newBotBlock(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String group_id = super.getParam(context, PARAM_GROUP_ID);
                // A block always belongs to a bot and a group, so both ids are required.
                if (StringUtils.hasText(bot_id) && StringUtils.hasText(group_id)) {
                    try {
                        ModelBuilderBotBlock block = new ModelBuilderBotBlock();
                        // New blocks get a generated name such as new_block_0371 from four random
                        // digits, and start with an empty body array.
                        block.name("new_block_" + RandomUtils.randomNumeric(4));
                        block.body(new JSONArray());
                        block.groupId(group_id);
                        block.botKey(bot_id);
                        // The saved block is answered so the client gets any key the service
                        // assigns.
                        ModelBuilderBotBlock response = ServiceBuilderBotBlock.instance().upsert(block);
                        super.writeJSON(context, response.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "newBotBlock");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID, PARAM_GROUP_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void getBotBlocks(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String bot_id = super.getParam(context, PARAM_BOT_ID);
                String group_id = super.getParam(context, PARAM_GROUP_ID);
                if (StringUtils.hasText(bot_id)) {
                    try {
                        Collection<ModelBuilderBotBlock> item;
                        // group_id is an optional filter; without it every block of the bot is
                        // listed.
                        if (StringUtils.hasText(group_id)) {
                            item = ServiceBuilderBotBlock.instance().getByBotKeyArray(bot_id, group_id);
                        } else {
                            item = ServiceBuilderBotBlock.instance().getByBotKeyArray(bot_id);
                        }
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "getBotDomains");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void upsertBotBlock(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String str_item = super.getParam(context, PARAM_ITEM);
                if (StringUtils.isJSON(str_item)) {
                    try {
                        ModelBuilderBotBlock item = ServiceBuilderBotBlock.instance().upsert(
                                new ModelBuilderBotBlock(str_item)
                        );
                        // The model returned by upsert is written directly rather than through
                        // json().
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "upsertBotBlock");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_ITEM);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    public void updateBotBlockPos(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String str_item = super.getParam(context, PARAM_POS_ARRAY);
                if (StringUtils.isJSONArray(str_item)) {
                    try {
                        JSONArray response = ServiceBuilderBotBlock.instance().updatePos(
                                new JSONArray(str_item)
                        );
                        // The array returned by updatePos is written back in full, as in
                        // updateBotBlockGroupPos.
                        super.writeJSON(context, response);
                    } catch (Throwable t) {
                        super.writeError(context, t, "updateBotBlockPos");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_POS_ARRAY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    public void newBotBlockEntity(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                String type = super.getParam(context, PARAM_TYPE);
                String block_key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(type)) {
                    try {
                        // A new message element is built with only its type set; its further
                        // content is left to later edits of the block.
                        final BotOutMessageBody item = new BotOutMessageBody();
                        item.type(type);
                        // With a key naming an existing block, the element is appended to that
                        // block's body, the block is saved, and the whole block is answered.
                        if (StringUtils.hasText(block_key)) {
                            // add to block
                            final ModelBuilderBotBlock block = ServiceBuilderBotBlock.instance().get(block_key);
                            // An unknown key is not an error: the handler falls back to returning
                            // the detached element, the same as when no key was sent.
                            if (null != block) {
                                block.addToBody(item);
                                ModelBuilderBotBlock response = ServiceBuilderBotBlock.instance().upsert(block);
                                super.writeJSON(context, response.json());
                            } else {
                                // return plain object
                                super.writeJSON(context, item.json());
                            }
                        } else {
                            // return plain object
                            super.writeJSON(context, item.json());
                        }
                    } catch (Throwable t) {
                        super.writeError(context, t, "newBotBlockEntity");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_TYPE);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


}
