/*
 * Runs web-site indexing for one scheduled indexer record away from the calling thread. It then
 * clears the record's busy flag and turns the indexed items into feed entries. The static start
 * builds a job and calls start, which hands init to Async.invoke. init fetches the bot's
 * WebSiteIndexer, registers onFinish and starts indexing. The busy flag is cleared by finished: in
 * onFinish after a run, or in the catch blocks of init and start when setup fails. onFinish
 * converts each JSONObject in the result into a knowledge-base model and upserts one ModelTaskFeed
 * per channel tag, or a single one tagged "generic" when there are no tags.
 */
package com.sytevik.server.bot.tasks.impl.indexer;

import com.sytevik.server.bot.engine.ai.learn.controllers.AiMessageBuilder;
import com.sytevik.server.bot.engine.ai.learn.sources.web.WebSiteManager;
import com.sytevik.server.bot.engine.ai.learn.sources.web.impl.WebSiteIndexer;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskFeed;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskSchedIndexer;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskFeed;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskSchedIndexer;
import com.sytevik.server.persistence.storebot.model.ModelAiKnowledgeBase;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.async.Async;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.CollectionUtils;

public class IndexerAsyncJob extends AbstractLogEmitter {

    // region FIELDS

    private final ModelTaskSchedIndexer _item;

    // endregion

    // region CONSTRUCTORS

    private IndexerAsyncJob(ModelTaskSchedIndexer item) {
        // The schedule record: its botId selects the indexer and feed owner, and its key
        // identifies the row whose busy flag is cleared.
        _item = item;
    }

    // endregion

    // region PUBLIC API

    public void start() {
        // The work runs through Async.invoke, so start returns before indexing begins.
        Async.invoke(args -> {
            try {
                // execute here.
                init();
            } catch (Throwable t) {
                // callback here.
                finished();
                // log.
                super.error("start", t);
            }
        });
    }

    // endregion

    // region PRIVATE API

    private void init() throws Exception {
        try {
            final WebSiteIndexer indexer = WebSiteManager.instance().indexer(_item.botId());
            // The callback is registered before indexing starts so that this run's completion
            // reaches onFinish.
            indexer.onFinish(this::onFinish);
            indexer.startIndexing();
        } catch (Throwable t) {
            // callback here.
            finished();
            // log.
            super.error("init", t);
        }
    }

    /**
     * Receives the indexer's result array and clears the busy flag first, so the record is freed
     * however the conversion of items goes.
     */
    private void onFinish(JSONArray array) {
        // on finish
        finished();
        // try add contents to broadcast feed.
        if (null != array && array.length() > 0) {
            // Entries that are not JSONObject are skipped; a conversion failure on one entry is
            // logged at debug level and the rest continue.
            CollectionUtils.forEach(array, item -> {
                try {
                    if (item instanceof JSONObject) {
                        addNewContentToBroadcastFeed(new ModelAiKnowledgeBase(item));
                    }
                } catch (Throwable t) {
                    super.debug("onFinish", t.toString());
                }
            });
        }
    }

    private void finished() {
        ServiceTaskSchedIndexer.instance().setBusy(_item.key(), false);
    }

    /**
     * Example: an item tagged "news" and "sports" yields two feed rows with the same content, bot
     * id and language; an item with no tags yields one row tagged "generic".
     */
    private void addNewContentToBroadcastFeed(ModelAiKnowledgeBase item) {
        // 생성된 컨텐츠를 등록된 모든 채널에게 전파한다.
        if (null != item) {
            if (item.channelTags().size() > 0) {
                final Collection<String> channel_tags = item.channelTags();
                for (String channel_tag : channel_tags) {
                    final ModelTaskFeed feed = new ModelTaskFeed();
                    feed.type("element");
                    feed.content(AiMessageBuilder.element(item).json());
                    feed.botId(_item.botId());
                    feed.channelTag(channel_tag);
                    feed.lang(item.lang());
                    // This resolves to the ModelTaskFeed overload below, not to a recursive call.
                    addNewContentToBroadcastFeed(feed);
                }
            } else {
                final ModelTaskFeed feed = new ModelTaskFeed();
                feed.type("element");
                feed.content(AiMessageBuilder.element(item).json());
                feed.botId(_item.botId());
                feed.channelTag("generic");
                feed.lang(item.lang());
                addNewContentToBroadcastFeed(feed);
            }

        }
    }

    /**
     * Stores the entry through ServiceTaskFeed, the same store that FeedTask later reads and
     * groups by bot.
     */
    private void addNewContentToBroadcastFeed(ModelTaskFeed item) {
        if (null != item) {
            ServiceTaskFeed.instance().upsert(item);
        }
    }

    // endregion

    // region STATIC API

    public static void start(ModelTaskSchedIndexer item) {
        new IndexerAsyncJob(item).start();
    }

    // endregion

}
