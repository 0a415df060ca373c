/*
 * Creates, clones, deletes, publishes and updates chatbot definitions kept in the builder
 * persistence layer, and imports bots as templates. Every public operation except delete and
 * update returns a BuilderResponse, which gathers the resulting bot entity, the errors met on the
 * way and any report messages, so most failures are recorded instead of thrown. A bot is one
 * ModelBuilderBot record plus records in several per-bot collections linked by the bot key: create
 * seeds a few of them, clone copies the collections it names under fresh keys, and delete removes
 * the bot and the collections it lists. Cloning has to copy block groups before blocks, because
 * the old-to-new group key map built by the first step is used to repoint each cloned block. The
 * helper is a lazily created singleton that holds the publisher and template importer singletons.
 */
package com.sytevik.server.persistence.global.builder;

import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.BaseModel;
import com.sytevik.server.persistence.commons.BaseChannelArrayProperty;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBot;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlock;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlockGroup;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlockTemplate;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotDataPipeline;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotDataSource;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotForm;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotI18n;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotI18nSynonym;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotScript;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotSemanticDomain;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotSemanticKeywords;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBot;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotBlock;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotBlockGroup;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotBlockTemplate;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotDataPipeline;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotDataSource;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotForm;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotI18n;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotI18nSynonyms;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotScript;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotSemanticDomain;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBotSemanticKeywords;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.ExceptionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * Stateless apart from the two collaborator singletons, so one shared instance serves every
 * caller; each operation builds its own BuilderResponse.
 */
public class BuilderBotHelper {

    // =========================================================================
    // STATIC
    // =========================================================================

    public static class BuilderResponse {

        /**
         * Result holder passed through a whole operation: the entity is set once the main bot
         * record exists, while errors and messages pile up in insertion order, so a single
         * response can carry both a saved entity and the failures of later steps.
         */
        private ModelBuilderBot _entity;
        /**
         * Errors and messages are final and created empty, so they are never null and callers may
         * append to them directly.
         */
        private final List<Throwable> _errors;
        private final List<String> _messages;

        public BuilderResponse() {
            _errors = new LinkedList<>();
            _messages = new LinkedList<>();
        }

        @Override
        public String toString() {
            // The string form is the JSON form, so logging a response shows the entity, the errors
            // and the messages together.
            return this.json().toString();
        }

        // json
        public JSONObject json() {
            // Builds a three-key object; if any put fails, the exception is swallowed and the keys
            // added before the failure are still returned, so the method itself never throws.
            JsonItem response = new JsonItem();
            try {
                // A response without an entity, for instance after a failed lookup, still
                // serializes "entity" as an empty object rather than null, so consumers can always
                // read the key.
                response.put("entity", null != _entity ? _entity.json() : new JSONObject());
                response.put("errors", serialize(_errors));
                response.put("messages", serialize(_messages));
            } catch (Throwable ignored) {
            }
            return response.json();
        }

        // getter/setter
        public ModelBuilderBot entity() {
            return _entity;
        }

        public void entity(ModelBuilderBot entity) {
            _entity = entity;
        }

        /**
         * Returns the live list, not a copy; importBotAsTemplate relies on this to append the
         * importer's errors in one addAll.
         */
        public List<Throwable> errors() {
            return _errors;
        }

        public void error(Throwable t) {
            _errors.add(t);
        }

        /**
         * Wraps the cause in a new Exception whose text is prefixed with the method name, e.g.
         * "[cloneBotForms] some message", so the original stack trace is not kept, only the
         * message chosen by ExceptionUtils.getRealMessage.
         */
        public void error(String method, Throwable t) {
            _errors.add(new Exception(FormatUtils.format("[%s] %s", method, ExceptionUtils.getRealMessage(t))));
        }

        /**
         * Same as the method-tagged variant, but also names the record that failed by reading its
         * "_key" field, so a clone error points at the exact source record.
         */
        public void error(String method, JsonItem entity, Throwable t) {
            _errors.add(new Exception(FormatUtils.format("[%s] Error: '%s', Entity: %s", method, ExceptionUtils.getRealMessage(t), entity.getString("_key"))));
        }

