/*
 * A timed task that passes 3 minutes as its duration and uses mode 3, the same number of minutes,
 * to select its delegates.
 */
package com.sytevik.server.bot.tasks;

import java.util.concurrent.TimeUnit;

import org.taldaza.commons.Delegates;

public class Task3M extends AbstractTask {

    private static final int INTERVAL = 3;
    private static final TimeUnit UNIT = TimeUnit.MINUTES;
    private static final int MODE = TASKS_MODE_3M;

    public Task3M(Delegates.Callback<AbstractTask> callback) {
        super(UNIT, INTERVAL, MODE, callback);
    }

}
