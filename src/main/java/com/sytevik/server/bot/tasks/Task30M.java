/*
 * A timed task that passes 30 minutes as its duration and uses mode 30, the same number of
 * minutes, to select its delegates.
 */
package com.sytevik.server.bot.tasks;

import java.util.concurrent.TimeUnit;

import org.taldaza.commons.Delegates;

public class Task30M extends AbstractTask {

    private static final int INTERVAL = 30;
    private static final TimeUnit UNIT = TimeUnit.MINUTES;
    private static final int MODE = TASKS_MODE_30M;

    public Task30M(Delegates.Callback<AbstractTask> callback) {
        super(UNIT, INTERVAL, MODE, callback);
    }

}