        /**
         * Map counterpart of the JsonItem variant; the "_key" value is read with get, so a map
         * without that key yields a null key in the text.
         */
        public void error(String method, Map entity, Throwable t) {
            _errors.add(new Exception(FormatUtils.format("[%s] Error: '%s', Entity: %s", method, ExceptionUtils.getRealMessage(t), entity.get("_key"))));
        }

        public List<String> messages() {
            return _messages;
        }

        /**
         * Messages are free text; publish fills them with the publisher's report lines.
         */
        public void message(String value) {
            _messages.add(value);
        }

        public void message(Collection<String> values) {
            _messages.addAll(values);
        }

        // privates
        private JSONArray serialize(Collection<?> list) {
            // Turns every element into a string with StringUtils.toString, so Throwables appear as
            // their string form and not as structured JSON.
            JSONArray response = new JSONArray();
            list.forEach(obj -> response.put(StringUtils.toString(obj)));
            return response;
        }

    }// BuilderResponse

    // =========================================================================
    // CONST
    // =========================================================================

    private static final String REL_PATH = "public/%s";
    /**
     * Shared default for sessionTimeout, applied both to newly created bots and to clones, which
     * means a clone never keeps its source's timeout.
     */
    private static final int DEF_SESSION_TIMEOUT = 120000;
    /**
     * Language tag given to the sample label that createDefaults seeds.
     */
    private static final String I18N_DEFAULT = "default";

    // =========================================================================
    // PROPERTY
    // =========================================================================

    private final BuilderBotPublisher _publisher;
    /**
     * Both collaborators are fetched once in the constructor and reused for every call on this
     * singleton.
     */
    private final BuilderBotTemplateImporter _importer;

    // =========================================================================
    // MEMBERS
    // =========================================================================

    private static BuilderBotHelper __instance;

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================

    private BuilderBotHelper() {
        // Only reachable through instance(), which makes sure a single helper and a single pair of
        // collaborator references exist.
        _publisher = BuilderBotPublisher.instance();
        _importer = BuilderBotTemplateImporter.instance();
    }

    // =========================================================================
    // PUBLIC
    // =========================================================================

    /**
     * importa il bot specificato come template.
     *
     * @param app_token token account proprietario del bot
     * @param bot_id bot id
     * @param template_name nome identificativo bot
     * @param template_description descrizione opzionale bot
     * @return builder response
     */
    public BuilderResponse importBotAsTemplate(final String app_token, final String bot_id, final String template_name, final String template_description) {
        // Looks the bot up by id, then hands it to the importer; the importer's entity is copied
        // into the response even when it also reported errors, so the caller may get a partial
        // template together with an error list.
        BuilderResponse response = new BuilderResponse();
        try {
            // The lookup is inside the try block, so a failed lookup is recorded in the response
            // like any import error instead of reaching the caller.
            Bot bot = BotInstanceManager.instance().get("", bot_id);
            BuilderBotTemplateImporter.ImportResponse imp_respp = _importer.importBot(app_token, bot, template_name, template_description);
            response.entity(imp_respp.entity);
            // Importer errors are appended as they are, without the method prefix used by the
            // error(String, Throwable) overloads.
            if (!imp_respp.errors.isEmpty()) {
                response.errors().addAll(imp_respp.errors);
            }
        } catch (Throwable t) {
            response.error(t);
        }
        return response;
    }

    /**
     * importa il bot specificato come template.
     *
     * @param app_token token account proprietario del bot
     * @param bot bot
     * @param template_name nome identificativo bot
     * @param template_description descrizione opzionale bot
     * @return builder response
     */
    public BuilderResponse importBotAsTemplate(final String app_token, final Bot bot, final String template_name, final String template_description) {
        // Same flow as the id-based overload, for callers that already hold the Bot object; it
        // skips the instance lookup.
        BuilderResponse response = new BuilderResponse();
        try {
            BuilderBotTemplateImporter.ImportResponse imp_respp = _importer.importBot(app_token, bot, template_name, template_description);
            response.entity(imp_respp.entity);
            if (!imp_respp.errors.isEmpty()) {
                response.errors().addAll(imp_respp.errors);
            }
        } catch (Throwable t) {
            response.error(t);
        }
        return response;
    }

