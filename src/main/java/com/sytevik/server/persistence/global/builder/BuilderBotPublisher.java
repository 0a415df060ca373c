/*
 * Publishes a builder bot into the engine's install area. It first checks the bot and gives it a
 * publishing path if it has none, saving the bot when it does. It then writes the model, config,
 * blocks, block templates, data sources, pipelines, forms, i18n, scripts and semantic keyword and
 * domain files into a temporary folder named after the bot key. That folder is zipped and handed
 * to the workspace installer, and the folder is deleted afterwards. Each step loads the bot's
 * entities from its service by bot key and writes them through the shared write helpers, adding
 * warnings and errors to one report list that is returned when publishing succeeds.
 */
package com.sytevik.server.persistence.global.builder;

import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBot;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlock;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotBlockTemplate;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotDataPipeline;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotDataSource;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBotForm;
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
import com.sytevik.server.persistence.global.install.model.ModelBot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.commons.util.ZipUtils;
import org.taldaza.ext.script.utils.Converter;

/**
 * publish a internal bot and install into engine for execution
 */
public class BuilderBotPublisher {

    // constants
    private static final String TEMP_PATH = "temp/publishing/";
    /**
     * Paths relative to the package root, which is the temporary publishing folder; entries ending
     * in "/" are folders that individual steps combine with the root.
     */
    private static final String FILE_MODEL = "model.json";
    private static final String FILE_SCRIPT = "index.js";
    private static final String FILE_CONFIG = "config/config.json";
    private static final String PATH_BLOCKS = "blocks/";
    private static final String PATH_BLOCKS_DATA = "blocks_data/";
    private static final String PATH_BLOCKS_TEMPLATE = "blocks_template/";
    private static final String PATH_DATA_PIPELINES = "datapipelines/";
    private static final String PATH_DATA_SOURCES = "datasources/";
    private static final String PATH_FORMS = "forms/";
    private static final String PATH_I18N = "i18n/";
    private static final String PATH_ONTOLOGIES_DOMAINS = "ontologies/domains/";
    private static final String PATH_ONTOLOGIES_KEYWORDS = "ontologies/keywords/";
    private static final String PATH_SCRIPTS = "scripts/";

    /**
     * The %s in both patterns is filled with "data_<name>.json". The first gives the path under
     * the datasources folder where inline data is written; the second gives the connection URI
     * stored in the data source descriptor.
     */
    private static final String DATAFILE_PATTERN = "datafiles/%s";
    private static final String DATAFILE_CONNECTION_PATTERN = "file://./datasources/datafiles/%s";

    // private
    private static BuilderBotPublisher __instance;

    // constructor
    private BuilderBotPublisher() {
        super();
    }

    /**
     * Entry point. An owner/publisher mismatch only adds a warning and publishing goes ahead. A
     * null bot or a template bot ends with an exception carrying the message. When publishing
     * succeeds, the returned list holds the warnings plus any per-item errors collected by the
     * steps that catch them.
     */
    public List<String> publish(final String account_id, final ModelBuilderBot bot) throws Exception {
        final List<String> report = new LinkedList<>();

        if (null != bot) {
            // verificare se l'account id stesso del proprietario del bot.
            String bot_owner_id = bot.ownerId();
            // The comparison ignores case, so owner "Acme" and publisher "acme" count as a match
            // and produce no warning.
            if (!bot_owner_id.equalsIgnoreCase(account_id)) {
                report.add(FormatUtils.format("[WARNING] bot owner and bot publisher does not match. OWNER: %s, PUBLISHER: %s",
                        bot_owner_id, account_id));
            }

            // publish
            if (!bot.isTemplate()) {

                // fa publish
                this.publish(bot, report);

                // torna report
                return report;

            }  else {
                String msg = FormatUtils.format("Cannot publish a  template: %s", bot.key());
                report.add("[ERROR] " + msg);
                throw  new Exception(msg);
            }
        } else {
            String msg = FormatUtils.format("Bot is null");
            report.add("[ERROR] " + msg);
            throw  new Exception(msg);
        }


    }

// region private implentation

