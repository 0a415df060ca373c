/*
 * Turns broadcast subscription on or off for the bot's user profile. run stores the bot and reads
 * its profile. When both the profile and its subscription exist, it dispatches subscribe or
 * unsubscribe to a method that enables or disables that subscription. Each method first checks
 * that the profile's user model exists and has a channel, then writes one confirmation or failure
 * line to the shared output list. Unknown actions write nothing, and any throwable becomes an
 * Error line instead of propagating.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl.extended;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotUserProfile;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.subscriptions.BotUserSubscription;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import java.util.List;

import org.taldaza.commons.util.ExceptionUtils;
import org.taldaza.commons.util.FormatUtils;

public class XmdBroadcast extends BaseXmd {

    // region Fields

    public static final String NAME = "broadcast";

    private static final String ACTION_SUBSCRIBE = "subscribe";
    private static final String ACTION_UNSUBSCRIBE = "unsubscribe";


    /**
     * Set at the start of every run; the extended command creates a new instance per call.
     */
    private Bot _bot;

    // endregion

    // region Ctor

    public XmdBroadcast(final List<String> outBuf) {
        super(NAME, outBuf);
    }

    // endregion

    // region implementation

    @Override
    public void run(final Bot bot, final String action, final String[] params) {
        _bot = bot;
        try {
            final BotUserProfile profile = _bot.userProfile();
            if (null != profile && null != profile.subscription()) {

                // check azioni
                if (action.equals(ACTION_SUBSCRIBE)) {
                    subscribe(profile, params);
                } else if (action.equals(ACTION_UNSUBSCRIBE)) {
                    unsubscribe(profile, params);
                }
            } else {
                super.outBuf().add("Error: Profile should not be NULL.");
            }
        } catch (Throwable t) {
            // Failures before or during dispatch surface only as this output line, with the text
            // from ExceptionUtils.getRealMessage.
            super.outBuf().add("Error: " + ExceptionUtils.getRealMessage(t));
        }
    }

    /**
     * params is not read; only the profile obtained in run is changed.
     */
    private void subscribe(final BotUserProfile profile, final String[] params) throws Exception {
        try {
            final ModelUser user = profile.profile();
            // A user without a channel is reported as an invalid model and left unchanged, and a
            // null user prints NULL in place of the model.
            if (null != user && user.hasChannel()) {
                final BotUserSubscription subscription = profile.subscription();
                subscription.setEnabled(true);
                // The line quotes the model's first and last name, as in 'First Last' subscribed.
                super.outBufAdd(FormatUtils.format("'%s %s' subscribed.", profile.profile().firstName(), profile.profile().lastName()));
            } else {
                super.outBufAdd(FormatUtils.format("Nothing done, found invalid model: %s", null != user ? user.toString() : "NULL"));
            }
        } catch (Throwable t) {
            // Errors here are rendered by outBufAdd(Throwable), so run's own catch never sees
            // them.
            super.outBufAdd(t);
        }
    }

    /**
     * Mirrors subscribe with the flag set to false; the unsubscribed line is written whenever the
     * model check passes, whatever the previous state.
     */
    private void unsubscribe(final BotUserProfile profile, final String[] params) throws Exception {
        try {
            final ModelUser user = profile.profile();
            if (null != user && user.hasChannel()) {
                final BotUserSubscription subscription = profile.subscription();
                subscription.setEnabled(false);
                super.outBufAdd(FormatUtils.format("'%s %s' unsubscribed.", profile.profile().firstName(), profile.profile().lastName()));
            } else {
                super.outBufAdd(FormatUtils.format("Nothing done, found invalid model: %s", null != user ? user.toString() : "NULL"));
            }
        } catch (Throwable t) {
            super.outBufAdd(t);
        }
    }

    // endregion

}