    /**
     * crea un nuovo bot.
     *
     * @param app_token app token
     * @param owner_id id utente proprietario
     * @param name nome chatbot
     * @param description descrizione chatbot
     * @return builder response
     */
    public BuilderResponse create(final String app_token, final String owner_id, final String name, final String description) {
        // Convenience form: an empty key makes create generate one, and the new bot is never a
        // template.
        return this.create(app_token, owner_id, "", name, description, false);
    }

    /**
     * crea un nuovo bot.
     *
     * @param app_token app token
     * @param owner_id id utente proprietario
     * @param key chiave, opzionale. se nulla genera automaticamente
     * @param name nome chatbot
     * @param description descrizione chatbot
     * @param is_template flag indica se è un template
     * @return builder response
     */
    public BuilderResponse create(final String app_token, final String owner_id, final String key, final String name, final String description, boolean is_template) {
        // Any failure, whether in building the model, in the upsert or in createDefaults, ends in
        // the catch and becomes a response error; nothing is thrown to the caller.
        BuilderResponse response = new BuilderResponse();
        try {
            // A blank or null key falls back to a generated one, so the key always has the "bot_"
            // prefix followed by the value from RandomUtils.randomUUID(true) when none is
            // supplied.
            String bot_key = StringUtils.hasText(key) ? key : "bot_" + RandomUtils.randomUUID(true);

            ModelBuilderBot bot = new ModelBuilderBot();
            bot.appToken(app_token);
            bot.key(bot_key);
            // botId mirrors the key, and uid and path below derive from it too, so the four
            // identifiers stay in step for a new bot.
            bot.botId(bot_key);
            bot.isTemplate(is_template);
            bot.ownerId(owner_id);
            // New bots start at version "1.0.0" with the default session timeout and UTF-8
            // encoding; clone applies the same version and timeout.
            bot.version("1.0.0");
            bot.sessionTimeout(DEF_SESSION_TIMEOUT);
            bot.name(name);
            bot.description(description);
            bot.encoding("UTF-8");
            // A fresh Configuration is created before its welcome property is written, since the
            // following lines call welcome() on it.
            bot.configuration(new ModelBuilderBot.Configuration());
            // Each of the three channels named here gets the literal "undefined" as its welcome
            // value until the bot is edited.
            bot.configuration().welcome().setValue("channel_messenger", "undefined");
            bot.configuration().welcome().setValue("channel_telegram", "undefined");
            bot.configuration().welcome().setValue("channel_api", "undefined");
            // Channel tokens default to "undefined", while the channel uid defaults to the bot key
            // itself.
            bot.tokens(new BaseChannelArrayProperty().setDefault("undefined"));
            bot.uid(new BaseChannelArrayProperty().setDefault(bot_key));
            // The path comes from botPath, e.g. key "bot_abc" gives "public/bot_abc".
            bot.path(BuilderBotHelper.botPath(bot_key));

            // crea il bot
            response.entity(ServiceBuilderBot.instance().upsert(bot));

            // create def objects
            this.createDefaults(bot_key);

        } catch (Throwable t) {
            // If createDefaults fails after the upsert, the response holds both the saved bot as
            // entity and the error, and the defaults created before the failure stay stored.
            response.error(t);
        }
        return response;
    }

