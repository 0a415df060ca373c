/*
 * Connects a FeedTask to TaskFeedJob: each collection of feeds the task delivers starts a new
 * one-shot job, while open() and close() start and stop the task.
 */
package com.sytevik.server.bot.tasks.impl.feed;

import com.sytevik.server.bot.tasks.impl.feed.tasks.FeedTask;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskFeed;

import java.util.Collection;

public class TaskFeedController {

    private final FeedTask _monitor_db;

    public TaskFeedController() {
        // task
        _monitor_db = new FeedTask(this::onItem);
    }

    public void open() {
        _monitor_db.open();
    }

    public void close() {
        _monitor_db.close();
    }

    private void onItem(Collection<ModelTaskFeed> items) {
        TaskFeedJob.start(items);
    }

}
