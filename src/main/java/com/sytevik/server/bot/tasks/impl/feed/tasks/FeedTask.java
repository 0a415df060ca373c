/*
 * Every five minutes, reads all task-feed records, groups them by bot id, and passes each bot's
 * group to the callback in one call per bot. open starts the timer with handle as the tick, and
 * close stops it. The constructor passes DELAY in UNIT as the interval. The _working flag is
 * shared across ticks so that a tick arriving while a check is still running does nothing.
 */
package com.sytevik.server.bot.tasks.impl.feed.tasks;

import com.sytevik.server.persistence.global.tasks.model.ModelTaskFeed;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskFeed;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.async.future.Timed;

public class FeedTask extends Timed {

    // region CONSTANTS

    private static final int DELAY = 5;
    private static final TimeUnit UNIT = TimeUnit.MINUTES;

    // endregion

    // region FIELDS

    private final Delegates.Callback<Collection<ModelTaskFeed>> _callback;
    /**
     * True while checkItems is running; handle skips the tick whenever it is set.
     */
    private boolean _working;

    // endregion

    // region CONSTRUCTORS

    public FeedTask(Delegates.Callback<Collection<ModelTaskFeed>> callback) {
        super(UNIT, 0, DELAY, 0, 0); // interval
        _callback = callback;
    }

    // endregion

    // region PUBLIC API

    public void open() {
        super.start(this::handle);
    }

    public void close() {
        super.stop(true);
    }

    // endregion

    // region PRIVATE API

    private void handle(TaskInterruptor interruptor) {
        if (!_working) {
            _working = true;
            try {
                checkItems();
            } catch (Throwable t) {
                super.error("handle", t);
            } finally {
                // Cleared in finally so that a thrown error cannot leave the flag set and block
                // every later tick.
                _working = false;
            }
        }
    }


    private void checkItems() {
        final Map<String, Collection<ModelTaskFeed>> groups = new HashMap<>();
        ServiceTaskFeed.instance()
                .forEach(item -> {
                    try {
                        // With no callback nothing is grouped, so the loop after forEach runs over
                        // an empty map and never calls the null callback.
                        if (null != _callback) {
                            final String bot_id = item.botId();
                            // Example: items for bots A, B, A give two groups, A holding two items
                            // and B one, so the callback runs twice.
                            if (!groups.containsKey(bot_id)) {
                                groups.put(bot_id, new LinkedList<>());
                            }
                            // add.
                            groups.get(bot_id).add(item);
                        }
                    } catch (Throwable t) {
                        // A failure on one item is logged and the remaining items are still
                        // grouped.
                        super.error("checkItems", t);
                    }
                    return null;
                });
        // grouped - bot 당 1개 리포트 호출.
        for (Collection<ModelTaskFeed> group : groups.values()) {
            _callback.handle(group);
        }
    }

    // endregion
}