    /**
     * delete a bot.
     *
     * @param owner_id owner id
     * @param bot_key bot key
     * @throws Exception if the bot was not found, or a given owner id is not the bot's owner
     */
    public void delete(final String owner_id, final String bot_key) throws Exception {

        // bot
        ModelBuilderBot bot = ServiceBuilderBot.instance().get(bot_key);
        // A missing bot yields an empty owner id, which only matters for the check below when the
        // bot exists.
        String bot_owner_id = (null != bot ? bot.ownerId() : "");
        // The owner check runs only when the bot exists and an owner id is given; a blank owner_id
        // skips it. A mismatch reports the bot as not found and removes nothing.
        if (null != bot && StringUtils.hasText(owner_id) && !Objects.equals(bot_owner_id, owner_id)) {
            throw new Exception("Bot not found: " + bot_key);
        }

        // remove bot and all related collections
        ServiceBuilderBot.instance().remove(bot_key);
        // Each service drops the records tied to this bot key; this runs whether or not the bot
        // record itself was found.
        ServiceBuilderBotBlock.instance().removeByBotkey(bot_key);
        ServiceBuilderBotBlockGroup.instance().removeByBotkey(bot_key);
        ServiceBuilderBotBlockTemplate.instance().removeByBotkey(bot_key);
        ServiceBuilderBotDataSource.instance().removeByBotkey(bot_key);
        ServiceBuilderBotDataPipeline.instance().removeByBotkey(bot_key);
        ServiceBuilderBotScript.instance().removeByBotkey(bot_key);
        ServiceBuilderBotForm.instance().removeByBotkey(bot_key);
        ServiceBuilderBotI18n.instance().removeByBotkey(bot_key);
        ServiceBuilderBotSemanticDomain.instance().removeByBotkey(bot_key);
        ServiceBuilderBotSemanticKeywords.instance().removeByBotkey(bot_key);

        //
        if (null == bot) {
            // A missing bot still raises an exception, but only after the removal calls above have
            // run for that key.
            throw new Exception("Bot not found: " + bot_key);
        }
    }

    /**
     * clona un bot.
     *
     * @param app_token app token
     * @param owner_id id utente proprietario
     * @param source_key bot sorgente
     * @param target_key bot destinazione
     * @param name nome chatbot
     * @param description descrizione chatbot
     * @return builder response
     */
    public BuilderResponse clone(final String app_token, final String owner_id, final String source_key, final String target_key, final String name, final String description) throws Exception {
        // The response entity is the new bot, or null when cloning failed inside the private
        // clone, in which case the error is already in the response.
        BuilderResponse response = new BuilderResponse();

        // source
        ModelBuilderBot source = ServiceBuilderBot.instance().get(source_key);

        //
        if (null != source) {
            // Delegates to the private overload, which records its own errors in this response and
            // returns null on failure.
            response.entity(clone(response, app_token, owner_id, source, target_key, name, description));
        } else {
            // A missing source is reported as an error in the response, not thrown.
            response.error(new Exception("Source not found: " + source_key));
        }
        return response;
    }

    /**
     * Publish bot on runtime.
     *
     * @param account_id user id
     * @param bot_key bot key
     * @return builder response
     */
    public BuilderBotHelper.BuilderResponse publish(final String account_id, final String bot_key) {
        // On success the response carries the stored bot as entity and the publisher's report
        // lines as messages; a missing bot or a publisher failure becomes a single error with no
        // entity.
        BuilderResponse response = new BuilderResponse();
        try {
            ModelBuilderBot bot = ServiceBuilderBot.instance().get(bot_key);
            if (null == bot) {
                // Thrown only to reach the catch below, so a missing bot is reported through the
                // response like any other failure.
                throw new Exception(FormatUtils.format("Bot '%s' does not exists!", bot_key));
            }

            // publish
            List<String> report = _publisher.publish(account_id, bot);
            // The entity is the bot as read before publishing, not a fresh read after it.
            response.entity(bot);
            response.message(report);

        } catch (Throwable t) {
            response.error(t);
        }
        return response;
    }

    //
    public ModelBuilderBot update(final String account_id, ModelBuilderBot entity) {
        // A null entity is neither saved nor counted; the method returns null.
        if (null != entity) {
            // incrementa il build del bot
            entity.incBuild();
            // save
            return ServiceBuilderBot.instance().upsert(entity);
        }
        return null;
    }

