package com.sytevik.server.bot.importer;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.bot.importer.impl.kb.ImporterKnowledgeBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.taldaza.commons.io.packets.PacketMonitorTask;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.logging.LoggingRepository;
import org.taldaza.commons.util.ClassLoaderUtils;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.PathUtils;

/**
 * Single monitor of the import folder. Each arriving package's files are offered to every
 * registered importer class.
 */
public class ImporterMonitor extends AbstractLogEmitter {

//------------------------------------------------------------------------------------------------------------------
//  C O N S T A N T S
//------------------------------------------------------------------------------------------------------------------

    public static final String LOGGER_NAME = "importer.log";
    private static final String PATH_MONITOR = IBotConstants.BOT_PATH_BOTS_FILES_IMPORT;

//------------------------------------------------------------------------------------------------------------------
//  M E M B E R S
//------------------------------------------------------------------------------------------------------------------

    private final PacketMonitorTask _task;
    private final List<Class<? extends AbstractImporter>> _importers;

    private static ImporterMonitor __instance;

    //------------------------------------------------------------------------------------------------------------------
//  C O N S T R U C T O R
//------------------------------------------------------------------------------------------------------------------

    private ImporterMonitor() {
        _importers = new LinkedList<>();
        // Created before the try, so _task is never null even when setting the root or callback
        // fails.
        _task = new PacketMonitorTask(15);
        // Failures here are swallowed, so construction and instance() still succeed.
        try {
            _task.root(PATH_MONITOR);
            _task.callback(this::handleOnPackageFiles);
        } catch (Throwable e) {
            // ignore
        }
        // init
        init();
        // log file name
        LoggingRepository.getInstance().setLogFileName(getClass(), ImporterMonitor.LOGGER_NAME);
    }

//------------------------------------------------------------------------------------------------------------------
//  A P I   ( public )
//------------------------------------------------------------------------------------------------------------------

    //region O P E N / C L O S E

    public void open() {
        if (null != _task) {
            _task.open();
        }
    }

    public void close() {
        if (null != _task) {
            _task.close();
        }
    }
    //endregion

    //region P U B L I C

    public void moveInto(final String file_name) throws IOException {
        // obtiene el path de monitoreo + archivo tmp
        final String target = _task.path(PathUtils.getFilename(file_name, true));
        // Copies and then deletes, so a copy that throws leaves the source file in place.
        FileUtils.copy(new File(file_name), new File(target));
        // elimina el arhivo pasado
        FileUtils.delete(file_name);
    }

    /**
     * Saves the stream to a temporary file named after file_name, hands it to the monitor and
     * returns the temporary path.
     */
    public String importFile(final InputStream io, final String file_name) throws Exception {
        // obtiene un path de archivo temporal
        String tmp_path = PathUtils.getTemporaryFile(PathUtils.getFilename(file_name, true));
        File tmp_file = new File(tmp_path);
        FileUtils.copy(io, tmp_file);
        // A temporary file that is not a valid packet is left where it is and not moved.
        importFile(tmp_file);
        return tmp_path;
    }

    public String importFile(final String file_name) throws Exception {
        return importFile(new File(file_name));
    }
    //endregion

    //region P R I V A D A S

    private void init() {
        // Each class added here must have a constructor taking the package's file list, since
        // instances are built by reflection.
        _importers.add(ImporterKnowledgeBase.class);
    }

    /**
     * Returns an empty string. Only valid packets are moved into the watched folder, and the
     * import itself runs later from the task callback. Errors are logged and rethrown.
     */
    private String importFile(final File file) throws Exception {
        try {
            if (null != file) {
                // verifica que sea un archivo valido para procesar
                if (_task.isValidPacket(file)) {
                    super.info("importFile", "Importing: " + file.getName());
                    moveInto(file.getPath());
                }
            }
            // ok
            return "";
        } catch (Exception e) {
            super.error("importFile", e);
            throw e;
        }
    }
    //endregion

    //region H A N D L E R S

    private void handleOnPackageFiles(final File source, final List<File> files) {
        // crea el importador correspondiente
        for (final Class<? extends AbstractImporter> importer_class : _importers) {
            // Every importer class gets each package. Those that are not ready skip it, and one
            // importer's failure is logged without stopping the rest.
            try {
                final AbstractImporter importer = (AbstractImporter) ClassLoaderUtils.newInstance(importer_class,
                        new Object[]{files});
                if (importer.isReady()) {
                    super.info("handleOnPackageFiles", FormatUtils.format("START IMPORTING '%s'.", source.getName()));
                    importer.startImport();
                    super.info("handleOnPackageFiles", FormatUtils.format("END IMPORTING '%s'.", source.getName()));
                }
            } catch (Throwable t) {
                super.error("handleOnPackageFiles", t);
            }
        } // for
    }
    //endregion

//------------------------------------------------------------------------------------------------------------------
//  I N S T A N C E
//------------------------------------------------------------------------------------------------------------------

    public static ImporterMonitor instance() {
        if (null == __instance) {
            __instance = new ImporterMonitor();
        }
        return __instance;
    }

}
