package com.sytevik.server.bot.importer.impl.kb;

import com.sytevik.server.bot.engine.ai.learn.importers.impl.AiImporterTableCSV;
import com.sytevik.server.bot.importer.AbstractImporter;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;
import com.sytevik.server.persistence.storebot.service.ServiceAiKnowledgeBase;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * Imports CSV data as AI knowledge base records into the database.
 */
public class ImporterKnowledgeBase extends AbstractImporter {

//------------------------------------------------------------------------------------------------------------------
//  M E M B E R S
//------------------------------------------------------------------------------------------------------------------

    private final AiImporterTableCSV _importer;

//------------------------------------------------------------------------------------------------------------------
//  C O N S T A N T S
//------------------------------------------------------------------------------------------------------------------

    private static final String TYPE = "kb";

//------------------------------------------------------------------------------------------------------------------
//  C O N S T R U C T O R
//------------------------------------------------------------------------------------------------------------------

    public ImporterKnowledgeBase(final Collection<File> files) {
        // super(files) has already chosen the data file and read the config, so config() can be
        // used here once isReady is true.
        super(files);
        _importer = new AiImporterTableCSV();
        // When not ready, the CSV importer gets no settings or handlers, and startImport then does
        // nothing.
        if (super.isReady()) {
            // Only the first character of the configured separator is used.
            _importer.separator(super.config().csvSeparator().charAt(0));
            _importer.lang(super.config().lang());
            _importer.botId(super.config().botId());
            // mapea los campos
            _importer.fieldMap().putAll(super.config().csvFieldsMap());
            _importer.argumentMap().putAll(super.config().csvArgumentsMap());
            // handlers
            _importer.onItem(this::onImport);
            _importer.onError(this::onError);
        }
    }

//------------------------------------------------------------------------------------------------------------------
//  I M P L E M E N T S
//------------------------------------------------------------------------------------------------------------------

    @Override
    public String type() {
        // The config's type must equal this value, ignoring case, for the importer to be ready.
        return TYPE;
    }

    @Override
    public void startImport() {
        if (super.isReady()) {
            try {
                final List<Map<String, String>> data = super.readContentAsCsvData();
                // A null or empty CSV skips the import. These rows are only counted for the log,
                // since the CSV importer is given the file name rather than the rows.
                if (null != data && !data.isEmpty()) {
                    super.info("startImport", FormatUtils.format("Importing '%s' rows into '%s' from '%s'",
                            data.size(), _importer.botId(), super.fileName()));
                    _importer.start(super.fileName());
                }
            } catch (Throwable t) {
                super.error("startImport", t);
            }
        }
    }

    //region H A N D L E R (event handlers)

    private void onError(final String methodName, final Throwable t) {
        super.error(methodName, t);
    }

    /**
     * Called for each imported item. Items without a key are skipped, and the rest are merged into
     * the configured bot's knowledge base. A failing item is logged and does not stop later ones.
     */
    private void onImport(ModelAiKnowledgeBase item) {
        try {
            // salva el registro si tiene una clave
            String key = item.key();
            if (StringUtils.hasText(key)) {
                final ServiceAiKnowledgeBase srvc = ServiceAiKnowledgeBase.instance(_importer.botId());
                // salva/actualiza el registro
                srvc.merge(item);
            }
        } catch (Throwable t) {
            super.error("onImport", FormatUtils.format("Error importing item. ERROR: %s. ITEM: %s", t, item));
        }
    }

    //endregion

}
