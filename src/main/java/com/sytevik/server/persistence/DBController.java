/*
 * Single shared entry point that hands out IDatabase instances from MemoryStore by name and keeps
 * them in the "db" folder between runs. open loads that folder into the store and creates the
 * global database; close saves the store back. Both are synchronized and guarded by _open, so
 * repeated calls do nothing. db(name) does not check _open, so databases can be reached before
 * open or after close, but only what the store holds at close is written. The static name helpers
 * build the names passed to db(name).
 */
package com.sytevik.server.persistence;

import com.sytevik.server.app.IConstants;

import java.io.File;
import java.io.IOException;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.ext.db.IDatabase;
import org.taldaza.ext.db.memory.MemoryStore;

/**
 * Entry point to the databases: the global one and one per bot and per company, by full name (see DBNameBot,
 * DBNameCom). They live in the in-process document store, made on first use, kept in the working folder's
 * "db" folder between runs.
 */
public class DBController
        extends AbstractLogEmitter {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private static final String PATH = "db";

    private final Configuration _configuration;
    /**
     * Guards open and close so each does its work once per change of state; it is read and written
     * only inside the synchronized methods.
     */
    private boolean _open;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    private DBController() {
        _configuration = new Configuration();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Loads the kept databases and opens the global one (idempotent).
     */
    public synchronized void open() throws IOException {
        if (!_open) {
            MemoryStore.load(new File(PATH));
            // Reading the global database here creates it in the store, and so in the saved
            // folder, before any service uses it.
            this.db();
            _open = true;
            super.info("open", "databases open: " + MemoryStore.names());
        }
    }

    /**
     * Keeps the databases in the folder and marks the store closed; the data stays for the life of the process.
     */
    public synchronized void close() {
        if (_open) {
            // Cleared before saving, so a failed save is only logged and the controller still
            // counts as closed; a later open loads the folder again.
            _open = false;
            try {
                MemoryStore.save(new File(PATH));
            } catch (IOException e) {
                super.error("close", e);
            }
            super.info("close", "databases closed: " + MemoryStore.names());
        }
    }

    public Configuration configuration() {
        return _configuration;
    }

    /**
     * The global database.
     */
    public IDatabase db() {
        return this.db(DBName());
    }

    /**
     * A database by its full name, made on first use.
     */
    public IDatabase db(final String name) {
        return MemoryStore.database(name);
    }

    // ------------------------------------------------------------------------
    //                      s t a t i c
    // ------------------------------------------------------------------------

    public static String DBName() {
        return IConstants.DB_GLOBAL;
    }

    public static String DBNameBot(final String bot_id) {
        // Plain concatenation: bot id "echobot" gives DB_BOT_PREFIX followed by "echobot", with no
        // check of the id.
        return IConstants.DB_BOT_PREFIX + bot_id;
    }

    public static String DBNameCom(final String company_uid) {
        return IConstants.DB_COM_PREFIX + company_uid;
    }

    private static DBController __instance;

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized DBController instance() {
        if (null == __instance) {
            __instance = new DBController();
        }
        return __instance;
    }

    // ------------------------------------------------------------------------
    //                      C o n f i g u r a t i o n
    // ------------------------------------------------------------------------

    public static class Configuration {

        /**
         * Where the databases are: one entry, the in-process store with the databases it holds now.
         */
        public Object[] hosts() {
            return new Object[]{"in-process document store, databases " + MemoryStore.names()};
        }
    }

}
