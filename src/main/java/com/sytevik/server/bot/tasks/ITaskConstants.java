package com.sytevik.server.bot.tasks;

/**
 * Each mode equals its period in minutes, e.g. 720 = 12 h; TaskController keys its delegate map by
 * it.
 */
public interface ITaskConstants {

    public static final int TASKS_MODE_1440M = 1440; // 1 volta por dia a cada 24h
    public static final int TASKS_MODE_720M = 720; // 2 voltas por dia a cada 12h
    public static final int TASKS_MODE_60M = 60; // a cada 1h
    public static final int TASKS_MODE_30M = 30; // a cada 30m
    public static final int TASKS_MODE_3M = 3; // a cada 3m

}
