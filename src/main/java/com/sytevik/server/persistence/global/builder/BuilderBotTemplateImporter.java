/*
 * Copies a runtime Bot into the builder store as a template whose key is "tpl_" plus the bot id.
 * The public importBot finds or creates the ModelBuilderBot and refreshes its name, description
 * and configuration. It then hands off to the private importBot, which runs one step for each part
 * of the bot and upserts the bot entity last. Every step first removes the records already stored
 * under the bot key, ignoring any failure, and then upserts fresh entities, so a re-import
 * replaces the stored data instead of merging with it. Failures caught inside the steps become
 * Exceptions in one shared list, which is returned in an ImportResponse together with the entity.
 */
package com.sytevik.server.persistence.global.builder;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotConfig;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDatapipelines;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDatasources;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDictionary;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotBlocks;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotBlocksData;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotBlocksTemplate;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.BotForms;
import com.sytevik.server.bot.engine.workspace.bot.controllers.statements.ontologies.BotOntology;
import com.sytevik.server.bot.engine.workspace.bot.controllers.synonyms.BotSynonyms;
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

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.lang.Counter;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.utils.Converter;

/**
 * Nothing in this class logs through the inherited emitter; import problems travel in the errors
 * list that is passed from step to step.
 */
public class BuilderBotTemplateImporter extends AbstractLogEmitter {


    private static final String I18N_DEFAULT = "default";
    // private
    private static BuilderBotTemplateImporter __instance;

    // constructor
    private BuilderBotTemplateImporter() {
    }

    // public

    public ImportResponse importBot(String app_token, Bot bot, String template_name, String template_description) {
        // The fixed owner is used only on the create path; an existing template keeps whatever
        // owner it already has.
        final String owner_id = "admin";
        // The template key comes from the runtime bot id, so importing a bot with id "sales"
        // always reads and writes "tpl_sales".
        final String key = "tpl_" + bot.id();
        // get or create
        ModelBuilderBot bot_entity = ServiceBuilderBot.instance().get(key);
        // A null lookup means no template exists yet for this key, so the helper is asked to
        // create one with the given name and description.
        if (null == bot_entity) {
            // create
            BuilderBotHelper.BuilderResponse builder_response = BuilderBotHelper.instance()
                    .create(app_token,
                            owner_id,
                            key,
                            template_name,
                            template_description,
                            true);
            // The helper reports a failed creation through a null entity, not through an
            // exception.
            if (null != builder_response.entity()) {
                bot_entity = builder_response.entity();
            } else {
                // This early return leaves response.entity null. The single error reads
                // "[importBot] Bot entity not created: tpl_<id>".
                ImportResponse response = new ImportResponse();
                response.errors = new LinkedList<>();
                error(response.errors, "importBot", "Bot entity not created: " + key);
                return response;
            }
        } else {
            // exists. update
            if (StringUtils.hasText(template_name))
                bot_entity.name(template_name);
            // On an existing template, a blank name or description argument keeps the stored
            // value. Only text that is present overwrites it.
            if (StringUtils.hasText(template_description))
                bot_entity.description(template_description);
        }
        // importa config
        final BotConfig config = bot.config();
        // The configuration is replaced on both paths before the structure import, so the final
        // upsert in the private importBot saves it along with the rest.
        bot_entity.configuration(new ModelBuilderBot.Configuration(config.json()));
        // importa a estrutura do bot
        List<Throwable> errors = new LinkedList<>();
        // The private overload also upserts bot_entity. Its return value is not used here, so
        // response.entity is the object passed in.
        importBot(
                bot,
                bot_entity,
                errors);
        ImportResponse response = new ImportResponse();
        response.errors = errors;
        response.entity = bot_entity;
        return response;
    }

    // private

    private void error(List<Throwable> errors, String method_name, Throwable t) {
        // Flattens the throwable to its toString text. For example, a NullPointerException in a
        // block becomes "[importBotBlocks#block] Error: java.lang.NullPointerException".
        String message = FormatUtils.format("Error: %s", t.toString());
        error(errors, method_name, message);
    }