    private void publish(final ModelBuilderBot bot, final List<String> report) throws Exception {

        // resolved path
        String path = bot.path();
        // Uses the stored path if it has text, otherwise a path derived from the key. A generated
        // path is set on the bot and upserted before any file is written, because publishModel
        // reads bot.path() and later publishes should reuse the same folder.
        String rel_path = StringUtils.hasText(path) ? path : BuilderBotHelper.botPath(bot.key());
        if (!StringUtils.hasText(path)) {
            bot.path(rel_path);

            // save
            ServiceBuilderBot.instance().upsert(bot);

            // report
            report.add(FormatUtils.format("[WARNING] bot publishing folder setted to '%s' from publishing system.", rel_path));
        }

        // init all folders
        String temp_publishing = PathUtils.concat(PathUtils.getAbsolutePath(TEMP_PATH), bot.key());

        // do publish
        FileUtils.mkdirs(temp_publishing);
        // The finally block removes the temporary folder whether writing or deploying fails. For
        // key "shop" the folder is the absolute form of temp/publishing/ followed by shop.
        try {
            // Fills the folder first; deploy must run only after every step has written its files,
            // since it zips whatever is in the folder at that moment.
            this.publish(temp_publishing, bot, report);

            // deploy
            this.deploy(temp_publishing);

        } finally {

            // delete
            FileUtils.delete(temp_publishing);
        }

    }

    /**
     * Runs the steps in a fixed order. An exception thrown by any step that does not catch its own
     * errors stops the remaining steps and reaches the public publish. The pipeline, i18n, keyword
     * and domain steps record per-item failures in the report and carry on.
     */
    private void publish(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // model
        this.publishModel(root, bot, report);

        // config
        this.publishConfig(root, bot, report);

        // blocks / blocks_data
        this.publishBlocks(root, bot, report);

        // blocks_template
        this.publishBlockTemplates(root, bot, report);

        // datasources + datafiles
        this.publishDataSources(root, bot, report);

        // onlines data pipelines
        this.publishDataPipelines(root, bot, report);

        // forms
        this.publishForms(root, bot, report);

        // i18n + i18n_LANG + synonyms
        this.publishI18n(root, bot, report);

        // scripts -> index.js, others.js
        this.publishScripts(root, bot, report);

        // semantic keywords
        this.publishSemanticKeywords(root, bot, report);

        // semantic domains
        this.publishSemanticDomains(root, bot, report);

    }

    /**
     * Builds the install model from the bot's fields and writes it as model.json in the bot's own
     * encoding. The model's account id comes from the bot owner, not from the publishing account.
     */
    private void publishModel(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // filename
        String file_name = PathUtils.concat(root, FILE_MODEL);

        ModelBot model = new ModelBot();

        // setup bot
        model.key(bot.key());
        model.path(bot.path());
        model.encoding(bot.encoding());
        model.version(bot.version());
        model.name(bot.name());
        model.description(bot.description());
        model.sessionTimeout(bot.sessionTimeout());
        model.tokens(bot.tokens());
        model.uid(bot.uid());
        model.accountId(bot.ownerId());

        // Each plugin name is added to the model in the order the bot returns them.
        String[] plugins = bot.plugins();
        for (String plugin : plugins) {
            model.addPlugin(plugin);
        }

        FileUtils.writeStringToFile(new File(file_name), model.toString(), bot.encoding());

    }

    /**
     * Writes the bot's configuration object to config/config.json under the root, using the bot's
     * encoding.
     */
    private void publishConfig(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // filename
        String file_name = PathUtils.concat(root, FILE_CONFIG);

        // get config
        final ModelBuilderBot.Configuration model = bot.configuration();

        // make folder
        FileUtils.mkdirs(file_name);

        // save
        FileUtils.writeStringToFile(new File(file_name), model.toString(), bot.encoding());

    }