    // =========================================================================
    // PRIVATE
    // =========================================================================

    /**
     * crea oggetti standard del bot,
     * creando blocco 'init' e gruppo blocchi 'start'
     *
     * @param bot_key bot
     */
    private void createDefaults(final String bot_key) {

        // create first group
        ModelBuilderBotBlockGroup group = ServiceBuilderBotBlockGroup
                .instance()
                .getOrCreate(bot_key, "start");

        // create 'init' block
        ModelBuilderBotBlock init = new ModelBuilderBotBlock();
        // Both default blocks go into the "start" group returned by getOrCreate, so calling create
        // again with the same key reuses that group instead of making a second one.
        init.name("init");
        init.description("Welcome response");
        init.groupId(group.key());
        init.botKey(bot_key);
        ServiceBuilderBotBlock.instance().upsert(init);

        // create 'fallback' block
        ModelBuilderBotBlock fallback = new ModelBuilderBotBlock();
        // The fallback block is seeded next to init, in the same group and for the same bot.
        fallback.name("fallback");
        fallback.description("Default fallback");
        fallback.groupId(group.key());
        fallback.botKey(bot_key);
        ServiceBuilderBotBlock.instance().upsert(fallback);

        // demo i18n
        ModelBuilderBotI18n sample_label = new ModelBuilderBotI18n();
        // The sample label uses the default language tag, so a new bot starts with one i18n entry
        // named "sample".
        sample_label.lang(I18N_DEFAULT);
        sample_label.botKey(bot_key);
        sample_label.name("sample");
        sample_label.value("This is a sample localized label");
        ServiceBuilderBotI18n.instance().upsert(sample_label);

    }

    /**
     * Builds the target bot from the source's string form, so every field not overwritten here,
     * the configuration for example, is carried over from the source; then it saves the target and
     * copies each child collection. Child copy errors are recorded per record while the method
     * still returns the target, and only a failure outside those loops gives null.
     */
    private ModelBuilderBot clone(final BuilderResponse response, final String app_token, final String owner_id, final ModelBuilderBot source, final String target_key, final String name, final String description) {
        try {
            // target
            ModelBuilderBot target = new ModelBuilderBot(source.toString());
            // A blank target key falls back to "bot_" plus BaseModel.uuid(); the botId, uid and
            // path set below all follow whatever key is chosen here.
            target.key(StringUtils.hasText(target_key) ? target_key : "bot_" + BaseModel.uuid());
            target.appToken(app_token);
            target.botId(target.key());
            // templateId records the source key, which links the clone back to the bot it came
            // from.
            target.templateId(source.key());
            target.ownerId(owner_id);
            target.version("1.0.0");
            target.sessionTimeout(DEF_SESSION_TIMEOUT);
            target.tokens(new BaseChannelArrayProperty().setDefault("undefined"));
            // Tokens are reset to "undefined" instead of copied, and the uid follows the new key.
            target.uid(new BaseChannelArrayProperty().setDefault(target.key()));
            target.name(name);
            target.description(description);
            target.path(BuilderBotHelper.botPath(target.key()));

            // se clono template, creo target non più template
            if (source.isTemplate()) {
                // Only the true case is handled: cloning a template gives a normal bot, while a
                // non-template source leaves the flag as copied.
                target.isTemplate(false);
            }

            // create bot
            ServiceBuilderBot.instance().upsert(target);

            // clona le altre collections
            final Map<String, String> group_keys = this.cloneBotBlockGroups(response, source.key(), target.key());
            // The remaining copies don't depend on each other; each reads records by the source
            // key and writes them under the target key.
            this.cloneBotBlocks(response, source.key(), target.key(), group_keys);
            this.cloneBotBlockTemplates(response, source.key(), target.key());
            this.cloneBotDatasources(response, source.key(), target.key());
            this.cloneBotPipelines(response, source.key(), target.key());
            this.cloneBotForms(response, source.key(), target.key());
            this.cloneBotScript(response, source.key(), target.key());
            this.cloneBotI18n(response, source.key(), target.key());
            this.cloneBotI18nSynonyms(response, source.key(), target.key());
            this.cloneBotSemanticKeywords(response, source.key(), target.key());
            this.cloneBotSemanticDomains(response, source.key(), target.key());

            // return target
            return target;

        } catch (Throwable t) {
            // Reached only when building or saving the target bot throws, since the child clone
            // methods catch per record; the caller then gets a null entity.
            response.error(t);
        }
        return null;
    }

