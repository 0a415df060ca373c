/*
 * Base for the sub-commands dispatched by the extended command. Each one has a name and appends
 * its result lines to an output list handed in by its creator, rather than owning one. Subclasses
 * implement run with the bot, the action word and the remaining parameters, and report through
 * outBuf or the chainable outBufAdd helpers.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl.extended;

import com.sytevik.server.bot.engine.workspace.bot.Bot;

import java.util.List;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.FormatUtils;

public abstract class BaseXmd extends AbstractLogEmitter {

    // region Fields

    private final String _name;
    private final List<String> _outBuf;

    // endregion

    // region Ctor

    public BaseXmd(final String name, final List<String> outBuf) {
        _name = name;
        _outBuf = outBuf;
    }

    // endregion


    // region implementation

    public String name() {
        return _name;
    }

    public abstract void run(final Bot bot, final String action, final String[] params);

    // endregion

    // region Internals

    protected List<String> outBuf() {
        return _outBuf;
    }

    protected BaseXmd outBufAdd(final String value) {
        _outBuf.add(value);
        return this;
    }

    protected BaseXmd outBufAdd(final Throwable t) {
        // A throwable is rendered with its string form inside the text Error: '...'.
        _outBuf.add(FormatUtils.format("Error: '%s'", t));
        return this;
    }

    // endregion

}