    private void error(List<Throwable> errors, String method_name, String message) {
        // Only the formatted text is kept: the new Exception has no cause attached, so callers see
        // just the method tag and the message.
        String cause = FormatUtils.format("[%s] %s", method_name, message);
        errors.add(new Exception(cause));
    }

    /**
     * Looked up or created once per imported entry. Every block of one kind therefore resolves to
     * the same group key for that bot.
     */
    private ModelBuilderBotBlockGroup ensureBlockGroupExists(String bot_key, String name) {
        return ServiceBuilderBotBlockGroup.instance()
                .getOrCreate(bot_key, name);
    }

    /**
     * Runs the child imports in a fixed order and saves the bot entity last, after all child
     * records. Per-entry failures inside each step are added to errors, and the loop moves on to
     * the next entry.
     */
    private ModelBuilderBot importBot(Bot bot, ModelBuilderBot bot_entity, List<Throwable> errors) {
        final String bot_key = bot_entity.key();
        // importa blocos
        this.importBotBlocks(
                bot_key,
                bot.blocks(),
                bot.blocksData(),
                errors);
        // importa templates de blocos
        this.importBotBlockTemplates(
                bot_key,
                bot.blocksTemplate(),
                errors);
        // importa as fontes de dados
        this.importBotDatasources(
                bot_key,
                bot.datasources(),
                errors);
        // importa os pipelines
        this.importBotDatapipelines(
                bot_key,
                bot.pipelines(),
                errors);
        // importa formulários
        this.importBotforms(
                bot_key,
                bot.forms(),
                errors);

        // importa scripts
        this.importBotScript(
                bot_key,
                bot.programScript(),
                errors);
        // importa dicionario de idioma
        this.importBotI18n(
                bot_key,
                bot.i18n(),
                errors);
        // importa tabela de sinonimos
        this.importBotI18nSynonyms(
                bot_key,
                bot.i18nSynonyms(),
                errors);
        // importa tabela de ontologias
        this.importBotOntologies(
                bot_key,
                bot.ontology(),
                errors);

        // The bot record itself is written only after every child step has run.
        return ServiceBuilderBot.instance()
                .upsert(bot_entity);
    }