    /**
     * Writes one JSON file per block. Data blocks go under blocks_data/ and all other blocks under
     * blocks/, each inside a folder derived from the block group name, or "/navigation" when the
     * group name is empty. A block named "welcome" with no group ends up at
     * blocks/navigation/welcome.json.
     */
    private void publishBlocks(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // blocks / blocks_data
        String bot_key = bot.key();
        String path_blocks = PathUtils.combine(root, PATH_BLOCKS);
        String path_blocks_data = PathUtils.combine(root, PATH_BLOCKS_DATA);
        Collection<ModelBuilderBotBlock> items = ServiceBuilderBotBlock.instance().getByBotKey(bot_key);
        for (ModelBuilderBotBlock item : items) {

            String group_id = item.groupId();
            // Looks up the group name separately for each block by its group id, so blocks that
            // share a group land in the same folder.
            String group_name = ServiceBuilderBotBlockGroup.instance().groupName(group_id);

            // folder
            String dir = StringUtils.hasText(group_name) ? Converter.toFileName(group_name) : "/navigation";

            // controller
            String root_path;
            String content;
            // A data block is serialised as an object with datasource, template and empty fields.
            // Any other block writes its body as stored.
            if (item.isDataBlock()) {
                root_path = PathUtils.combine(path_blocks_data, dir);
                JsonItem block = new JsonItem();
                // Text that StringUtils.isJSON accepts is stored as parsed JSON, so it keeps its
                // nested structure; anything else is stored as a plain string value. The same rule
                // applies to template and empty below.
                if (StringUtils.isJSON(item.datasource())) {
                    block.put("datasource", Converter.toJson(item.datasource()));
                } else {
                    block.put("datasource", item.datasource());
                }
                if (StringUtils.isJSON(item.template())) {
                    block.put("template", Converter.toJson(item.template()));
                } else {
                    block.put("template", item.template());
                }
                if (StringUtils.isJSON(item.empty())) {
                    block.put("empty", Converter.toJson(item.empty()));
                } else {
                    block.put("empty", item.empty());
                }
                content = block.toString();
            } else {
                root_path = PathUtils.combine(path_blocks, dir);
                content = item.body().toString();
            }

            // file name
            String file_name = PathUtils.concat(root_path, item.name()).concat(".json");

            // write
            write(file_name, content, bot.encoding());
        }

    }

    /**
     * Writes each block template to blocks_template/<name>.json as an object holding its index,
     * repeat flag and template array.
     */
    private void publishBlockTemplates(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // blocks_template
        String bot_key = bot.key();
        String path = PathUtils.combine(root, PATH_BLOCKS_TEMPLATE);

        Collection<ModelBuilderBotBlockTemplate> entities = ServiceBuilderBotBlockTemplate.instance().getByBotKey(bot_key);
        for (ModelBuilderBotBlockTemplate entity : entities) {

            // make item
            JsonItem item = new JsonItem();
            item.put("index", entity.index());
            item.put("repeat", entity.repeat());
            item.put("template", entity.templateArray());

            // file names
            String file_name = PathUtils.concat(path, entity.name()).concat(".json");
            String content = item.toString();

            // write
            write(file_name, content, bot.encoding());
        }

    }

    /**
     * Data sources come in three kinds. A script source writes its script as <name>.js. A
     * data-file source writes its data as <name>.json. Every other source writes a descriptor
     * <name>.json with type and connection, possibly rewritten below.
     */
    private void publishDataSources(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // datasources
        String bot_key = bot.key();
        String path = PathUtils.combine(root, PATH_DATA_SOURCES);

        Collection<ModelBuilderBotDataSource> entities = ServiceBuilderBotDataSource.instance().getByBotKey(bot_key);
        for (ModelBuilderBotDataSource entity : entities) {

            // file names
            String file_name;
            String content;

            if (entity.isScript()) {

                // file names
                file_name = PathUtils.concat(path, entity.name()).concat(".js");

                // content
                content = entity.script();

            } else if (entity.isDataFile()) {

                // file names
                file_name = PathUtils.concat(path, entity.name()).concat(".json");

                // content
                content = entity.data().toString();

            } else {

                // file names
                file_name = PathUtils.concat(path, entity.name()).concat(".json");

                // content
                JsonItem item = new JsonItem();
                item.put("type", entity.type());
                item.put("connection", entity.connection());

                // output
                if (entity.data().length() > 0) {
                    String datafile_name = "data_".concat(entity.name()).concat(".json");
                    String datafile_path = FormatUtils.format(DATAFILE_PATTERN, datafile_name);
                    String datafile_connection = FormatUtils.format(DATAFILE_CONNECTION_PATTERN, datafile_name);
                    item.put("type", "file");
                    item.put("connection", datafile_connection);

                    // write datafile
                    String datafile = PathUtils.concat(path, datafile_path);
                    write(datafile, entity.data().toString(), bot.encoding());

                }

                // content
                content = item.toString();
            }

            // write
            write(file_name, content, bot.encoding());

        }

    }

