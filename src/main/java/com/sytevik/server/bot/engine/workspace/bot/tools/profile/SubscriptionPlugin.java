/*
 * Lets bot scripts manage the current user's subscription tags and enabled flag. Each call reads
 * the subscription from the bot's user profile, and most methods do nothing or return a default
 * when it is absent. Public tag reads go through `getTags(true)`, which drops the user's own
 * channel id and key. As a result, `getCount`, `getActive` and `getEnumTags` see only the other
 * tags. Raw tags are read only inside the private `getTags(boolean)`.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.profile;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.subscriptions.BotUserSubscription;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import java.util.Collection;
import java.util.LinkedList;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.StringUtils;

public class SubscriptionPlugin
        extends AbstractPlugin {

    public static final String NAME = "subscription";

    // CONSTRUCTOR
    public SubscriptionPlugin(final Bot bot) {
        super(bot);
    }

    // methods

    @Override
    public String toString() {
        return this.subscription().toString();
    }

    public boolean getInitialized() {
        if (this.ready()) {
            return this.subscription().isInitialized();
        }
        return false;
    }

    public boolean getActive() {
        // active only when there is a tag other than the sender id of the request;
        // a user holding only the personal tag is inactive
        try {
            // Disabled, or no tags left after the self-filter, means inactive; any exception
            // during the check also gives false.
            if (!this.getEnabled() || (this.getTags().length <= 0)) {
                return false;
            }
            final String sender_id = super.bot().request().senderId();
            final String[] tags = this.getTags();
            // The tags are already filtered, so with the filtered tags ["news"] and a different
            // sender the user is active; a single tag equal to the sender id gives inactive.
            final boolean is_active = (tags.length > 1) ||
                    (!CollectionUtils.contains(tags, sender_id));
            return is_active;
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean getEnabled() {
        if (this.ready()) {
            return this.subscription().getEnabled();
        }
        return false;
    }

    public void setEnabled(final Object value) {
        if (this.ready()) {
            // Accepts any value that `ConversionUtils` can turn into a boolean, so script values
            // other than true booleans can be passed.
            boolean enabled = ConversionUtils.toBoolean(value);
            this.subscription().setEnabled(enabled);
        }
    }

    public String[] getTags() {
        // Returns the filtered tags without self entries, or an empty array when there is no
        // subscription.
        return this.ready() ? this.getTags(true) : new String[]{};
    }

    public int getCount() {
        return this.getTags().length;
    }

    public void setTags(final Object tags) {
        if (this.ready()) {
            this.subscription().setTags(tags);
        }
    }

    public void addTags(final Object value) {
        if (this.ready()) {
            this.subscription().addTags(value);
        }
    }

    public void addTag(final String value) {
        if (this.ready()) {
            this.subscription().addTag(value);
        }
    }

    public void removeTag(final String value) {
        if (this.ready()) {
            this.subscription().removeTag(value);
        }
    }

    public boolean hasTag(final String value) {
        if (this.ready()) {
            // Differs from `hasTagClass` only in the flag passed to the subscription's `hasTag`:
            // true here, false there.
            return this.subscription().hasTag(value, true);
        }
        return false;
    }

    public boolean hasTagClass(final String value) {
        if (this.ready()) {
            return this.subscription().hasTag(value, false);
        }
        return false;
    }

    public String getEnumTags() {
        // Joins the translated filtered tags with line breaks, indenting each one by six spaces,
        // which gives a printable list for messages.
        StringBuilder sb = new StringBuilder();
        String[] tags = this.getTags();
        for (String tag : tags) {
            try {
                if (StringUtils.hasText(tag)) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    // Translates using `bot().lang()` and not a profile language.
                    final String i18n_tag = super.bot().i18n().get(tag, super.bot().lang());
                    if (StringUtils.hasText(i18n_tag)) {
                        sb.append("      ").append(i18n_tag);
                    }
                }
            } catch (Throwable e) {
                // A tag whose lookup throws is skipped, and the rest of the list is still built.
                ;
            }
        }
        return sb.toString();
    }


    // -- private

    private boolean ready() {
        return null != this.subscription();
    }

    private BotUserSubscription subscription() {
        return super.bot().userProfile().subscription();
    }

    private String[] getTags(boolean only_channels) {
        // Skips blank tags and tags equal, ignoring case, to the user's channel id or key.
        if (only_channels) {
            Collection<String> response = new LinkedList<>();
            String[] tags = this.subscription().getTags();
            ModelUser user = super.bot().userProfile().profile();
            for (String tag : tags) {
                try {
                    // If the profile or its channel id is null this throws; the catch then skips
                    // the tag, so such a user gets an empty array.
                    boolean is_self = user.channelId().equalsIgnoreCase(tag) || (tag.equalsIgnoreCase(user.key()));
                    if (StringUtils.hasText(tag) && !is_self) {
                        response.add(tag);
                    }
                } catch (Throwable e) {
                    ;
                }
            }
            return response.toArray(new String[response.size()]);
        }
        // With the flag false the subscription's tags are returned without filtering.
        return this.subscription().getTags();
    }


}
