/*
 * Polls the broadcast task store on a Timed schedule built with a DELAY of 3 minutes. For each
 * stored item that reports itself expired, it calls the callback and afterwards removes the item
 * from the store. open() starts the schedule with handle as the work and close() stops it.
 */
package com.sytevik.server.bot.tasks.impl.broadcast.tasks;

import com.sytevik.server.persistence.global.tasks.model.ModelTaskBroadcast;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskBroadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.async.future.Timed;

public class BroadcastTask extends Timed {

    private static final int DELAY = 3; // minutes

    private final Delegates.Callback<ModelTaskBroadcast> _callback;
    private boolean _working;

    public BroadcastTask(Delegates.Callback<ModelTaskBroadcast> callback) {
        super(TimeUnit.MINUTES,
                0,
                DELAY,
                0,
                0);
        _callback = callback;
    }

    public void open() {
        super.start(this::handle);
    }

    public void close() {
        super.stop(true);
    }

    private void handle(TaskInterruptor interruptor) {
        // A run that starts while the previous one is still checking returns at once instead of
        // overlapping. The finally clears the flag even when checking fails.
        if (_working) return;
        _working = true;
        try {
            checkMessages();
        } catch (Throwable t) {
            super.error("handle", t);
        } finally {
            _working = false;
        }
    }

    private void checkMessages() {
        List<ModelTaskBroadcast> expired = new ArrayList<>();
        // Removal waits until forEach is done so the store is not changed while it is being
        // walked. An item is queued before its callback runs, so it is still removed if the
        // callback throws.
        ServiceTaskBroadcast.instance().forEach(item -> {
            try {
                if (item.isExpired()) {
                    expired.add(item);
                    _callback.handle(item);
                }
            } catch (Throwable ignored) {
            }
            // The forEach callback needs a return value, and null is returned for every item.
            return null;
        });
        for (ModelTaskBroadcast item : expired) {
            ServiceTaskBroadcast.instance().remove(item);
        }
    }

}
