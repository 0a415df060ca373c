package com.sytevik.server.bot.importer;

import com.sytevik.server.bot.importer.model.ImportConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.taldaza.commons.csv.CSVFileReader;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.logging.LoggingRepository;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;

/**
 * Base for importers fed one package's files. config.json supplies the settings and the other file
 * holds the data. Subclasses supply type() and startImport().
 */
public abstract class AbstractImporter extends AbstractLogEmitter {

//------------------------------------------------------------------------------------------------------------------
//  M E M B E R S
//------------------------------------------------------------------------------------------------------------------

    private ImportConfig _config;
    private File _file;

//------------------------------------------------------------------------------------------------------------------
//  C O N S T R U C T O R
//------------------------------------------------------------------------------------------------------------------

    public AbstractImporter(Collection<File> files) {
        // init must run before anything reads _config or _file. A failure there is logged and
        // leaves them null, so isReady returns false.
        init(files);
        // log file name
        LoggingRepository.getInstance().setLogFileName(getClass(), ImporterMonitor.LOGGER_NAME);
    }

//------------------------------------------------------------------------------------------------------------------
//  A P I   ( protected )
//------------------------------------------------------------------------------------------------------------------

    /**
     * Return the type of data to import into the database
     *
     * @return String
     */
    public abstract String type();

    /**
     * Starts the import process of the data
     */
    public abstract void startImport();

    //region P U B L I C
    public boolean isReady() {
        try {
            // Ready only when both a data file and a config were found and the config type equals
            // type(), ignoring case. Any exception, such as a null config type, counts as not
            // ready.
            if ((null == _file) || (null == _config)) return false;
            return type().equalsIgnoreCase(_config.type());
        } catch (Throwable e) {
            return false;
        }
    }
    //endregion

    //region G E T T E R S

    public ImportConfig config() {
        return _config;
    }
    //endregion

    //region A U X

    /**
     * Return true if the specified file is the configuration file
     *
     * @param file File
     * @return boolean
     */
    protected boolean isConfig(final File file) {
        // Matches by file name only, ignoring case and folder.
        return file.getName().equalsIgnoreCase("config.json");
    }

    /**
     * Reads the file contents in string format
     *
     * @return String
     */
    protected String readContentAsString() throws IOException {
        return FileUtils.readFileToString(_file);
    }

    protected List<Map<String, String>> readContentAsCsvData() throws Exception {
        final String sdata = readContentAsString();
        final String separator = _config.csvSeparator();
        // Only the first character of the configured separator is used, and an empty separator
        // makes charAt throw.
        return CSVFileReader.readTextAsMap(sdata, separator.charAt(0), true);
    }

    protected String fileName() {
        return _file.getAbsolutePath();
    }

    private void init(Collection<File> files) {
        try {
            // If several non-config files arrive, the last one iterated becomes the data file.
            for (final File file : files) {
                if (isConfig(file)) {
                    // The config is read by path from config.json in this file's folder.
                    _config = config(file);
                } else {
                    _file = file;
                }
            }
        } catch (Throwable t) {
            super.error("init", t);
        }
    }

    /**
     * Return the import configuration read from "config.json" in the file's folder
     *
     * @param file File
     * @return ImportConfig
     */
    private ImportConfig config(final File file) throws Exception {
        final String root = file.getParent();
        final String file_name = PathUtils.combine(root, "config.json");
        if (FileUtils.exists(file_name)) {
            // recupera el contenido del archivo
            final String content = FileUtils.readFileToString(new File(file_name));
            return new ImportConfig(content);
        }
        // Without a config.json on disk, a config built from null is returned, so _config is still
        // set.
        return new ImportConfig(null);
    }

    //endregion

}