    /**
     * Each pipeline entity holds an array of pipes, and every pipe becomes its own file under
     * datapipelines/. An error on one pipe is added to the report and the loop moves on to the
     * next pipe.
     */
    private void publishDataPipelines(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // datapipelines
        String bot_key = bot.key();
        String path = PathUtils.combine(root, PATH_DATA_PIPELINES);

        Collection<ModelBuilderBotDataPipeline> entities = ServiceBuilderBotDataPipeline.instance().getByBotKey(bot_key);
        for (ModelBuilderBotDataPipeline entity : entities) {

            final JSONArray pipes = entity.pipesArray();
            CollectionUtils.forEach(pipes, (pipe) -> {

                // file names
                String file_name;
                String content;

                try {

                    // A pipe without a name falls back to the entity name. If several pipes
                    // resolve to the same name, each write replaces the previous file, so the last
                    // one written is what gets published.
                    ModelBuilderBotDataPipeline.Pipeline pipeline = new ModelBuilderBotDataPipeline.Pipeline(pipe);
                    // each pipe is published under its own name; an unnamed one under the pipeline's
                    final String pipe_name = StringUtils.hasText(pipeline.name()) ? pipeline.name() : entity.name();

                    // A script pipe is written as .js only when its script has text, so an empty
                    // script produces no file. Any other pipe becomes a .json object with
                    // datasource and action.
                    if (pipeline.isScript()) {

                        // file names
                        file_name = PathUtils.concat(path, pipe_name).concat(".js");

                        // content
                        content = pipeline.script();

                        // write
                        if (StringUtils.hasText(content)) {
                            write(file_name, content, bot.encoding());
                        }

                    } else {

                        // file names
                        file_name = PathUtils.concat(path, pipe_name).concat(".json");

                        // content
                        JsonItem item = new JsonItem();
                        item.put("datasource", pipeline.datasource());
                        item.put("action", pipeline.action());

                        // content
                        content = item.toString();

                        // write
                        write(file_name, content, bot.encoding());

                    }

                } catch (Throwable t) {
                    report.add(formatError("publishDataPipelines", t));
                }

            });

        }

    }

    /**
     * Writes each form's definition to forms/<name>.json.
     */
    private void publishForms(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // forms
        String bot_key = bot.key();
        String path = PathUtils.combine(root, PATH_FORMS);

        Collection<ModelBuilderBotForm> entities = ServiceBuilderBotForm.instance().getByBotKey(bot_key);
        for (ModelBuilderBotForm entity : entities) {

            // file names
            String file_name = PathUtils.concat(path, entity.name()).concat(".json");

            // content
            String content = entity.form().toString();

            // write
            write(file_name, content, bot.encoding());

        }

    }

