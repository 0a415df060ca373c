/*
 * A timed task that passes 12 hours as its duration and uses mode 720, which is 12 × 60 minutes,
 * to select its delegates.
 */
package com.sytevik.server.bot.tasks;

import java.util.concurrent.TimeUnit;

import org.taldaza.commons.Delegates;

public class Task720M extends AbstractTask {

    private static final int INTERVAL = 12;
    private static final TimeUnit UNIT = TimeUnit.HOURS;
    private static final int MODE = TASKS_MODE_720M;

    public Task720M(Delegates.Callback<AbstractTask> callback) {
        super(UNIT, INTERVAL, MODE, callback);
    }

}
