/*
 * A singleton making Programs with the current charset, UTF-8 until encoding changes it; a null
 * logger becomes a new ProgramLogger.
 */
package org.taldaza.ext.script;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.taldaza.ext.script.program.Program;
import org.taldaza.ext.script.program.ProgramLogger;

/** Stand-in for the maker's library class (not served anywhere): makes the script programs (Nashorn) and holds the encoding of their files, written from the project's callers. */
public class ScriptController {

    private volatile Charset _encoding = StandardCharsets.UTF_8;

    private ScriptController() {
    }

    // ------------------------------------------------------------------------
    //  p u b l i c
    // ------------------------------------------------------------------------

    /**
     * The charset script files are read with, for programs created from now on.
     */
    public void encoding(final String value) {
        _encoding = Charset.forName(value);
    }

    /**
     * A new program, with its own globals, logging to the given logger; set its root before
     * running it.
     */
    public Program create(final ProgramLogger logger) {
        return new Program(null != logger ? logger : new ProgramLogger(), _encoding);
    }

    // ------------------------------------------------------------------------
    //  s i n g l e t o n
    // ------------------------------------------------------------------------

    public static ScriptController instance() {
        return INSTANCE;
    }

    private static final ScriptController INSTANCE = new ScriptController();
}