    /**
     * ServiceBuilderBotI18n.i18n groups the bot's entries into language → key/text maps. Each
     * language becomes one properties file under i18n/: "default" (any case) maps to
     * i18n.properties, and "it" maps to i18n_it.properties. A failure on one language is reported
     * and the others are still written.
     */
    private void publishI18n(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // i18n
        String bot_key = bot.key();
        String path = PathUtils.combine(root, PATH_I18N);

        // i18n
        Map<String, Map<String, String>> i18n = ServiceBuilderBotI18n.i18n(ServiceBuilderBotI18n.instance().getByBotKey(bot_key));

        // iterate languages
        i18n.forEach((lang, items) -> {

            try {

                // name
                final String name = "default".equalsIgnoreCase(lang) ? "i18n.properties" : "i18n_".concat(lang).concat(".properties");

                // file name
                final String file_name = PathUtils.concat(path, name);

                // write
                write(file_name, items, bot.encoding());

            } catch (Throwable t) {
                report.add(formatError("publishI18n", t));
            }

        });

        // synonims
        Collection<ModelBuilderBotI18nSynonym> entities_syno = ServiceBuilderBotI18nSynonyms.instance().getByBotKey(bot_key);
        // Every synonym entity writes to the same i18n/synonyms.json, so when there are several,
        // only the last one written remains.
        for (ModelBuilderBotI18nSynonym entity : entities_syno) {

            // file names
            String file_name = PathUtils.concat(path, "synonyms.json");

            // content
            String content = entity.synonyms().toString();

            // write
            write(file_name, content, bot.encoding());
        }

    }

    /**
     * A script named "index" (any case) becomes index.js at the package root. Every other script
     * goes to scripts/<name>.js, so "utils" becomes scripts/utils.js.
     */
    private void publishScripts(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // scripts
        String bot_key = bot.key();

        Collection<ModelBuilderBotScript> entities = ServiceBuilderBotScript.instance().getByBotKey(bot_key);
        for (ModelBuilderBotScript entity : entities) {

            // file names
            String name = "index".equalsIgnoreCase(entity.name()) ? FILE_SCRIPT : PathUtils.combine(PATH_SCRIPTS, entity.name().concat(".js"));
            String file_name = PathUtils.concat(root, name);

            // content
            String content = entity.body();

            // write
            write(file_name, content, bot.encoding());

        }

    }

    /**
     * Writes one JSON array per language under ontologies/keywords/. "default" maps to
     * default.json and any other language to <lang>.json. A failure on one language is reported
     * and the rest continue.
     */
    private void publishSemanticKeywords(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // keywords
        String bot_key = bot.key();
        String path = PathUtils.combine(root, PATH_ONTOLOGIES_KEYWORDS);

        // i18n
        Map<String, JSONArray> keywords = i18nKeywords(ServiceBuilderBotSemanticKeywords.instance().getByBotKey(bot_key));

        // iterate languages
        keywords.forEach((lang, items) -> {

            try {
                // name
                final String name = "default".equalsIgnoreCase(lang) ? "default.json" : lang.concat(".json");

                // file name
                final String file_name = PathUtils.concat(path, name);

                // write
                write(file_name, items.toString(), bot.encoding());

            } catch (Throwable t) {
                report.add(formatError("publishSemanticKeywords", t));
            }

        });

    }

    /**
     * Writes each domain to ontologies/domains/<lang>/<name>.json. Unlike keywords, the language
     * is used as a folder name unchanged. The inner catch reports a failing domain and keeps the
     * other domains of that language; the outer catch covers failures outside the domain loop.
     */
    private void publishSemanticDomains(final String root, final ModelBuilderBot bot, final List<String> report) throws Exception {

        // domains
        String bot_key = bot.key();
        String path = PathUtils.combine(root, PATH_ONTOLOGIES_DOMAINS);

        // i18n
        Map<String, Map<String, JSONArray>> lang_domains = i18nDomains(ServiceBuilderBotSemanticDomain.instance().getByBotKey(bot_key));

        // iterate languages
        lang_domains.forEach((lang, domains) -> {

            try {

                // lang path
                final String path_lang = PathUtils.concat(path, lang);

                // iterate domains
                domains.forEach((name, domain) -> {

                    try {

                        // file name
                        final String file_name = PathUtils.concat(path_lang, name.concat(".json"));

                        // write
                        write(file_name, domain.toString(), bot.encoding());

                    } catch (Throwable t) {
                        report.add(formatError("publishSemanticDomains", t));
                    }

                });

            } catch (Throwable t) {
                report.add(formatError("publishSemanticDomains", t));
            }

        });

    }