    /**
     * Regular blocks and data blocks share one store and one removal call. Both kinds are then
     * written as ModelBuilderBotBlock and told apart only by type and group.
     */
    private void importBotBlocks(String bot_key, BotBlocks blocks, BotBlocksData blocks_data, List<Throwable> errors) {
        // remove antigos
        try {
            // A failed removal is swallowed, so the upserts below still run against whatever
            // records remain.
            ServiceBuilderBotBlock.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        // importa blocos
        blocks.schemas()
                .forEach((key, value) -> {
                    try {
                        ModelBuilderBotBlock entity = new ModelBuilderBotBlock();
                        entity.botKey(bot_key);
                        // "type_block" together with the "blocks" group marks schema blocks. Data
                        // blocks use "type_data_block" and "data_blocks" instead.
                        entity.type("type_block");
                        // The group is resolved inside the try, so a failure to get or create it
                        // is recorded against this block alone.
                        entity.groupId(ensureBlockGroupExists(bot_key, "blocks").key());
                        entity.name(key);
                        entity.description(key);
                        // A regular block keeps its whole schema value as a JSON array body. The
                        // name and description are both set to the schema key.
                        entity.body(Converter.toJsonArray(value));
                        ServiceBuilderBotBlock.instance()
                                .upsert(entity);
                    } catch (Throwable t) {
                        error(errors, "importBotBlocks#block", t);
                    }
                });
        // importa data blocks
        blocks_data.schemas().forEach((key, value) -> {
            try {
                ModelBuilderBotBlock entity = new ModelBuilderBotBlock();
                entity.botKey(bot_key);
                entity.type("type_data_block");
                entity.groupId(ensureBlockGroupExists(bot_key, "data_blocks").key());
                entity.name(key);
                entity.description(key);
                // A data block has no body. Its schema value is read as a JSON item, and only the
                // empty, template and datasource strings are copied from it.
                final JsonItem data_item = new JsonItem(value);
                entity.empty(data_item.getString("empty"));
                entity.template(data_item.getString("template"));
                entity.datasource(data_item.getString("datasource"));
                ServiceBuilderBotBlock.instance()
                        .upsert(entity);
            } catch (Throwable t) {
                error(errors, "importBotBlocks#dataBlock", t);
            }
        });
    }

    /**
     * Each template schema becomes one record, holding its index, its repeat expression and its
     * template converted to a JSON array.
     */
    private void importBotBlockTemplates(String bot_key, BotBlocksTemplate templates, List<Throwable> errors) {
        // remove antigos templates
        try {
            ServiceBuilderBotBlockTemplate.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        templates.schemas()
                .forEach((key, value) -> {
                    // The whole entry is inside the try block. An exception while reading index,
                    // repeat or template is recorded and the loop goes on.
                    try {
                        ModelBuilderBotBlockTemplate entity = new ModelBuilderBotBlockTemplate();
                        entity.botKey(bot_key);
                        entity.name(key);
                        JsonItem item = new JsonItem(value);
                        entity.index(item.getInt("index"));
                        entity.repeat(item.getString("repeat"));
                        entity.template(Converter.toJsonArray(item.get("template")));
                        ServiceBuilderBotBlockTemplate.instance()
                                .upsert(entity);
                    } catch (Throwable t) {
                        error(errors, "importBotBlockTemplates#scripts", t);
                    }
                });
    }

    /**
     * Datasources, datafiles and script filters all go into the single datasource store, which is
     * cleared once at the start. They are distinguished by name, type and which fields are filled.
     */
    private void importBotDatasources(String bot_key, BotDatasources datasources, List<Throwable> errors) {
        // datasources
        // remove
        try {
            ServiceBuilderBotDataSource.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        // reinsere datasources
        datasources.datasources()
                .forEach((key, value) -> {
                    // The whole entry is guarded here. An exception while reading type, connection
                    // or data is recorded and the loop goes on.
                    try {
                        // A regular datasource copies type, connection and data from the JSON
                        // value stored under its key.
                        ModelBuilderBotDataSource entity = new ModelBuilderBotDataSource();
                        entity.botKey(bot_key);
                        entity.name(key);
                        entity.description(key);
                        JsonItem item = new JsonItem(value);
                        entity.type(item.getString("type"));
                        entity.connection(item.getString("connection"));
                        entity.data(Converter.toJsonArray(item.get("data")));
                        ServiceBuilderBotDataSource.instance()
                                .upsert(entity);
                    } catch (Throwable t) {
                        error(errors, "importBotDatasources#datasources", t);
                    }
                });
        // importar datafiles
        datasources.datafiles()
                .forEach((key, value) -> {
                    ModelBuilderBotDataSource entity = new ModelBuilderBotDataSource();
                    entity.botKey(bot_key);
                    // The "datafiles/" prefix keeps datafile names apart from datasource names.
                    // For example, the key "cities" is stored as "datafiles/cities", with the
                    // plain key as description.
                    entity.name("datafiles/" + key);
                    entity.description(key);
                    entity.type("datafile");
                    entity.connection("");
                    // Here only the upsert is inside the try. The entity, including this
                    // conversion, is built before it.
                    entity.data(Converter.toJsonArray(value));
                    try {
                        ServiceBuilderBotDataSource.instance()
                                .upsert(entity);
                    } catch (Throwable t) {
                        error(errors, "importBotDatasources#datafiles", t);
                    }
                });
        // importa scriptFilters
        datasources.scriptFilters()
                .forEach((key, value) -> {
                    // A script filter stores only its script text under its plain key. Type,
                    // connection and data are left unset.
                    ModelBuilderBotDataSource entity = new ModelBuilderBotDataSource();
                    entity.botKey(bot_key);
                    entity.name(key);
                    entity.description(key);
                    entity.script(value);
                    try {
                        ServiceBuilderBotDataSource.instance()
                                .upsert(entity);
                    } catch (Throwable t) {
                        error(errors, "importBotDatasources#scripts", t);
                    }
                });
    }

    /**
     * All pipelines of a bot are packed into one entity. Each pipeline and each script becomes a
     * JSON object appended to pipesArray, and the whole entity is saved with a single upsert.
     */
    private void importBotDatapipelines(String bot_key, BotDatapipelines pipelines, List<Throwable> errors) {
        // remove
        try {
            ServiceBuilderBotDataPipeline.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        ModelBuilderBotDataPipeline entity = new ModelBuilderBotDataPipeline();
        entity.botKey(bot_key);
        pipelines.pipelines()
                .forEach((key, value) -> {
                    // A data pipeline is built from its stored value and then named by its map
                    // key.
                    ModelBuilderBotDataPipeline.Pipeline pipeline = new ModelBuilderBotDataPipeline.Pipeline(value);
                    pipeline.name(key);
                    entity.pipesArray().put(pipeline.json());
                });
        pipelines.scripts()
                .forEach((key, value) -> {
                    // A script pipeline starts empty and gets only a name and the script text.
                    // With two pipelines and one script, pipesArray ends up holding three objects,
                    // pipelines first.
                    ModelBuilderBotDataPipeline.Pipeline pipeline = new ModelBuilderBotDataPipeline.Pipeline();
                    pipeline.name(key);
                    pipeline.script(value);
                    entity.pipesArray().put(pipeline.json());
                });
        // One try guards the single save, so a failure here records one error and leaves no
        // pipeline record for the bot.
        try {
            ServiceBuilderBotDataPipeline.instance()
                    .upsert(entity);
        } catch (Throwable t) {
            error(errors, "importBotDatapipelines", t);
        }
    }

    /**
     * Each form becomes its own record, named by its key and holding the form value unchanged.
     */
    private void importBotforms(String bot_key, BotForms forms, List<Throwable> errors) {
        // remove antigos formulários
        try {
            ServiceBuilderBotForm.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        forms.forms()
                .forEach((key, value) -> {
                    ModelBuilderBotForm entity = new ModelBuilderBotForm();
                    entity.botKey(bot_key);
                    entity.name(key);
                    entity.form(value);
                    try {
                        ServiceBuilderBotForm.instance()
                                .upsert(entity);
                    } catch (Throwable t) {
                        error(errors, "importBotforms", t);
                    }
                });
    }

    /**
     * The whole program script is stored as one record that is always named "index".
     */
    private void importBotScript(String bot_key, String script_body, List<Throwable> errors) {
        // remove antigo
        try {
            ServiceBuilderBotScript.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        // A failed upsert is recorded, and the bot is left with no script record, because the old
        // one was already removed.
        ModelBuilderBotScript script_enity = new ModelBuilderBotScript();
        script_enity.botKey(bot_key);
        script_enity.name("index");
        script_enity.body(script_body);
        try {
            ServiceBuilderBotScript.instance()
                    .upsert(script_enity);
        } catch (Throwable t) {
            error(errors, "importBotScript", t);
        }
    }

    /**
     * Writes one record per language and property. For example, a dictionary with "en" holding 3
     * properties and "pt" holding 2 produces 5 upserts.
     */
    private void importBotI18n(String bot_key, BotDictionary dictionary, List<Throwable> errors) {
        // remove antigo
        try {
            ServiceBuilderBotI18n.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        final Map<String, Properties> dictionaries = dictionary.getDictionaries();
        dictionaries.forEach((lang, properties) -> {
            properties.forEach((name, value) -> {
                // Properties keys and values are plain Objects, so both are turned into strings
                // before they are stored.
                String str_value = StringUtils.toString(value);
                ModelBuilderBotI18n entity = new ModelBuilderBotI18n();
                entity.botKey(bot_key);
                entity.lang(lang);
                entity.name(StringUtils.toString(name));
                entity.value(str_value);
                try {
                    ServiceBuilderBotI18n.instance()
                            .upsert(entity);
                } catch (Throwable t) {
                    // The first failure is recorded with the entity text. The key is then saved a
                    // second time with the error text as its value, so the name still shows up in
                    // the builder.
                    error(errors, "importBotI18n", FormatUtils.format("Error '%s' saving entity: %s", t, entity));
                    // tenta novamente
                    entity.value("Error importing: " + t.toString());
                    try {
                        ServiceBuilderBotI18n.instance()
                                .upsert(entity);
                    } catch (Throwable tt) {
                        // If the retry also fails, only the entity text is recorded, and that key
                        // is missing from the store.
                        error(errors, "importBotI18n#second_try", entity.toString());
                    }
                }
            });
        });
    }

    /**
     * The whole synonyms map is wrapped as one JSONObject and saved as a single record for the
     * bot.
     */
    private void importBotI18nSynonyms(String bot_key, BotSynonyms synonyms, List<Throwable> errors) {
        // remove antigo
        try {
            ServiceBuilderBotI18nSynonyms.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        final JSONObject item = new JSONObject(synonyms.synonyms());
        ModelBuilderBotI18nSynonym entity = new ModelBuilderBotI18nSynonym();
        entity.botKey(bot_key);
        entity.synonyms(item);
        try {
            ServiceBuilderBotI18nSynonyms.instance()
                    .upsert(entity);
        } catch (Throwable t) {
            error(errors, "importBotI18nSynonyms", FormatUtils.format("Error '%s' saving entity: %s", t, entity));
        }
    }

    /**
     * Works in two phases, keywords first and then domains. Each phase clears its own store before
     * writing.
     */
    private void importBotOntologies(String bot_key, BotOntology ontology, List<Throwable> errors) {
        // remove antigo
        try {
            ServiceBuilderBotSemanticKeywords.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        // importa as keywords
        final Map<String, JSONArray> keywords = ontology.getKeywords();
        keywords.forEach((lang, keyword) -> {
            // A new counter for each language supplies a 0-based pos, which is the order among
            // that language's accepted keywords.
            Counter count = new Counter(0);
            CollectionUtils.forEach(
                    keyword,
                    item -> {
                        final JsonItem json = new JsonItem(item);
                        final String value = json.getString("value");
                        final JSONArray expressions = json.getJSONArray("keys");
                        // Items with no "keys" array or a blank "value" are skipped without an
                        // error and do not use up a position. For example, [valid, no keys, valid]
                        // gets positions 0 and 1.
                        if (null != expressions && StringUtils.hasText(value)) {
                            ModelBuilderBotSemanticKeywords entity = new ModelBuilderBotSemanticKeywords();
                            entity.botKey(bot_key);
                            entity.lang(lang);
                            entity.pos(count.valueAsInt());
                            entity.value(value);
                            entity.expression(expressions);
                            // The counter advances before the save, so a keyword whose upsert
                            // fails still takes its position.
                            count.inc();
                            try {
                                ServiceBuilderBotSemanticKeywords.instance()
                                        .upsert(entity);
                            } catch (Throwable t) {
                                error(errors, "importBotOntologies#keywords", FormatUtils.format("Error '%s' saving entity: %s", t, entity));
                            }
                        }
                    }
            );
        });
        // remove antigo
        try {
            // Domain records are cleared only after all keywords have been written.
            ServiceBuilderBotSemanticDomain.instance()
                    .removeByBotkey(bot_key);
        } catch (Throwable t) {
            // ignore
        }
        // importa as ontologias
        final Map<String, Map<String, JSONArray>> domains = ontology.getDomains();
        // Writes one domain record per language and domain name, each holding that domain's
        // expression array.
        domains.forEach((lang, lang_ontologies) -> {
            lang_ontologies.forEach((name, expressions) -> {
                ModelBuilderBotSemanticDomain entity = new ModelBuilderBotSemanticDomain();
                entity.botKey(bot_key);
                entity.lang(lang);
                entity.name(name);
                entity.expression(expressions);
                try {
                    ServiceBuilderBotSemanticDomain.instance()
                            .upsert(entity);
                } catch (Throwable t) {
                    error(errors, "importBotOntologies#domains", FormatUtils.format("Error '%s' saving entity: %s", t, entity));
                }
            });
        });
    }

    // static

    static BuilderBotTemplateImporter instance() {
        // Builds the importer on the first call and hands back that same object on every later
        // call.
        if (null == __instance) {
            __instance = new BuilderBotTemplateImporter();
        }
        return __instance;
    }

    // classes

    public static class ImportResponse {
        public ModelBuilderBot entity;
        public List<Throwable> errors;

        public ImportResponse() {
        }
    }

}
