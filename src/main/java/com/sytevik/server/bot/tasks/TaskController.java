/*
 * A singleton that wires five timed tasks to lists of delegates keyed by the task mode integer.
 * The constructor's init creates one task per mode and registers an IndexerDelegate and a
 * ProgramDelegate under each mode. When a task fires, it calls handle with itself. handle looks up
 * the list for that task's mode and runs its delegates in order. open and close start and stop
 * every task, and register can add more delegates to a mode's list.
 */
package com.sytevik.server.bot.tasks;

import com.sytevik.server.bot.tasks.impl.indexer.IndexerDelegate;
import com.sytevik.server.bot.tasks.impl.program.ProgramDelegate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskController implements ITaskConstants {

    private final List<AbstractTask> _tasks;
    /**
     * This map is keyed by mode. A task and its delegates are linked only through this integer
     * key, so a delegate registered under a mode that no task in _tasks uses never runs.
     */
    private final Map<Integer, List<AbstractTaskDelegate>> _delegates;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    private TaskController() {
        _tasks = new LinkedList<>();
        _delegates = new HashMap<>();
        init();
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c     m e t h o d s
    // ------------------------------------------------------------------------

    public void open() {
        for (AbstractTask task : _tasks) {
            task.open();
        }
    }

    public void close() {
        for (AbstractTask task : _tasks) {
            task.close();
        }
    }

    public void register(final int mode, final AbstractTaskDelegate action) {
        if (!_delegates.containsKey(mode)) {
            _delegates.put(mode, new LinkedList<>());
        }
        // A delegate already in the list, as judged by List.contains, is not added again, so
        // registering the same object twice still runs it once per firing.
        if (!_delegates.get(mode).contains(action)) {
            _delegates.get(mode).add(action);
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e    m e t h o d s
    // ------------------------------------------------------------------------

    private void init() {
        // Each task receives handle as its callback, so every firing comes back into this
        // controller with the firing task as the argument.
        _tasks.add(new Task1440M(this::handle));
        _tasks.add(new Task720M(this::handle));
        _tasks.add(new Task60M(this::handle));
        _tasks.add(new Task30M(this::handle));
        _tasks.add(new Task3M(this::handle));

        // Registration order decides run order, so for every mode the IndexerDelegate runs before
        // the ProgramDelegate.
        register(TASKS_MODE_1440M, new IndexerDelegate(TASKS_MODE_1440M));
        register(TASKS_MODE_720M, new IndexerDelegate(TASKS_MODE_720M));
        register(TASKS_MODE_60M, new IndexerDelegate(TASKS_MODE_60M));
        register(TASKS_MODE_30M, new IndexerDelegate(TASKS_MODE_30M));
        register(TASKS_MODE_3M, new IndexerDelegate(TASKS_MODE_3M));

        register(TASKS_MODE_1440M, new ProgramDelegate(TASKS_MODE_1440M));
        register(TASKS_MODE_720M, new ProgramDelegate(TASKS_MODE_720M));
        register(TASKS_MODE_60M, new ProgramDelegate(TASKS_MODE_60M));
        register(TASKS_MODE_30M, new ProgramDelegate(TASKS_MODE_30M));
        register(TASKS_MODE_3M, new ProgramDelegate(TASKS_MODE_3M));

    }

    private void handle(final AbstractTask task) {
        // The mode is taken from the firing task, and handle never reads the delegates' own
        // taskMode values.
        int mode = task.taskMode();
        List<AbstractTaskDelegate> delegates = _delegates.get(mode);
        if (null != delegates && !delegates.isEmpty()) {
            for (AbstractTaskDelegate delegate : delegates) {
                // A failing delegate is swallowed without logging, so the remaining delegates for
                // the same firing still run.
                try {
                    delegate.run();
                } catch (Throwable e) {
                    // do nothing
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    //                      s i n g l e t o n
    // ------------------------------------------------------------------------

    private static TaskController __instance = null;

    /**
     * The instance is created lazily on the first call; later calls return the same instance with
     * the tasks it has already built.
     */
    public static TaskController instance() {
        if (null == __instance) {
            __instance = new TaskController();
        }
        return __instance;
    }

}
