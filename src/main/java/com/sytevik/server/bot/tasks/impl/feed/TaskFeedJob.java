/*
 * Sends one bot's pending feed items to its subscription channels. The constructor copies the
 * batch, takes the bot id from its first item and reads the bot's site and channel configuration.
 * start() then runs init() in the background, which merges site configurations by language. For
 * each channel tag whose schedule allows sending, it pulls that tag's feeds out of the batch and
 * the database, groups them by type and tag, and hands blocks and cards to BroadcastUtils. Errors
 * are logged per language and per tag, so one failure does not stop the others.
 */
package com.sytevik.server.bot.tasks.impl.feed;

import com.sytevik.server.bot.engine.ai.learn.controllers.AiMessageBuilder;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.tasks.impl.broadcast.BroadcastUtils;
import com.sytevik.server.persistence.global.builder.model.ModelBuilderBot;
import com.sytevik.server.persistence.global.builder.service.ServiceBuilderBot;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskFeed;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskFeed;
import com.sytevik.server.persistence.storebot.service.ServiceLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.taldaza.commons.async.Async;
import org.taldaza.commons.cryptograph.MD5;
import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.html.web.webindexer.WebIndexerSettings;

public class TaskFeedJob extends AbstractLogEmitter {

    /**
     * Maximum number of element contents placed as cards in one card message.
     */
    private static final int CARDS_LIMIT = 5;
    /**
     * Maximum number of block contents combined into one block broadcast.
     */
    private static final int MESSAGES_LIMIT = 3;
    private static final String TYPE_ELEMENT = "element";
    private static final String TYPE_BLOCK = "block";
    private static final String TYPE_BLOCK_ARRAY = "block_array";

    private final Collection<ModelTaskFeed> _items;
    private final String _bot_id;
    private final ServiceLog _bot_logger;
    private Collection<ModelBuilderBot.ConfigurationKnowledgeSite> _sites_config;
    private Collection<ModelBuilderBot.ConfigurationSubscriptionsChannel> _channels_config;

    // region [Constructor]

    private TaskFeedJob(Collection<ModelTaskFeed> items) {
        // Copied so that removeFeedsByChannel can delete from it without touching the caller's
        // collection.
        _items = new ArrayList<>(items);
        _bot_id = this.getBotId(items);
        _bot_logger = ServiceLog.instance(_bot_id);

        // leer la configuración del bot
        final JsonItem configuration = lookupBotConfiguration(_bot_id);
        // Without a configuration, both config fields stay null and start() stops at the null site
        // check, so init() never runs with a null _channels_config.
        if (null != configuration) {
            final ModelBuilderBot.Configuration config = new ModelBuilderBot.Configuration(configuration);
            _sites_config = config.knowledge().sites();
            _channels_config = config.subscriptions().channels();
        }


    }

    // endregion

    // region [Overrides]

    public void start() {
        // The job does nothing without feeds or without at least one site configuration.
        if (null == _items || _items.isEmpty()) return;
        if (null == _sites_config) return;
        if (_sites_config.size() <= 0) return;

        Async.invoke(args -> {
            try {
                init();
            } catch (Throwable t) {
                super.error("start", t);
            }
        });
    }

    private void init() throws Exception {
        final Collection<ConfigurationData> data = getConfigDataNoDuplicates();
        for (ConfigurationData item : data) {
            try {
                broadcast(item.lang(), item.tags());
            } catch (Throwable t) {
                super.error("init", t);
            }
        }
    }

    /**
     * Merges site configurations by language and joins their channel tags. For example, sites (en:
     * news), (en: sports) and (es: news) give en with {news, sports} and es with {news}. The
     * result follows HashMap order, so the order of languages in init() is not fixed.
     */
    private Collection<ConfigurationData> getConfigDataNoDuplicates() {
        final Map<String, ConfigurationData> map = new HashMap<>();
        for (ModelBuilderBot.ConfigurationKnowledgeSite site_config : _sites_config) {
            final ConfigurationData item = new ConfigurationData(site_config);
            final String key = item.lang();
            if (!map.containsKey(key)) {
                map.put(key, item);
            } else {
                map.get(key).tags().addAll(item.tags());
            }
        }
        return map.values();
    }

