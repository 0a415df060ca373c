/*
 * Lets an authorized user manage a bot: grant or revoke administrator rights, start indexing of a
 * configured web site, and register or unregister the bot with the indexer and program schedulers.
 * run refuses every action unless the bot's current user profile exists and has a subscription.
 * authorize and reindex catch their own failures and report them through outBufAdd. So the outer
 * catch in run mainly sees errors from the scheduler calls.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl.extended.adminbot;

import com.sytevik.server.bot.commands.cmdsystem.impl.extended.BaseXmd;
import com.sytevik.server.bot.engine.ai.learn.sources.web.WebSiteManager;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotUserProfile;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskSchedIndexer;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskSchedProgram;
import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storebot.service.ServiceSettings;
import com.sytevik.server.persistence.storebot.service.ServiceUser;

import java.util.List;

import org.taldaza.commons.util.ExceptionUtils;
import org.taldaza.commons.util.FormatUtils;

public class XmdAdminBot extends BaseXmd {

    public static final String NAME = "adminbot";
    // -- commands
    private static final String ACTION_AUTH = "auth";
    private static final String ACTION_REINDEX = "reindex";
    private static final String ACTION_REINDEX_ON = "reindex_on";
    private static final String ACTION_REINDEX_ON_PREMIUM = "reindex_on_premium";
    private static final String ACTION_REINDEX_ON_INSTANT = "reindex_on_instant";
    private static final String ACTION_REINDEX_OFF = "reindex_off";
    private static final String ACTION_PROGRAM_ON = "program_on";
    private static final String ACTION_PROGRAM_ON_PREMIUM = "program_on_premium";
    private static final String ACTION_PROGRAM_ON_INSTANT = "program_on_instant";
    private static final String ACTION_PROGRAM_OFF = "program_off";

    // -- properties
    private Bot _bot;


    // -- constructors

    public XmdAdminBot(List<String> outBuf) {
        super(NAME, outBuf);
    }

    // -- public

    @Override
    public void run(Bot bot, String action, String[] params) {
        // -- local properties
        _bot = bot;

        try {
            // -- check access
            BotUserProfile profile = _bot.userProfile();
            // This check gates all actions alike; failing it writes one error line and runs
            // nothing.
            if (null != profile && null != profile.subscription()) {
                // -- exec command
                if (action.equals(ACTION_AUTH)) {
                    this.authorize(profile, params);
                } else if (action.equals(ACTION_REINDEX)) {
                    this.reindex(profile, params);
                } else if (action.equals(ACTION_REINDEX_ON)) {
                    // The reindex_on variants first try reindex, then register the bot with the
                    // indexer scheduler whatever reindex reported, since reindex swallows its own
                    // errors. They differ only in the number passed to addBot: 60, 30 or 3.
                    this.reindex(profile, params);
                    ServiceTaskSchedIndexer.instance().addBot(bot.id(), 60);
                } else if (action.equals(ACTION_REINDEX_ON_PREMIUM)) {
                    this.reindex(profile, params);
                    ServiceTaskSchedIndexer.instance().addBot(bot.id(), 30);
                } else if (action.equals(ACTION_REINDEX_ON_INSTANT)) {
                    this.reindex(profile, params);
                    ServiceTaskSchedIndexer.instance().addBot(bot.id(), 3);
                } else if (action.equals(ACTION_REINDEX_OFF)) {
                    ServiceTaskSchedIndexer.instance().removeBot(bot.id());
                } else if (action.equals(ACTION_PROGRAM_ON)) {
                    // The program actions read no parameters and only register or unregister the
                    // bot id with the program scheduler, passing 60, 30 or 3 like the indexer
                    // variants.
                    ServiceTaskSchedProgram.instance().addBot(bot.id(), 60);
                } else if (action.equals(ACTION_PROGRAM_ON_PREMIUM)) {
                    ServiceTaskSchedProgram.instance().addBot(bot.id(), 30);
                } else if (action.equals(ACTION_PROGRAM_ON_INSTANT)) {
                    ServiceTaskSchedProgram.instance().addBot(bot.id(), 3);
                } else if (action.equals(ACTION_PROGRAM_OFF)) {
                    ServiceTaskSchedProgram.instance().removeBot(bot.id());
                }
            } else {
                super.outBuf().add("Error: Profile should not be NULL.");
            }

        } catch (Throwable t) {
            super.outBuf().add("Error: " + ExceptionUtils.getRealMessage(t));
        }

    }

    // -- private

    private ModelUser getProfile(final String account_id) {
        // Looks the account id up in this bot's user store; authorize reports a null result as not
        // found.
        final ServiceUser srvc = ServiceUser.instance(_bot.id());
        return srvc.lookUpById(account_id);
    }

    private void authorize(final BotUserProfile profile, final String[] params) throws Exception {
        try {
            if (params.length == 2) {
                // -- get account id
                final String account_id = params[0];
                // Only "on", in any letter case, grants; every other value revokes, so "off" and
                // "yes" both remove the user.
                final boolean auth = params[1].equalsIgnoreCase("on");
                // -- get full profile data from account id
                ModelUser user = account_id.equalsIgnoreCase("current") ? profile.profile() : this.getProfile(account_id);
                if (null != user) {
                    // Administrator rights are stored in this bot's settings under the user's key,
                    // not under the account id that was given.
                    final String user_id = user.key();
                    // -- manage administrator
                    final ServiceSettings srvc = ServiceSettings.instance(_bot.id());
                    if (auth) {
                        srvc.addAdministrator(user_id);
                        super.outBufAdd(FormatUtils.format("'%s %s' authorized to admin the bot.",
                                user.firstName(), user.lastName()));
                    } else {
                        srvc.removeAdministrator(user_id);
                        super.outBufAdd(FormatUtils.format("'%s %s' removed authorization to admin the bot.",
                                user.firstName(), user.lastName()));
                    }
                } else {
                    super.outBufAdd(FormatUtils.format("Nothing done, user not found from account id: %s", account_id));
                }
            } else {
                super.outBuf().add("Error: Missing parameters.");
            }
        } catch (Throwable t) {
            // Failures are written to the buffer here instead of being rethrown, so run carries on
            // as if the call succeeded.
            super.outBufAdd(t);
        }
    }

    private void reindex(final BotUserProfile profile, final String[] params) throws Exception {
        try {
            // -- check if the bot can start collecting knowledge
            final String bot_id = _bot.id();

            if (params.length == 1) {
                final String site_url = params[0];
                // The URL only gates the action: it must be listed in the bot's knowledge base. If
                // it is, the bot's whole indexer is started, not an indexer for that site alone.
                if (_bot.config().knowledgeBase().hasSite(site_url)) {
                    // -- collect
                    WebSiteManager.instance().indexer(bot_id).startIndexing();
                    // -- output
                    super.outBufAdd(
                            FormatUtils.format("Started indexing: %s", site_url)
                    );

                } else {
                    super.outBufAdd(
                            FormatUtils.format("Nothing done, this bot cannot indicize: %s", site_url)
                    );
                }

            } else {
                // Any count other than exactly one URL gives this line, including extra
                // parameters.
                super.outBuf().add("Error: Missing parameters.");
            }
        } catch (Throwable t) {
            super.outBufAdd(t);
        }
    }

}
