/*
 * Writes log lines for a bot database as documents tagged with a level, with the message prefixed
 * by the bracketed context. The error, info, warn and debug methods all route through log, which
 * inserts in the background via Async.invoke, so callers never wait for the store or see its
 * failures.
 */
package com.sytevik.server.persistence.storebot.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.storebot.model.ModelLog;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.async.Async;
import org.taldaza.commons.util.StringUtils;

public class ServiceLog extends BaseService<ModelLog> {

    // ArangoDB / store customization
    private static final String COLL_NAME = "logs";
    private static final String FLD_LEVEL = "level";

    private ServiceLog(String bot_id) {
        super(DBController.instance().db(bot_id), COLL_NAME, ModelLog.class);
        super.collection().schema().addIndex(new String[]{FLD_LEVEL}, false);
    }

    public ModelLog getById(String id) {
        return super.collection().get(id);
    }

    @Override
    public void error(String context, Throwable error) {
        // A null Throwable is ignored; otherwise its toString text is stored.
        if (null != error) {
            log("error", context, error.toString());
        }
    }

    @Override
    public void error(String context, String error) {
        if (null != error) {
            log("error", context, error);
        }
    }

    @Override
    public void info(String context, String message) {
        log("info", context, message);
    }

    public void warn(String context, String message) {
        log("warn", context, message);
    }

    @Override
    public void debug(String context, String message) {
        log("debug", context, message);
    }

    public void log(String level, String context, String message) {
        // Messages that are null or empty are dropped before any task is scheduled.
        if (StringUtils.hasText(message)) {
            Async.invoke((args) -> {
                try {
                    final ModelLog log = new ModelLog();
                    log.level(level);
                    // For context "sync" and message "done" the stored text is "[sync] done"; a
                    // null context appears as "[null]".
                    log.message("[" + context + "] " + message);
                    super.collection().insert(log);
                } catch (Throwable t) {
                    // super.error calls the inherited implementation, not the override above, so
                    // an insert failure is not fed back into log.
                    super.error("log", t);
                }
            });
        }
    }

    // Singleton
    private static final Map<String, ServiceLog> __instances = new HashMap<>();

    /**
     * One cached service per database name.
     */
    public static ServiceLog instance(String key) {
        final String db_name = DBController.DBNameBot(key);
        if (!__instances.containsKey(db_name)) {
            __instances.put(db_name, new ServiceLog(db_name));
        }
        return __instances.get(db_name);
    }
}
