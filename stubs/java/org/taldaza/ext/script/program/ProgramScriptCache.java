package org.taldaza.ext.script.program;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/** Stand-in for the maker's library class (not served anywhere): the shared Nashorn engine and the scripts it compiled, by file, written from the project's callers. */
public class ProgramScriptCache {

    /** one compiled file */
    static final class Script {
        final String text;
        final CompiledScript compiled;
        private final long _modified;
        private final long _size;

        private Script(final String text, final CompiledScript compiled, final long modified, final long size) {
            this.text = text;
            this.compiled = compiled;
            _modified = modified;
            _size = size;
        }
    }

    private final Map<String, Script> _scripts = new ConcurrentHashMap<>();
    private ScriptEngine _engine;

    private ProgramScriptCache() {
    }

    // ------------------------------------------------------------------------
    //  p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Forgets every compiled file, so the next run reads and compiles each file again.
     */
    public void clear() {
        _scripts.clear();
    }

    // ------------------------------------------------------------------------
    //  p a c k a g e
    // ------------------------------------------------------------------------

    synchronized ScriptEngine engine() {
        if (null == _engine) {
            _engine = new NashornScriptEngineFactory().getScriptEngine();
        }
        return _engine;
    }

    /**
     * The compiled file, compiled again when it changed on disk (time or size) since it was cached.
     */
    Script get(final File file, final Charset charset) throws IOException, ScriptException {
        final String key = file.getCanonicalPath() + "|" + charset.name();
        if (!file.isFile()) {
            _scripts.remove(key);
            throw new IOException("Script not found: " + file.getAbsolutePath());
        }
        final long modified = file.lastModified();
        final long size = file.length();
        final Script cached = _scripts.get(key);
        if (null != cached && cached._modified == modified && cached._size == size) {
            return cached;
        }
        final String text = new String(Files.readAllBytes(file.toPath()), charset);
        final Script script = new Script(text, this.compile(text, file.getPath()), modified, size);
        _scripts.put(key, script);
        return script;
    }

    // ------------------------------------------------------------------------
    //  p r i v a t e
    // ------------------------------------------------------------------------

    /**
     * Compiles under the file's name (error messages carry it). The engine's own context holds the
     * name while compiling, hence the lock.
     */
    private CompiledScript compile(final String text, final String name) throws ScriptException {
        final ScriptEngine engine = this.engine();
        synchronized (engine) {
            engine.getContext().setAttribute(ScriptEngine.FILENAME, name, ScriptContext.ENGINE_SCOPE);
            try {
                return ((Compilable) engine).compile(text);
            } finally {
                engine.getContext().removeAttribute(ScriptEngine.FILENAME, ScriptContext.ENGINE_SCOPE);
            }
        }
    }

    // ------------------------------------------------------------------------
    //  s i n g l e t o n
    // ------------------------------------------------------------------------

    public static ProgramScriptCache instance() {
        return INSTANCE;
    }

    private static final ProgramScriptCache INSTANCE = new ProgramScriptCache();
}
