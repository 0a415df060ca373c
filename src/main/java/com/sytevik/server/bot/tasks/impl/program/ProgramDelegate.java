/*
 * On each run, gathers every not-busy program schedule record for this delegate's task mode. Each
 * record is then marked busy with a fresh last-update time, saved, and handed to ProgramAsyncJob.
 * Records are collected into a list first, so the store writes happen after forEachNotBusy has
 * finished iterating.
 */
package com.sytevik.server.bot.tasks.impl.program;

import com.sytevik.server.bot.tasks.AbstractTaskDelegate;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskSchedProgram;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskSchedProgram;

import java.util.ArrayList;
import java.util.List;

public class ProgramDelegate extends AbstractTaskDelegate {

    public ProgramDelegate(int task_mode) {
        super(task_mode);
    }

    @Override
    public void run() throws Exception {
        checkItems();
    }

    // region PRIVATE API

    private void checkItems() {
        final List<ModelTaskSchedProgram> indexed = new ArrayList<>();
        // The task mode given to the constructor selects which records forEachNotBusy returns.
        final int task_mode = super.taskMode();
        ServiceTaskSchedProgram.instance()
                .forEachNotBusy(task_mode, item -> {
                    try {
                        indexed.add(item);
                    } catch (Throwable t) {
                        super.error("checkItems#forEachNotBusy", t);
                    }
                    return null;
                });
        for (ModelTaskSchedProgram item : indexed) {
            if (null != item) {
                try {
                    item.setLastUpdateNow();
                    item.busy(true);
                    ServiceTaskSchedProgram.instance().upsert(item);
                } catch (Throwable t) {
                    super.error("checkItems#upsert", t);
                } finally {
                    // The job is started in finally, so it runs even when the upsert fails; the
                    // job clears the busy flag in its own finally block.
                    ProgramAsyncJob.start(item);
                }
            }
        }
    }

    // endregion

}
