/*
 * A timed task that passes 24 hours as its duration and uses mode 1440, which is 24 × 60 minutes,
 * to select its delegates.
 */
package com.sytevik.server.bot.tasks;

import java.util.concurrent.TimeUnit;

import org.taldaza.commons.Delegates;

public class Task1440M extends AbstractTask {

    private static final int INTERVAL = 24;
    private static final TimeUnit UNIT = TimeUnit.HOURS;
    private static final int MODE = TASKS_MODE_1440M;

    public Task1440M(Delegates.Callback<AbstractTask> callback) {
        super(UNIT, INTERVAL, MODE, callback);
    }

}
