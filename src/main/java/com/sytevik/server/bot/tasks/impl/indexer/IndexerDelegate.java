/*
 * On each run, gathers every not-busy indexer schedule record for this delegate's task mode. Each
 * record is then marked busy with a fresh last-update time, saved, and passed to IndexerAsyncJob.
 * Records are collected into a list first, so the store writes happen after forEachNotBusy has
 * finished iterating.
 */
package com.sytevik.server.bot.tasks.impl.indexer;

import com.sytevik.server.bot.tasks.AbstractTaskDelegate;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskSchedIndexer;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskSchedIndexer;

import java.util.ArrayList;
import java.util.List;

public class IndexerDelegate extends AbstractTaskDelegate {

    public IndexerDelegate(int task_mode) {
        super(task_mode);
    }

    @Override
    public void run() throws Exception {
        checkItems();
    }

    // region PRIVATE API

    private void checkItems() {
        final List<ModelTaskSchedIndexer> indexed = new ArrayList<>();
        // The task mode given to the constructor selects which records forEachNotBusy returns.
        final int task_mode = super.taskMode();
        ServiceTaskSchedIndexer.instance()
                .forEachNotBusy(task_mode, item -> {
                    try {
                        indexed.add(item);
                    } catch (Throwable t) {
                        super.error("checkItems#forEachNotBusy", t);
                    }
                    return null;
                });
        for (ModelTaskSchedIndexer item : indexed) {
            if (null != item) {
                try {
                    item.setLastUpdateNow();
                    item.busy(true);
                    ServiceTaskSchedIndexer.instance().upsert(item);
                } catch (Throwable t) {
                    super.error("checkItems#upsert", t);
                } finally {
                    // The job is started in finally, so it runs even when the upsert fails; the
                    // job itself clears the busy flag when it ends.
                    IndexerAsyncJob.start(item);
                }
            }
        }
    }

    // endregion

}