    /**
     * Clones the block groups of the source; gives each source group key with the key of its clone.
     */
    private Map<String, String> cloneBotBlockGroups(final BuilderResponse response, final String source_key, final String target_key) {
        // Only groups that were saved successfully get an entry, so a group whose upsert fails
        // leaves no mapping for its blocks.
        final Map<String, String> group_keys = new HashMap<>();
        Collection<ModelBuilderBotBlockGroup> sources = ServiceBuilderBotBlockGroup.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            // Each record is deep-copied through BaseModel.clone, then gets a new key so it can't
            // overwrite the source record on upsert.
            ModelBuilderBotBlockGroup entity = new ModelBuilderBotBlockGroup(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotBlockGroup.instance().upsert(entity);
                // Filled after the upsert succeeds: e.g. source group "g1" cloned as "u9" gives
                // the entry g1 to u9, which cloneBotBlocks uses.
                group_keys.put(item.key(), entity.key());
            } catch (Throwable t) {
                response.error("cloneBotBlockGroups", item, t);
            }
        });
        return group_keys;
    }

    /**
     * Copies each block of the source bot under a new key and points it at the cloned group when
     * one is known.
     */
    private void cloneBotBlocks(final BuilderResponse response, final String source_key, final String target_key, final Map<String, String> group_keys) {
        Collection<ModelBuilderBotBlock> sources = ServiceBuilderBotBlock.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotBlock entity = new ModelBuilderBotBlock(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            // With no mapping, either because the block's group was not cloned or because its
            // upsert failed, the clone keeps the source group id and so still refers to a group of
            // the source bot.
            if (group_keys.containsKey(item.groupId())) {
                entity.groupId(group_keys.get(item.groupId()));
            }
            try {
                ServiceBuilderBotBlock.instance().upsert(entity);
            } catch (Throwable t) {
                // A failed block is recorded with its source key and the loop goes on with the
                // remaining blocks.
                response.error("cloneBotBlocks", item, t);
            }
        });
    }

    /**
     * Copies block templates under new keys and the target bot key; like the other collection
     * copies it keeps going after a failed record and logs it with the source key.
     */
    private void cloneBotBlockTemplates(final BuilderResponse response, final String source_key, final String target_key) {
        Collection<ModelBuilderBotBlockTemplate> sources = ServiceBuilderBotBlockTemplate.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotBlockTemplate entity = new ModelBuilderBotBlockTemplate(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotBlockTemplate.instance().upsert(entity);
            } catch (Throwable t) {
                response.error("cloneBotBlockTemplates", item, t);
            }
        });
    }

    /**
     * Same per-record copy for data sources: new key, target bot key, and errors recorded without
     * stopping the loop.
     */
    private void cloneBotDatasources(final BuilderResponse response, final String source_key, final String target_key) {
        Collection<ModelBuilderBotDataSource> sources = ServiceBuilderBotDataSource.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotDataSource entity = new ModelBuilderBotDataSource(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotDataSource.instance().upsert(entity);
            } catch (Throwable t) {
                response.error("cloneBotDatasources", item, t);
            }
        });
    }

    /**
     * Same per-record copy for data pipelines; no references to other cloned records are
     * rewritten.
     */
    private void cloneBotPipelines(final BuilderResponse response, final String source_key, final String target_key) {
        Collection<ModelBuilderBotDataPipeline> sources = ServiceBuilderBotDataPipeline.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotDataPipeline entity = new ModelBuilderBotDataPipeline(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotDataPipeline.instance().upsert(entity);
            } catch (Throwable t) {
                response.error("cloneBotPipelines", item, t);
            }
        });
    }

    /**
     * Same per-record copy for forms; an empty source collection simply clones nothing.
     */
    private void cloneBotForms(final BuilderResponse response, final String source_key, final String target_key) {
        Collection<ModelBuilderBotForm> sources = ServiceBuilderBotForm.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotForm entity = new ModelBuilderBotForm(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotForm.instance().upsert(entity);
            } catch (Throwable t) {
                response.error("cloneBotForms", item, t);
            }
        });
    }

    /**
     * Same per-record copy for scripts, each under a new key and the target bot key.
     */
    private void cloneBotScript(final BuilderResponse response, final String source_key, final String target_key) {
        Collection<ModelBuilderBotScript> sources = ServiceBuilderBotScript.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotScript entity = new ModelBuilderBotScript(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotScript.instance().upsert(entity);
            } catch (Throwable t) {
                response.error("cloneBotScript", item, t);
            }
        });
    }

    /**
     * Copies i18n labels, including the "sample" label that createDefaults seeds, under new keys
     * for the target bot.
     */
    private void cloneBotI18n(final BuilderResponse response, final String source_key, final String target_key) {
        Collection<ModelBuilderBotI18n> sources = ServiceBuilderBotI18n.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotI18n entity = new ModelBuilderBotI18n(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotI18n.instance().upsert(entity);
            } catch (Throwable t) {
                response.error("cloneBotI18n", item, t);
            }
        });
    }

    /**
     * Same per-record copy for i18n synonyms.
     */
    private void cloneBotI18nSynonyms(final BuilderResponse response, final String source_key, final String target_key) {
        Collection<ModelBuilderBotI18nSynonym> sources = ServiceBuilderBotI18nSynonyms.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotI18nSynonym entity = new ModelBuilderBotI18nSynonym(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotI18nSynonyms.instance().upsert(entity);
            } catch (Throwable t) {
                response.error("cloneBotI18nSynonyms", item, t);
            }
        });
    }

    /**
     * Same per-record copy for semantic keyword records.
     */
    private void cloneBotSemanticKeywords(final BuilderResponse response, final String source_key, final String target_key) {
        Collection<ModelBuilderBotSemanticKeywords> sources = ServiceBuilderBotSemanticKeywords.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotSemanticKeywords entity = new ModelBuilderBotSemanticKeywords(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotSemanticKeywords.instance().upsert(entity);
            } catch (Throwable t) {
                response.error("cloneBotSemanticKeywords", item, t);
            }
        });
    }

    /**
     * Same per-record copy for semantic domains, the last collection clone copies.
     */
    private void cloneBotSemanticDomains(final BuilderResponse response, final String source_key, final String target_key) {
        Collection<ModelBuilderBotSemanticDomain> sources = ServiceBuilderBotSemanticDomain.instance().getByBotKey(source_key);
        sources.forEach(item -> {
            ModelBuilderBotSemanticDomain entity = new ModelBuilderBotSemanticDomain(BaseModel.clone(item));
            entity.key(BaseModel.uuid());
            entity.botKey(target_key);
            try {
                ServiceBuilderBotSemanticDomain.instance().upsert(entity);
            } catch (Throwable t) {
                response.error("cloneBotSemanticDomains", item, t);
            }
        });
    }


    // =========================================================================
    // STATIC
    // =========================================================================

    public static BuilderBotHelper instance() {
        // Lazy creation: the first call builds the helper, which also fetches the publisher and
        // importer singletons, and later calls return that same object.
        if (null == __instance) {
            __instance = new BuilderBotHelper();
        }
        return __instance;
    }

    //
    public static String botPath(final String bot_key) {
        // Puts the bot key into the "public/%s" pattern, e.g. "bot_abc" becomes "public/bot_abc";
        // create and clone both set the bot's path this way.
        return FormatUtils.format(REL_PATH, bot_key);
    }

}// BuilderBotHelper
