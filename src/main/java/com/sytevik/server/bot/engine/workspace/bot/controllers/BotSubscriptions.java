/*
 * Serves the "_subscriptions" system block. At construction the channel list is copied from the
 * bot's subscription config, and a response template is chosen from the bot's block templates or,
 * failing that, a bundled default resource. get() answers the plain block name with the channels
 * paged through a datasource. A "_subscriptions_"-prefixed name gets only the named channel. Both
 * cases merge data into the template and localize it. During the merge, each channel item with a
 * tag has every button's "enabled" flag set from the current user's subscription state.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataWrapper;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.subscriptions.BotUserSubscription;
import com.sytevik.server.bot.engine.workspace.bot.models.subscriptions.BotChannelSubscriptionItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.ClassLoaderUtils;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotSubscriptions extends AbstractBotController {

    /**
     * The exact name is matched ignoring case, but the prefix test in isBlock and get is
     * case-sensitive.
     */
    private static final String SYS_BLOCK_NAME = "_subscriptions";
    private static final String DEFAULT_TEMPLATE = "tpl_subscriptions.json";

    /**
     * Filled once by init with the channel objects from the config. Lookups and datasources read
     * it, and an empty array makes both merge paths return null.
     */
    private final JSONArray _subscriptions;
    private JsonItem _subscriptions_item;
    /**
     * Stays null when neither the template lookup nor the default resource gives a JSON object,
     * and also when loading throws.
     */
    private JSONObject _response_template;

    public BotSubscriptions(Bot bot) {
        super(bot);

        _subscriptions = new JSONArray();

        init();
    }

    //region FLD

    private static final String FLD_TEMPLATE = "template";
    private static final String FLD_CHANNELS = "channels";

    //endregion

    //region public

    public boolean isBlock(BotUri uri) {
        // "_SUBSCRIPTIONS" matches through the case-insensitive test. "_SUBSCRIPTIONS_news" does
        // not, because the prefix check is case-sensitive. Any root starting with "_subscriptions"
        // matches, even without an underscore after it.
        return SYS_BLOCK_NAME.equalsIgnoreCase(uri.root()) ||
                uri.root().startsWith(SYS_BLOCK_NAME);
    }

    public JSONArray get(BotUri uri) {
        String tag = uri.root();
        if (tag.equalsIgnoreCase(SYS_BLOCK_NAME)) {
            // A new JsonItem is built from the template text on each call. Without a template, or
            // with an empty one, the plain block gives null.
            if (null != _response_template && _response_template.length() > 0) {
                // merge template
                final JSONArray response = merge(
                        uri,
                        new JsonItem(_response_template.toString()));
                return super.bot().localize(response);
            }
        } else if (tag.startsWith(SYS_BLOCK_NAME)) {
            // The token at index 1 of the underscore-split tag is taken as the channel name.
            // Channel lookup is case-insensitive, and an unknown channel gives null.
            String channel_name = StringUtils.split(tag, "_")[1];
            if (StringUtils.hasText(channel_name)) {
                final BotChannelSubscriptionItem channel = getSubscription(channel_name);
                if (null != channel) {
                    final JSONArray response = merge(
                            new JsonItem(_response_template.toString()),
                            getData(channel));
                    return super.bot().localize(response);
                }
            }
        }
        return null;
    }

    public boolean hasSubscription(String tag) {
        final int len = _subscriptions.length();
        for (int i = 0; i < len; i++) {
            // A linear scan that stops at the first channel whose tag matches, ignoring case.
            // getSubscription below returns a new wrapper around the matching channel JSON.
            final BotChannelSubscriptionItem item = new BotChannelSubscriptionItem(_subscriptions.optJSONObject(i));
            if (item.tag().equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    public BotChannelSubscriptionItem getSubscription(String tag) {
        final int len = _subscriptions.length();
        for (int i = 0; i < len; i++) {
            final BotChannelSubscriptionItem item = new BotChannelSubscriptionItem(_subscriptions.optJSONObject(i));
            if (item.tag().equalsIgnoreCase(tag)) {
                return item;
            }
        }
        return null;
    }

    //endregion

    // ---------------------------------------------------------------------------------------------------------------
    //      P R I V A T E
    // ---------------------------------------------------------------------------------------------------------------

    //region private

    private void init() {
        _subscriptions_item = new JsonItem(super.bot().config().subscriptions());

        // set subscriptions
        final JSONArray array = _subscriptions_item.getJSONArray(FLD_CHANNELS);
        if (null != array && array.length() > 0) {
            final int len = array.length();
            for (int i = 0; i < len; i++) {
                final JSONObject item = array.optJSONObject(i);
                _subscriptions.put(item);
            }
        }

        // init template
        loadTemplate();
    }

    private void loadTemplate() {
        try {
            // The template is looked up from the whole subscription config. The bundled default is
            // used only when that lookup returns null, and a failure is logged and leaves the
            // template as it was.
            _response_template = super.bot().blocksTemplate().lookup(_subscriptions_item.json());
            if (null == _response_template) {
                _response_template = loadTemplateDefault();
            }
        } catch (Throwable t) {
            super.error("loadTemplate", t);
        }
    }

    private JSONObject loadTemplateDefault() {
        // The resource is loaded relative to BotChannelSubscriptionItem's class. Text that is not
        // a JSON object gives null.
        final String text = ClassLoaderUtils.getResourceAsString(
                getClass().getClassLoader(),
                BotChannelSubscriptionItem.class,
                DEFAULT_TEMPLATE);
        if (StringUtils.isJSONObject(text)) {
            return new JSONObject(text);
        }
        return null;
    }

    private BotUserSubscription userSubscription() {
        return super.bot().userProfile().subscription();
    }

    private boolean userHasSubscription(String tag) {
        return userSubscription().hasTag(tag, true);
    }

    private BotDataWrapper getData(BotUri uri) {
        // A new datasource over all channels is built on each call, so the paging position comes
        // only from the action parsed out of the uri: prev pages back, anything else pages
        // forward.
        final BotDatasource datasource = new BotDatasource(super.bot(), _subscriptions, super.bot().root());
        BotUriAction action = datasource.parseAction(uri);
        BotDataList list;
        if (action.isPrev()) {
            list = datasource.prevData();
        } else {
            list = datasource.nextData();
        }
        return new BotDataWrapper(datasource, list);
    }

    private BotDataWrapper getData(BotChannelSubscriptionItem subscription) {
        // The single channel is wrapped in its own one-item array so the datasource yields just
        // that channel.
        final JSONArray array = new JSONArray();
        array.put(subscription.json());
        final BotDatasource datasource = new BotDatasource(super.bot(), array, super.bot().root());
        BotDataList list = datasource.nextData();
        return new BotDataWrapper(datasource, list);
    }

    private JSONArray merge(BotUri uri, JsonItem template_item) {
        if (_subscriptions.length() > 0) {
            final BotDataWrapper data = getData(uri);
            return merge(template_item, data);
        }
        return null;
    }

    private JSONArray merge(JsonItem template_item, BotDataWrapper data) {
        if (_subscriptions.length() > 0) {
            return super.bot().blocksTemplate().merge(
                    SYS_BLOCK_NAME,
                    template_item.json(),
                    data,
                    null,
                    (list, item, index) -> {

                        if (null != item) {
                            // Only items with a "tag" field have their buttons updated. Items
                            // without one are left unchanged.
                            JsonItem element = new JsonItem(item);
                            if (element.has("tag")) {

                                String tag = element.getString("tag");
                                boolean subscribed = userHasSubscription(tag);
                                JSONArray buttons = element.getJSONArray("buttons");
                                if (null != buttons && buttons.length() > 0) {
                                    // a button is enabled when its mode is the opposite of the current subscription state
                                    CollectionUtils.forEach(
                                            buttons,
                                            button_item -> {
                                               final JsonItem button = new JsonItem(button_item);
                                               final String mode = button.getString("mode");
                                               // For example, when the user is subscribed, a button
                                               // with mode "on" gets enabled=false (true != true),
                                               // and one with mode "off" gets enabled=true.
                                               final boolean enabled = mode.equals("on") != subscribed;
                                               button.put("enabled", enabled);
                                            });
                                }
                            }
                        }

                    });
        }
        return null;
    }

    //endregion

}
