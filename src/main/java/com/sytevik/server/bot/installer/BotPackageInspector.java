/*
 * Unpacks a bot zip into its own random temporary directory to read the bot id before the package
 * is installed. open() unzips the package and records the extracted file list, botId() searches
 * that list for model.json and returns the model key, and close() deletes the temporary directory.
 * Calling botId() before open() finds no files and returns an empty string.
 */
package com.sytevik.server.bot.installer;

import com.sytevik.server.persistence.global.install.model.ModelBot;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.FileUtils;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.commons.util.ZipUtils;

public class BotPackageInspector
        extends AbstractLogEmitter
{

    private final File _package;
    private final String _root;
    /**
     * Filled by init; stays empty until open() is called.
     */
    private List<File> _files;

    // -------------------------------------------------------------------------
    // c'tor
    // -------------------------------------------------------------------------

    /**
     * prende un file zip, che viene decompresso in una cartella temporanea all'apertura
     *
     * @param package_file File zip dell'installer
     */
    public BotPackageInspector(final File package_file){
        _package = package_file;
        _root = PathUtils.getTemporaryDirectory(RandomUtils.randomUUID());
        _files = new LinkedList<>();
    }

    // ------------------------------------------------------------------------
    // destructor
    // ------------------------------------------------------------------------

    @Override
    protected void finalize() throws Throwable {
        // cancello la cartella temporanea
        try {
            // Deletes the temporary directory if the caller did not call close(). Errors are
            // ignored because nothing can handle them at this point.
            this.close();
        } catch (final Throwable ignored) {
        }
        super.finalize();
    }

    // ------------------------------------------------------------------------
    // public
    // ------------------------------------------------------------------------

    public BotPackageInspector open() throws IOException {
        this.init(_package);
        return this;
    }

    public void close() throws IOException {
        // cancello la cartella temporanea
        FileUtils.delete(_root);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public String botId(){
        // Returns "" when model.json is absent, unreadable or not JSON, so callers can test the
        // result for text instead of catching errors.
        String model_json = getFileContent("model.json");
        if(StringUtils.isJSON(model_json)){
            final ModelBot item = new ModelBot(model_json);
            return item.key();
        }
        return "";
    }

    // ------------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------------

    private void init(final File file) throws IOException {
        ZipUtils.unzip(file.getAbsolutePath(), _root);
        // elenco dei file nella cartella root temporanea
        FileUtils.list(_files, new File(_root), "*.*", null, -1, false);
    }

    /**
     * Returns the first listed file whose name equals file_name ignoring case, skipping any path
     * that contains "__MAC"; returns null when none matches.
     */
    private File getFile(final String file_name){
        for(final File file : _files){
            if(!file.getAbsolutePath().contains("__MAC")) {
                final String name = PathUtils.getFilename(file.getName(), true);
                if (name.equalsIgnoreCase(file_name)) {
                    return file;
                }
            }
        }
        return null;
    }

    private String getFileContent(final String file_name){
        try{
            // cerco tra i file estratti
            File file = getFile(file_name);
            if(null == file){
                return "";
            }
            // ottengo il contenuto
            return FileUtils.readFileToString(file, "UTF-8");
        }catch(final Throwable ignored){
            return "";
        }
    }

}
