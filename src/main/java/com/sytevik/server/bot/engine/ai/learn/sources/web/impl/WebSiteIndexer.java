/*
 * Crawls the sites of one bot and saves each indexed page as a knowledge-base record tagged with
 * source "site". The base WebIndexer drives the work through hook methods. onTaskStarted registers
 * the task with WebSiteIndexerTasks, onTaskIndex builds and saves a record per page, and
 * onTaskFinished collects the records saved during that task and hands them to the registered
 * callback. The remove methods delete stored site records, either for one language or for every
 * language, through the same per-bot service.
 */
package com.sytevik.server.bot.engine.ai.learn.sources.web.impl;

import com.sytevik.server.persistence.global.builder.model.ModelBuilderBot;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;
import com.sytevik.server.persistence.storebot.service.ServiceAiKnowledgeBase;
import com.sytevik.server.persistence.storebot.service.ServiceLog;

import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.taldaza.commons.Delegates;
import org.taldaza.commons.lang.Counter;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.SortUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.html.web.webindexer.WebIndexer;
import org.taldaza.ext.html.web.webindexer.WebIndexerSettings;

/**
 * recupera i dati dai siti web indicati
 */
public class WebSiteIndexer extends WebIndexer {

    // -------------------------------------------------------------------------
    // c o s t a n t s
    // -------------------------------------------------------------------------

    private static final String TASK_NAME = "web_indexig";
    /**
     * Source tag written on every saved record and used to select records in both remove methods.
     */
    private static final String SOURCE_SITE = "site";

    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private final String _bot_id;
    /**
     * Per-task state kept across the start, index and finish hooks; it must see onTaskStarted
     * first, or saved records are not collected for that task.
     */
    private final WebSiteIndexerTasks _tasks;
    /**
     * Set by onFinish and called at the end of each task; while null, finished tasks report
     * nothing.
     */
    private Delegates.Callback<JSONArray> _callback_new_documents;
    private Delegates.Callback<JSONArray> _callback_finish;
    /**
     * Fetched on first use by service() and reused afterwards.
     */
    private ServiceAiKnowledgeBase __service;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    public WebSiteIndexer(final String bot_id, final JSONArray settings) {
        super(settings);
        _bot_id = bot_id;
        _tasks = new WebSiteIndexerTasks(_bot_id);
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public int remove(String lang) {
        // A Counter is used because the lambda cannot reassign a local int; the returned value is
        // the number of records removed.
        final Counter count = new Counter();
        // Every stored record with source "site" in the given language is removed by its key; the
        // lambda returns null only to satisfy the callback type.
        this.service().forEachSource(lang, SOURCE_SITE, (item) -> {
            final String key = new ModelAiKnowledgeBase(item).key();
            this.service().remove(key);
            count.inc();
            return null;
        });
        return count.valueAsInt();
    }

    /**
     * Same removal without a language filter, so site records of all languages are deleted.
     */
    public int remove() {
        final Counter count = new Counter();
        this.service().forEachSource(SOURCE_SITE, (item) -> {
            final String key = new ModelAiKnowledgeBase(item).key();
            this.service().remove(key);
            count.inc();
            return null;
        });
        return count.valueAsInt();
    }

    /**
     * Stores the callback that onTaskFinished calls with the array of records saved during that
     * task.
     */
    public void onFinish(Delegates.Callback<JSONArray> callback) {
        _callback_new_documents = callback;
    }

    // -------------------------------------------------------------------------
    // p r o t e c t e d  -  o v e r r i d e s
    // -------------------------------------------------------------------------

    @Override
    protected synchronized void onError(Throwable t) {
        // Errors go to the bot's log under this class's simple name.
        ServiceLog.instance(_bot_id).error(this.getClass().getSimpleName(), t);
    }

    @Override
    protected synchronized void onTaskError(String task_group_id, String task_id, String url, Throwable t) {
        // Delegated to the tracker, which logs the error's message against the task.
        _tasks.onTaskError(task_group_id, task_id, url, t);
    }

    @Override
    protected void onTaskStarted(String task_group_id, String task_id, final WebIndexerSettings setting) {
        // Registration has to happen here, before any page of the task is indexed, because
        // onTaskIndex only collects records for known task ids.
        _tasks.onTaskStarted(task_group_id, task_id, setting);
    }

    @Override
    protected void onTaskFinished(String task_group_id, String task_id, final Set<URL> paths) {
        // The tracker also drops the task here, and the callback receives whatever array it
        // returns.
        JSONArray new_knowledge = _tasks.onTaskFinished(task_group_id, task_id, paths);
        if (null != _callback_new_documents) {
            _callback_new_documents.handle(new_knowledge);
        }
    }

    /**
     * Runs once per page. It reads the task's site configuration, keeps the top keywords and fills
     * a record from the page data. The record is saved only when it is new or updates are allowed.
     */
    @Override
    protected void onTaskIndex(final String task_group_id, final String task_id, WebIndexerSettings setting, final Map<String, Double> keywords, final String title, final String description, final String image, final Date date, final String url) {
        // estrai la configurazione di questo task
        final ModelBuilderBot.ConfigurationKnowledgeSite config = this.configuration(setting);
        final String lang = config.lang();
        // A limit of zero or less means no limit. With a limit of 10, 25 keywords are cut to the
        // first 10 of the sorted list, while 8 keywords are kept whole.
        final int page_key_limit = config.pageKeyLimit();
        // ordina le keywords del task
        final List<Map.Entry<String, Double>> sorted_keys = SortUtils.sortByValue(keywords, true);
        // se presente, limita le keywords
        final List<Map.Entry<String, Double>> limited_keys = (page_key_limit > 0 && sorted_keys.size() > page_key_limit) ?
                sorted_keys.subList(0, page_key_limit) :
                sorted_keys;
        // crea il model della risorsa attuale
        final ModelAiKnowledgeBase entity = new ModelAiKnowledgeBase();
        entity.lang(lang);
        entity.source(SOURCE_SITE);
        entity.channelTags().addAll(JsonWrapper.toListOfString(config.channelTags()));
        entity.addKeywords(limited_keys);
        entity.document().title(title);
        entity.document().description(description);
        entity.document().url(url);
        entity.document().image(image);
        // toString is called on the date, so the base indexer must pass a non-null date here.
        entity.document().date(date.toString());
        // usa altrimenti l'immagine di default
        if (!StringUtils.hasText(entity.document().image())) {
            // Pages without an image fall back to the site's configured default image.
            entity.document().image(config.defaultImage());
        }
        // upsert
        final String key = entity.calculateUid();
        final boolean exists = this.service().exists(key);
        // New records are always saved, and existing ones only when updateExisting is set. For
        // example, an existing key with updateExisting false skips the save, and the page is not
        // reported to the callback.
        if (!exists || config.updateExisting()) {
            // elimina se esiste
            if (exists)
                this.service().remove(key);
            // salva
            entity.key(key);
            // The old record is removed before the upsert, so an update replaces the stored record
            // entirely.
            this.service().upsert(entity);
            // broadcast
            _tasks.onTaskIndex(task_id, entity);
        }
    }


    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private ModelBuilderBot.ConfigurationKnowledgeSite configuration(final WebIndexerSettings web_settings) {
        // A fresh configuration wrapper is built from the task settings JSON on each call.
        return new ModelBuilderBot.ConfigurationKnowledgeSite(web_settings.json());
    }

    private ServiceAiKnowledgeBase service() {
        if (null == __service) {
            __service = ServiceAiKnowledgeBase.instance(_bot_id);
        }
        return __service;
    }

}
