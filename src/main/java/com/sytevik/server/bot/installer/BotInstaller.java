/*
 * Installs bot packages dropped into a monitored folder, where a package is a directory or zip
 * holding a model.json. Its files are copied under the installed-bots root at the path the model
 * names, and the model is stored in the bot repository. open() first installs whatever already
 * sits in the folder, then starts a file observer that hands each new zip to a delayed install,
 * then starts the mail client, which adds packages to the same folder through
 * copyFileToInstallFolder. Failures are logged and never thrown to callers. A source directory is
 * deleted only after its install succeeds, while zip archives are removed whatever the outcome.
 */
package com.sytevik.server.bot.installer;

import com.sytevik.server.bot.IBotConstants;
import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.BotWorkspaceController;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.repository.BotRepositoryController;
import com.sytevik.server.persistence.global.account.model.ModelAccount;
import com.sytevik.server.persistence.global.account.service.ServiceAccount;
import com.sytevik.server.persistence.global.install.model.ModelBot;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.taldaza.commons.async.Async;
import org.taldaza.commons.io.FileObserver;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.logging.LoggingRepository;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.commons.util.ZipUtils;
import org.taldaza.ext.script.program.ProgramScriptCache;

public class BotInstaller
    extends AbstractLogEmitter {

    /**
     * The monitored drop folder and the install destination; the constructor resolves both to
     * absolute paths.
     */
    private static final String PATH_MONITOR =
        IBotConstants.BOT_PATH_BOTS_FILES_INSTALL;
    private static final String PATH_TARGET =
        IBotConstants.BOT_PATH_BOTS_FILES_INSTALLED;

    /**
     * Every package must hold this file at its bot root: it marks the root for getBotFolder and
     * supplies the ModelBot.
     */
    private static final String FILE_MODEL = "model.json";

    // -------------------------------------------------------------------------
    // fields
    // -------------------------------------------------------------------------

    private final BotRepositoryController _repository;
    private final String _root_monitor;
    private final String _root_target;
    private final BotInstallerMailClient _mail;
    /**
     * Null until initWatchdog runs and again after close; close checks it, so close can be called
     * more than once.
     */
    private FileObserver _watchdog;

    // -------------------------------------------------------------------------
    // c'tor
    // -------------------------------------------------------------------------

    public BotInstaller(final BotRepositoryController repository) {
        _repository = repository;
        _root_monitor = PathUtils.getAbsolutePath(PATH_MONITOR);
        _root_target = PathUtils.getAbsolutePath(PATH_TARGET);
        _mail = new BotInstallerMailClient(this);
        // Sends this class's log output to its own file, including what the mail client logs
        // through this installer.
        LoggingRepository.getInstance().setLogFileName(this.getClass(), "installer.log");
    }

    // -------------------------------------------------------------------------
    // public
    // -------------------------------------------------------------------------

    public void open() {
        // Existing packages are installed synchronously first. initWatchdog calls close(), which
        // also stops the mail client, so _mail.open() must come after it.
        this.installExisting();
        this.initWatchdog();
        _mail.open();
    }

    public void close() {
        if (null != _watchdog) {
            _watchdog.stopWatching();
            _watchdog.interrupt();
            _watchdog = null;
        }
        _mail.close();
    }

    public String root() {
        return _root_monitor;
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public synchronized void copyFileToInstallFolder(final File file)
        throws IOException {

        // A random UUID prefix keeps two files with the same name from overwriting each other; for
        // example, bot.zip becomes <uuid>_bot.zip in the monitored folder. The method shares the
        // instance monitor with the install block in tryInstallZip, so a copy cannot run while an
        // install holds it.
        final String uid = RandomUtils.randomUUID(true);
        final String target_path = PathUtils.concat(root(), uid + "_" + file.getName());
        FileUtils.copy(file, new File(target_path));
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private void initWatchdog() {
        try {
            // Stops any earlier observer, and the mail client, so calling this twice does not
            // leave two observers on the same folder.
            this.close();
            _watchdog = new FileObserver(_root_monitor, (event, path) -> {
                try {
                    // Only events with code 256 on .zip files trigger an install. Other events,
                    // and directories created in the folder, wait until the next open() runs
                    // installExisting.
                    if (event == 256) {
                        final File file = new File(path);
                        if (this.isZip(file)) {
                            this.tryInstallZip(file);
                        }
                    }
                } catch (final Throwable t1) {
                    // Errors are logged per event, so one bad file does not propagate out of the
                    // observer callback.
                    super.error("initWatchdog#event", t1);
                }
            });
            _watchdog.startWatching();
            super.info("initWatchdog", "AUTO-INSTALLER is monitoring folder: " + _root_monitor);
        } catch (Throwable t) {
            super.error("initWatchdog", t);
        }
    }

    private void tryInstallZip(final File file) {
        // IO : attendo 1 secondo prima di installare
        Async.delay(args -> {
            synchronized (this) {
                final File zip = (File) args[0];
                try {
                    super.info(
                        "tryInstallZip",
                        FormatUtils.format(
                            "START INSTALL: '%s'",
                            zip.getAbsolutePath()
                        )
                    );

                    super.info("tryInstallZip", "CLEAR CACHE");
                    // Cached bot instances and the script cache are cleared before installing, so
                    // later use loads the new files rather than the replaced ones.
                    BotInstanceManager.instance().clearCache();
                    ProgramScriptCache.instance().clear();

                    install(zip);

                    super.info(
                        "tryInstallZip",
                        FormatUtils.format(
                            "END INSTALL: '%s'",
                            zip.getAbsolutePath()
                        )
                    );

                    // installZip catches its own errors, so this line is reached even when the
                    // install failed, and the archive is removed either way.
                    delete(zip.getAbsolutePath());
                } catch (final Throwable t) {
                    super.error(
                        "tryInstallZip",
                        FormatUtils.format(
                            "ERROR installing file '%s': '%s'",
                            zip.getAbsolutePath(),
                            t
                        )
                    );
                }
            }
        }, 1000, file);
    }

    /**
     * Runs once from open() on the calling thread and installs every entry of the monitored
     * folder. Directories delete themselves in installDir on success, zip files are deleted here
     * whatever the outcome, and other plain files are left untouched.
     */
    private void installExisting() {
        final File dir = new File(_root_monitor);
        final File[] dirs = dir.listFiles();
        // listFiles returns null when the folder is missing or unreadable; in that case nothing is
        // installed.
        if (null != dirs) {
            for (final File file : dirs) {
                this.install(file);
                if (!file.isDirectory() && this.isZip(file)) {
                    this.delete(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Plain files without a .zip extension are ignored.
     */
    private void install(final File file) {
        // l'oggetto puo' essere sia un file che una directory
        // procedo in base al tipo di oggetto
        if (file.isDirectory()) {
            this.installDir(file);
        } else {
            if (isZip(file)) {
                this.installZip(file);
            }
        }
    }

    /**
     * Unzips into a temporary directory obtained for the archive's base name, finds the bot root
     * with getBotFolder and installs it. The finally block always deletes the temporary directory;
     * installDir already removes the extracted root on success, so the finally mainly cleans up
     * after a failure.
     */
    private void installZip(final File archive) {
        // estraggo il nome dall'archivio
        final String name = PathUtils.getFilename(archive.getName(), false);
        // creo la cartella degli archivi temporanei
        final String tmp_path = PathUtils.getTemporaryDirectory(name);

        try {

            // estraggo l'archivio in una cartella temporanea
            ZipUtils.unzip(archive.getAbsolutePath(), tmp_path);

            // ottengo il percorso della cartella del bot
            // se decomprimera' l'archivio da qualche errore
            // non riusciro' a ottenere il percorso della cartella del bot
            final String source_path = getBotFolder(new File(tmp_path));

            // installo la cartella principale del bot
            this.installDir(new File(source_path));

        } catch (final Throwable t) {
            // gestisco l'errore
            super.error(
                "installZip",
                FormatUtils.format(
                    "Error installing '%s': '%s'",
                    archive.getName(),
                    t
                )
            );
        } finally {
            // cancello la directory temporanea
            this.delete(tmp_path);
        }

    }


    /**
     * Reads model.json from the directory root, rejects text that is not a JSON object, and copies
     * the package through install(model, dir). The source directory is deleted only after install
     * returns, so a failed install leaves it in place for the next installExisting pass.
     * Non-directories are ignored, and every error is logged rather than thrown.
     */
    private void installDir(final File dir) {
        try {
            // l'oggetto passato e' una directory?
            if (dir.isDirectory()) {
                // installazione
                final File model_file = new File(PathUtils.concat(dir.getAbsolutePath(), FILE_MODEL));
                final String model_text = FileUtils.readFileToString(model_file, "UTF-8");
                if (!StringUtils.isJSONObject(model_text)) {
                    throw new Exception(
                        "Missing or malformed model file: " + model_file.getAbsolutePath()
                    );
                }
                final ModelBot model = new ModelBot(model_text);
                // installa tutti i file dalla cartella sorgente
                // alla cartella destinazione
                final String target_root = this.install(model, dir);
                // cancellare la cartella sorgente
                // serve ad evitare che una stessa cartella venga installata
                // piu volte e che faccia sempre setup
                this.delete(dir.getAbsolutePath());
                // -----------
                // log
                this.info("installDir", FormatUtils.format(
                    "Installed/Updated bot: '%s'. Target path: '%s'",
                    dir.getName(),
                    target_root
                ));
            }
        } catch (final Throwable t) {
            this.error("installDir", FormatUtils.format(
                "Error installing '%s': '%s'",
                dir.getName(),
                t
            ));
        }
    }

    /**
     * install all files from source to target bot folder
     *
     * @param model
     * @param dir
     * @return
     */
    private String install(final ModelBot model, final File dir)
        throws Exception {

        // imposto il company uid del cliente in base all'account
        final String account_id = model.accountId();
        // The model must name an account that exists and is enabled; if any check fails, the
        // install aborts before anything on disk is touched.
        if (!StringUtils.hasText(account_id)) {
            throw new Exception("MISSING ACCOUNT_ID IN BOT MODEL!");
        }
        // ottengo l'account per settare il company uid
        // del bot
        final ModelAccount account = ServiceAccount.instance().get(account_id);
        if (null == account) {
            throw new Exception("ACCOUNT DOES NOT EXISTS: " + account_id);
        }
        if (!account.isEnabled()) {
            throw new Exception("ACCOUNT IS NOT ENABLED: " + account_id);
        }

        // assegno il company uid del clientea al bot!
        model.companyUid(account.companyUid());

        // ottengo il percorso della destinazione assoluta
        final String target_root = PathUtils.combine(_root_target, model.path());
        // Rejects model paths that resolve outside the installed root; isInsideFolder explains the
        // comparison.
        if (!isInsideFolder(_root_target, target_root)) {
            throw new Exception("INVALID BOT PATH IN BOT MODEL: " + model.path());
        }

        // ----- PREPARAZIONE
        // estraggo il path della root dal file sorgente
        final String source_root = dir.getAbsolutePath();
        // cancello la destinazione
        this.delete(target_root);
        // creo tutte le directory nel target
        FileUtils.tryMkdirs(target_root);

        // ----- EFFETTUO LA COPIA
        // ottengo la lista di tutti i files da copiare
        final List<File> files = new LinkedList<>();
        // Every source file is copied to the same relative path under the target, with parent
        // directories created first. For example, source /tmp/x/bot with file /tmp/x/bot/res/a.txt
        // gives the relative path /res/a.txt, which is appended to target_root. The target was
        // deleted and recreated just above, so files from a previous install that the new package
        // lacks are gone.
        FileUtils.listFiles(files, dir);
        // cicli sui files nella sorgente
        for (final File file : files) {
            // ottengo il percorso relativo del file sorgente
            final String source_relative = StringUtils.replace(
                file.getAbsolutePath(),
                source_root,
                ""
            );
            // costruisco il percorso del file target
            final String file_target_path = PathUtils.concat(
                target_root,
                source_relative
            );
            // creo l'oggetto file per il target
            final File file_target = new File(file_target_path);
            // creo tutte le directory nel target
            FileUtils.tryMkdirs(file_target.getParent());
            // copio il file nella destinazione
            FileUtils.copy(file, file_target);
        }

        // salvo il bot nel repository
        BotWorkspaceController.instance().repository().upsert(model);
        // The key is looked up again after the upsert. A miss is only logged and target_root is
        // still returned, so the copied files stay in place even without a stored record.
        if (!BotWorkspaceController.instance().repository().exists(model.key())) {
            super.error("install", "Bot not stored into database: " + model.key());
        } else {
            super.info("install", "Bot updated after installation: " + model.key());
        }

        // faccio un reset delle traduzioni in cache
        this.resetBundleCache(model);

        // risultato
        return target_root;
    }

    /**
     * resets the bundles from cache
     *
     * @param model
     */
    private void resetBundleCache(final ModelBot model) {
        try {
            // Obtains a bot instance for the model only to reset its translation bundles, then
            // closes it; failures are logged and do not change the install result.
            final Bot tmp_bot = BotInstanceManager.instance().get(model);
            tmp_bot.i18n().reset();
            tmp_bot.close();
        } catch (final Throwable t) {
            super.error("resetBundleCache", t);
        }
    }

    /**
     * Deletion errors are logged and swallowed, so callers carry on after a failed delete.
     */
    private void delete(final String path) {
        try {
            FileUtils.delete(path);
        } catch (final Throwable t) {
            super.error("delete", t);
        }
    }

    /**
     * Both paths are canonicalised, which resolves ".." and symlinks, before a prefix test against
     * root plus a separator. For example, root /srv/installed with model path a/b gives
     * /srv/installed/a/b, which is accepted. ../x becomes /srv/x and is rejected, and so is the
     * root itself, which lacks the trailing separator. The separator also keeps /srv/installed2
     * from passing.
     */
    private static boolean isInsideFolder(final String root, final String path)
        throws IOException {
        final String base = new File(root).getCanonicalPath();
        final String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Only the extension is checked, ignoring case, so FOO.ZIP counts; the contents are not
     * inspected here.
     */
    private boolean isZip(final File file) {
        final String ext = PathUtils.getFilenameExtensionNotNull(
            file.getAbsolutePath(),
            false
        );
        return ("zip".equalsIgnoreCase(ext));
    }

    /**
     * ottiene la cartella principale del bot tramite la ricerca del file principale
     * del modello json presente nei files del bot
     *
     * @param dir
     * @return
     */
    private String getBotFolder(final File dir) throws Exception {
        // controllo se nella cartella passata c'e ' il file del modello json
        File model_file = new File(PathUtils.concat(dir.getAbsolutePath(), BotInstaller.FILE_MODEL));
        // Search order is the given directory, then a subfolder with the directory's own name,
        // then each listed directory whose path lacks "__MAC"; the first that holds model.json
        // wins.
        if (model_file.exists()) {
            return dir.getAbsolutePath();
        }
        // cerco un ulteriore sottocartella
        final String name = dir.getName();
        String subfolder = PathUtils.concat(dir.getAbsolutePath(), name);
        model_file = new File(PathUtils.concat(subfolder, BotInstaller.FILE_MODEL));
        if (model_file.exists()) {
            return subfolder;
        }
        // se arrivo qui, forse ho una cartella che non corrisponde al nome del file
        // ne ottengo la lista
        List<File> files = new LinkedList<>();
        FileUtils.list(files, dir, "*.*", null, -1, true);
        for (final File f : files) {
            if (f.isDirectory() && !f.getAbsolutePath().contains("__MAC")) {
                subfolder = f.getAbsolutePath();
                model_file = new File(PathUtils.concat(subfolder, BotInstaller.FILE_MODEL));
                if (model_file.exists()) {
                    return subfolder;
                }
            }
        }
        // The message names the model path of the last candidate tried.
        throw new Exception(
            "Unable to find the model file: " + model_file.getAbsolutePath()
        );
    }


}