    /**
     * The zip sits next to the temporary folder: for folder .../publishing/shop it is
     * .../publishing/shop.zip. The zip is copied to the workspace install folder and then deleted
     * only if zipping actually produced the file.
     */
    private void deploy(final String temp_publishing) throws IOException {

        String file_name = temp_publishing.concat(".zip");

        // zip
        ZipUtils.zipDir(file_name, new File(temp_publishing));

        // deploy zip
        File zipFile = new File(file_name);
        if (zipFile.exists()) {

            // copia nella cartella install del workspace
            BotWorkspaceController
                    .instance()
                    .installer()
                    .copyFileToInstallFolder(zipFile);

            // delete zip
            zipFile.delete();
        }


    }

    // endregion

    // region static

    private static String formatError(String method_name, Throwable t) {
        // Produces report lines such as "[ERROR] publishI18n: java.io.IOException: <message>",
        // since Throwable.toString gives the class name followed by the message.
        return FormatUtils.format("[ERROR] %s: %s", method_name, t.toString());
    }

    /**
     * Creates the parent folders first because entity names and group folders produce nested paths
     * that may not exist yet.
     */
    private static void write(String filename, String content, String encoding) throws IOException {

        // make folders
        FileUtils.mkdirs(PathUtils.getParent(filename));

        // write file
        FileUtils.writeStringToFile(new File(filename), content, encoding);
    }

    /**
     * Same as the string overload, but passes a key/value map to FileUtils. This overload is used
     * for the i18n properties files.
     */
    private static void write(String filename, Map<String, String> content, String encoding) throws IOException {

        // make folders
        FileUtils.mkdirs(PathUtils.getParent(filename));

        // write file
        FileUtils.writeStringToFile(new File(filename), content, encoding);
    }

    /**
     * Groups keyword entities by language. Each entity becomes an object with keys (its expression
     * array) and value, and each language's array is created the first time that language appears.
     * Two "en" entities give an "en" array holding two objects, in the order the collection
     * returns them.
     */
    private static Map<String, JSONArray> i18nKeywords(Collection<ModelBuilderBotSemanticKeywords> entities) {
        Map<String, JSONArray> result = new HashMap<>();
        for (ModelBuilderBotSemanticKeywords entity : entities) {

            String lang = entity.lang();
            final JSONArray keys = entity.expressionArray();
            final String value = entity.value();

            JsonItem item = new JsonItem();
            item.put("keys", keys);
            item.put("value", value);

            if (!result.containsKey(lang)) {
                result.put(lang, new JSONArray());
            }

            // add
            result.get(lang).put(item.json());
        }
        return result;
    }

    /**
     * Builds a language → domain name → expression array map. Language maps are created the first
     * time they are seen. An entity with the same language and name as an earlier one replaces the
     * earlier array.
     */
    private static Map<String, Map<String, JSONArray>> i18nDomains(Collection<ModelBuilderBotSemanticDomain> entities) {
        Map<String, Map<String, JSONArray>> result = new HashMap<>();
        for (ModelBuilderBotSemanticDomain entity : entities) {

            // lang
            final String lang = entity.lang();
            if (!result.containsKey(lang)) {
                result.put(lang, new HashMap<>());
            }

            // lang domains
            final Map<String, JSONArray> domain = result.get(lang);

            // domain name
            String domain_name = entity.name();

            // body
            JSONArray body = entity.expressionArray();

            // add to domains list for lang
            domain.put(domain_name, body);
        }
        return result;
    }

    /**
     * Package-private accessor. The single instance is created on the first call and reused
     * afterwards; the class keeps no per-publish state in fields.
     */
    static BuilderBotPublisher instance() {
        if (null == __instance) {
            __instance = new BuilderBotPublisher();
        }
        return __instance;
    }

    // endregion

}