    private String getBotId(Collection<ModelTaskFeed> items) {
        try {
            // The bot id comes from the first item only. An empty batch or a failing read gives an
            // empty id, which makes lookupBotConfiguration return null.
            return items.isEmpty() ? "" : items.iterator().next().botId();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Prefers the configuration from the builder store and falls back to the deployed bot
     * instance. A missing id, a missing bot or any exception yields null.
     */
    private JsonItem lookupBotConfiguration(String bot_id) {
        try {
            if (!StringUtils.hasText(bot_id)) return null;
            final ModelBuilderBot bot = bot(bot_id);
            if (null != bot) return bot.configuration();
            // buscar en las instancias desplegadas
            final Bot bot_deployed = botDeployed(bot_id);
            if (null == bot_deployed) return null;
            return bot_deployed.config();
        } catch (Throwable e) {
            return null;
        }
    }

    private ModelBuilderBot bot(String bot_id) throws Exception {
        if (StringUtils.hasText(bot_id))
            return ServiceBuilderBot.instance().get(bot_id);
        return null;
    }

    private Bot botDeployed(String bot_id) throws Exception {
        if (StringUtils.hasText(bot_id))
            return BotInstanceManager.instance().get(bot_id);
        return null;
    }

    private ModelBuilderBot.ConfigurationSubscriptionsChannel lookUpChannel(String channel_tag) {
        for (ModelBuilderBot.ConfigurationSubscriptionsChannel channel : _channels_config) {
            // Tags match ignoring case, the first matching channel wins, and null means the tag
            // has no channel.
            if (channel.tag().equalsIgnoreCase(channel_tag)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * A tag without a configured channel is never sent.
     */
    private boolean isChannelReadyToSend(final String channel_tag) {
        final ModelBuilderBot.ConfigurationSubscriptionsChannel channel = lookUpChannel(channel_tag);
        if (null != channel) {
            return isChannelReadyToSend(channel);
        }
        return false;
    }

    private boolean isChannelReadyToSend(final ModelBuilderBot.ConfigurationSubscriptionsChannel channel) {
        final String unit = channel.schedule().unit();
        final JSONArray frequency = channel.schedule().frequency();
        // The schedule is checked only when it has both a unit and a nonempty frequency list.
        // Otherwise the channel counts as ready on every run.
        if (StringUtils.hasText(unit) && null != frequency && frequency.length() > 0) {
            return BroadcastUtils.instance().isReadyToSend(unit, JsonWrapper.toListOfString(frequency));
        }
        // hay que lanzarlo
        return true;

    }

    /**
     * Each matching feed is deleted from the database as it is collected, before it is sent. A
     * failed delete is logged and the feed is still returned. Collected feeds are also taken out of
     * _items, so a tag shared by several languages is sent once.
     */
    private Collection<ModelTaskFeed> removeFeedsByChannel(final String channel_tag) {
        final Collection<ModelTaskFeed> result = new ArrayList<>();
        for (Iterator<ModelTaskFeed> it = _items.iterator(); it.hasNext(); ) {
            final ModelTaskFeed feed = it.next();
            if (feed.channelTag().equalsIgnoreCase(channel_tag)) {
                result.add(feed);
                it.remove();
                // remove from database
                try {
                    ServiceTaskFeed.instance().remove(feed.key());
                } catch (Throwable t) {
                    super.error("removeFeedsByChannel('" + channel_tag + "')", t);
                }
            }
        }
        return result;
    }

    /**
     * Feeds of a tag that is not ready stay in _items and in the database, because
     * removeFeedsByChannel is called only once the channel is ready.
     */
    private void broadcast(final String lang, final Collection<String> channel_tags) {
        for (String channel_tag : channel_tags) {
            if (isChannelReadyToSend(channel_tag)) {
                // enviar el contenido
                broadcastFeed(lang, removeFeedsByChannel(channel_tag));
            }
        }
    }

    /**
     * Keys are the exact channelTag strings. Tags that matched in removeFeedsByChannel while
     * ignoring case, but differ in case, end up in separate groups.
     */
    private Map<String, Collection<ModelTaskFeed>> groupByTag(final Collection<ModelTaskFeed> feeds) {
        final Map<String, Collection<ModelTaskFeed>> tag_grouped = new HashMap<>();
        for (ModelTaskFeed feed_block : feeds) {
            // 1: agrupar por etiqueta
            final String tag = feed_block.channelTag();
            if (!tag_grouped.containsKey(tag)) {
                tag_grouped.put(tag, new ArrayList<>());
            }
            tag_grouped.get(tag).add(feed_block);
        }
        return tag_grouped;
    }

    /**
     * Collects up to limit contents from block and element feeds in iteration order. The first
     * other feed whose content is a JSONArray replaces everything collected so far and ends the
     * scan. With limit 3, blocks A and B followed by a block_array [x, y] give [x, y], and five
     * blocks give the first three. Other feeds whose content is not a JSONArray are skipped.
     */
    private JSONArray getContentGroupedByLimit(Collection<ModelTaskFeed> feeds, int limit){
        int count = 0;
        JSONArray response = new JSONArray();
        for (ModelTaskFeed feed : feeds) {
            if (feed.type().equalsIgnoreCase(TYPE_BLOCK) || feed.type().equalsIgnoreCase(TYPE_ELEMENT)) {
                if (count < limit) {
                    response.put(feed.content());
                    count++;
                }
            } else if (feed.content() instanceof JSONArray){
                response = (JSONArray)feed.content();
                break;
            }
            if (count>= limit) break;
        }
        return response;
    }

    /**
     * Feeds of any type other than element, block or block_array are dropped here. An empty
     * collection, such as a tag already taken by another language, sends nothing.
     */
    private void broadcastFeed(final String lang, final Collection<ModelTaskFeed> tag_contents) {

        // listar los contenidos por tipo
        Collection<ModelTaskFeed> elements = new ArrayList<>();
        Collection<ModelTaskFeed> blocks = new ArrayList<>();
        for (ModelTaskFeed feed : tag_contents) {
            if (feed.type().equalsIgnoreCase(TYPE_ELEMENT)) {
                elements.add(feed);
            } else if (feed.type().equalsIgnoreCase(TYPE_BLOCK) || feed.type().equalsIgnoreCase(TYPE_BLOCK_ARRAY)) {
                blocks.add(feed);
            }
        }
        // broadcast
        broadcastFeedBlocks(lang, groupByTag(blocks));
        // Element cards are queued only after the block messages of every tag.
        broadcastFeedElements(lang, groupByTag(elements));

    }

    /**
     * Each tag gets one broadcast of its combined block content. A failure is written to the bot's
     * log, and the other tags still run.
     */
    private void broadcastFeedBlocks(final String lang, final Map<String, Collection<ModelTaskFeed>> tag_grouped) {

        tag_grouped.forEach((tag, feeds) -> {

            try {

                // 2: localizar el canal
                lookUpChannel(tag);

                JSONArray message = getContentGroupedByLimit(feeds, MESSAGES_LIMIT);

                // 3: desencolar los contenidos hacia broadcast
                BroadcastUtils.instance().setBroadcast(_bot_id, new String[]{tag}, message);

            } catch (Throwable t) {
                _bot_logger.error(FormatUtils.format("[%s]", getClass().getName()) + " broadcastFeedBlocks()", t);
            }

        });

    }

    /**
     * Tags without a configured channel are skipped. Otherwise up to CARDS_LIMIT element contents
     * become one card message in the job's language, with the channel's view-online button.
     */
    private void broadcastFeedElements(final String lang, final Map<String, Collection<ModelTaskFeed>> tag_grouped) {

        tag_grouped.forEach((tag, feeds) -> {
            try {
                // 2: localizar el canal
                final ModelBuilderBot.ConfigurationSubscriptionsChannel channel = lookUpChannel(tag);

                if (null != channel) {

                    // Crear los cards
                    final JSONArray elements = getContentGroupedByLimit(feeds, CARDS_LIMIT);

                    final BotOutMessage out_message = AiMessageBuilder.emptyCard();
                    out_message.elements(elements);
                    out_message.lang(lang);

                    // insertar el botón "view online"
                    AiMessageBuilder.addViewOnLineButtons(out_message, channel.viewOnlineButtonText());

                    // The intro text, when set, is placed before the cards so it is sent first.
                    final JSONArray messages = new JSONArray();

                    // insertar un mensaje para indicar que se detectaron nuevos contenidos
                    if (StringUtils.hasText(channel.introMessage())) {
                        messages.put(AiMessageBuilder.buildText(channel.introMessage()));
                    }

                    // insertar los cards
                    messages.put(out_message.json());

                    // 3: desencolar los contenidos hacia broadcast
                    BroadcastUtils.instance().setBroadcast(_bot_id, new String[]{tag}, messages);

                }
            } catch (Throwable t) {
                _bot_logger.error(FormatUtils.format("[%s]", getClass().getName()) + " broadcastFeedElements()", t);
            }
        });

    }

    // endregion

    // region [Shortcut]

    public static void start(Collection<ModelTaskFeed> items) {
        // A fresh job is built for each batch, so the remaining items are never shared between
        // batches.
        new TaskFeedJob(items).start();
    }

    // endregion

    // region [Private Class]

    private class ConfigurationData {
        private final String _lang;
        private final Set<String> _tags;

        /**
         * The language comes from the site and the tags from the WebIndexerSettings built on it.
         * The HashSet drops repeated tags, and getConfigDataNoDuplicates later adds the tags of
         * other sites with the same language into this same set.
         */
        ConfigurationData(ModelBuilderBot.ConfigurationKnowledgeSite site_config) {
            final WebIndexerSettings settings = new WebIndexerSettings(site_config);
            _lang = site_config.lang();
            _tags = new HashSet<>();
            _tags.addAll(JsonWrapper.toListOfString(settings.channelTags()));
        }

        /**
         * MD5 of the language followed by the string form of the tag set.
         */
        public String id() {
            return MD5.encode(_lang + StringUtils.toString(_tags));
        }

        public String lang() {
            return _lang;
        }

        public Set<String> tags() {
            return _tags;
        }

    }

    // endregion
}
