/*
 * Runs a script in Bindings from the shared ProgramScriptCache engine; load fetches the script
 * from the cache once and keeps it until close. The file is index.js under the root, or the
 * files().index path. That path is used as given when it is absolute, when it exists, or when
 * there is no root, and is otherwise resolved under the root.
 */
package org.taldaza.ext.script.program;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import javax.script.Bindings;

/** Stand-in for the maker's library class (not served anywhere): a JavaScript program (Nashorn) over a root folder, with its own globals, written from the project's callers. */
public class Program {

    private static final String INDEX = "index.js";

    /** the program's files: which one runs */
    public class Files {
        private String _index;

        private Files() {
        }

        /**
         * The file run instead of "index.js" under the root: an absolute path, a path that exists
         * as given, or a path under the root.
         */
        public void index(final String path) {
            _index = path;
        }
    }

    private final ProgramLogger _logger;
    private final Charset _encoding;
    private final Files _files;
    private final Bindings _context;
    private String _root;
    private ProgramScriptCache.Script _script;

    // ------------------------------------------------------------------------
    //  c o n s t r u c t o r
    // ------------------------------------------------------------------------

    /**
     * Use ScriptController.create(logger).
     */
    public Program(final ProgramLogger logger, final Charset encoding) {
        _logger = logger;
        _encoding = encoding;
        _files = new Files();
        _context = ProgramScriptCache.instance().engine().createBindings();
    }

    // ------------------------------------------------------------------------
    //  p u b l i c
    // ------------------------------------------------------------------------

    public Program root(final String path) {
        _root = path;
        return this;
    }

    public Files files() {
        return _files;
    }

    /**
     * The program's globals, live: values put here are seen by the script, and the script's own
     * globals can be read here.
     */
    public Map<String, Object> context() {
        return _context;
    }

    /**
     * Runs the index file in the program's globals and returns its last value (a
     * ScriptObjectMirror for an object, null for undefined).
     */
    public Object run() throws Exception {
        final ProgramScriptCache.Script script = this.load();
        return script.compiled.eval(_context);
    }

    /**
     * The source text of the index file ("" when it can't be read).
     */
    public String script() {
        try {
            return this.load().text;
        } catch (Throwable t) {
            _logger.error("Program.script", t);
            return "";
        }
    }

    /**
     * Lets go of the loaded script: a later run() loads the index file again (the globals stay).
     */
    public void close() {
        synchronized (this) {
            _script = null;
        }
    }

    // ------------------------------------------------------------------------
    //  p r i v a t e
    // ------------------------------------------------------------------------

    private synchronized ProgramScriptCache.Script load() throws Exception {
        if (null == _script) {
            _script = ProgramScriptCache.instance().get(this.indexFile(), _encoding);
        }
        return _script;
    }

    private File indexFile() {
        final String index = _files._index;
        if (null == index || index.isEmpty()) {
            return (null != _root ? new File(_root, INDEX) : new File(INDEX)).getAbsoluteFile();
        }
        final File file = new File(index);
        if (file.isAbsolute() || file.exists() || null == _root) {
            return file.getAbsoluteFile();
        }
        return new File(_root, index).getAbsoluteFile();
    }
}
