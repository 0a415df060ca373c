/*
 * A timed task that passes 1 hour as its duration and uses mode 60, which is 1 × 60 minutes, to
 * select its delegates.
 */
package com.sytevik.server.bot.tasks;

import java.util.concurrent.TimeUnit;

import org.taldaza.commons.Delegates;

public class Task60M extends AbstractTask {

    private static final int INTERVAL = 1;
    private static final TimeUnit UNIT = TimeUnit.HOURS;
    private static final int MODE = TASKS_MODE_60M;

    public Task60M(Delegates.Callback<AbstractTask> callback) {
        super(UNIT, INTERVAL, MODE, callback);
    }

}
