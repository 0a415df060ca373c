/*
 * Base class for work units that TaskController runs. Subclasses implement run, and the mode given
 * to the constructor is only stored and returned by taskMode.
 */
package com.sytevik.server.bot.tasks;

import org.taldaza.commons.logging.AbstractLogEmitter;

public abstract class AbstractTaskDelegate extends AbstractLogEmitter implements ITaskConstants {

    private final int _task_mode;

    public AbstractTaskDelegate(final int task_mode) {
        _task_mode = task_mode;
    }

    public abstract void run() throws Exception;

    public int taskMode() {
        return _task_mode;
    }
}
