/*
 * Tracks each running crawl task by its id in an in-memory map and logs task start, error and end
 * through the bot's task log. On start, the task's settings object is stored, tagged with its key
 * and with the count of site records already stored for its language. Records saved during the
 * task are appended to a "broadcast" array on that object. On finish the array is returned and the
 * entry is dropped, so a task's state only lives between its start and finish calls.
 */
package com.sytevik.server.bot.engine.ai.learn.sources.web.impl;

import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;
import com.sytevik.server.persistence.storebot.service.ServiceAiKnowledgeBase;
import com.sytevik.server.persistence.storebot.service.ServiceLogTask;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.taldaza.commons.util.ExceptionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.ext.html.web.webindexer.WebIndexerSettings;

/**
 * serve per gestire l'indicizzazione dei siti.
 */
public class WebSiteIndexerTasks {

    // -------------------------------------------------------------------------
    // c o s t a n t s
    // -------------------------------------------------------------------------

    private static final String TASK_NAME = "web_indexig";
    /**
     * Used to count already stored site records when a task starts.
     */
    private static final String SOURCE_SITE = "site";

    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private final String _bot_id;
    /**
     * Task id mapped to the crawler's own settings object, which add mutates by writing "key" and
     * "count" into it.
     */
    private final Map<String, JsonItem> _tasks;
    private ServiceLogTask __service_log_task;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    public WebSiteIndexerTasks(final String bot_id) {
        _bot_id = bot_id;
        _tasks = new HashMap<>();
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public boolean hasIndexdPages(final String task_id) {
        // "count" holds the number of site records stored for the task's language when the task
        // started, not pages indexed by this task. Unknown or finished tasks return false.
        if (_tasks.containsKey(task_id)) {
            final int count = _tasks.get(task_id).getInt("count");
            return count > 0;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // p a c k a g e
    // -------------------------------------------------------------------------

    void onTaskStarted(final String task_group_id, final String task_id, final WebIndexerSettings configuration) {
        // aggiungi e configura il task con il proprio id
        this.add(task_id, configuration);
        // log
        this.serviceLogTask().taskStart(task_group_id, task_id, TASK_NAME, configuration.json());
    }

    /**
     * Only the exception's message is logged with the task ids.
     */
    void onTaskError(final String task_group_id, final String task_id, final String url, final Throwable t) {
        // log dell'errore
        final String error = ExceptionUtils.getRealMessage(t);
        this.serviceLogTask().taskError(task_group_id, task_id, error);
    }

    /**
     * Records for an unknown or already finished task, and null records, are ignored.
     */
    void onTaskIndex(final String task_id, final ModelAiKnowledgeBase data) {
        // controlla se il task esiste
        if (this.hasTask(task_id) && null != data) {
            final JsonItem task = _tasks.get(task_id);
            // imposta il broadcast se non esiste
            if (!task.has("broadcast")) {
                // The array is created on the first saved record, so a task that saves nothing has
                // no "broadcast" entry.
                task.put("broadcast", new JSONArray());
            }
            // aggiungi
            task.getJSONArray("broadcast").put(data.json());
        }
    }

    /**
     * Logging, reading and removal happen in this order; once removed, the task's records and
     * count are no longer available.
     */
    JSONArray onTaskFinished(final String task_group_id, final String task_id, final Set<URL> paths) {
        // log dopo aver processato completamente il task
        this.serviceLogTask().taskEnd(task_group_id, task_id, paths);
        // recupera i risultati dell'elaborazione
        JSONArray response = this.getBroadcastDocument(task_id);
        // rimuovi il task dalla lista
        this.remove(task_id);
        // result
        return response;
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private ServiceLogTask serviceLogTask() {
        if (null == __service_log_task) {
            __service_log_task = ServiceLogTask.instance(_bot_id);
        }
        return __service_log_task;
    }

    private boolean hasTask(final String task_id) {
        return _tasks.containsKey(task_id);
    }

    private void add(final String task_id, final WebIndexerSettings configuration) {
        // A second start for the same id keeps the first settings and count.
        if (!_tasks.containsKey(task_id)) {
            configuration.put("key", task_id);
            final String lang = configuration.getString("lang");
            final long count = ServiceAiKnowledgeBase.instance(_bot_id).countSource(lang, SOURCE_SITE);
            // The stored count is narrowed from long to int.
            configuration.put("count", (int) count);
            _tasks.put(task_id, configuration);
        }

    }

    private void remove(final String task_id) {
        _tasks.remove(task_id);
    }

    private JSONArray getBroadcastDocument(final String task_id) {
        if (_tasks.containsKey(task_id)) {
            final JsonItem item = _tasks.get(task_id);
            // Returns the task's collected records, or null when the task id is unknown.
            final JSONArray broadcast = item.getJSONArray("broadcast");
            if (null != broadcast) {
                return broadcast;
            }
        }
        return null;
    }

}
