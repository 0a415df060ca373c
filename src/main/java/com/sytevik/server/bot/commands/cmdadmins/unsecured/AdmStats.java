/*
 * Admin "stats" command that writes the current bot's analytics into the output buffer: total
 * users, subscriber count and, when there are channel groups, a per-channel breakdown. command()
 * passes the bot id and params to run(), which reads only the bot id.
 */
package com.sytevik.server.bot.commands.cmdadmins.unsecured;

import com.sytevik.server.bot.analytics.AnalyticsController;
import com.sytevik.server.bot.commands.base.AdmBaseCommand;

import java.util.Map;

import org.taldaza.commons.util.FormatUtils;

public class AdmStats extends AdmBaseCommand {

    // region Fields

    public static final String NAME = "stats";

    // endregion

    // region Constructors

    public AdmStats() {
        super(NAME, false);
    }

    // endregion

    // region Overrides

    /**
     * parse user params
     */
    @Override
    public void command() throws Exception {
        run(super.botId(), super.params());
    }

    // endregion

    // region Private

    private void run(final String bot_id, final String[] params) {
        // The analytics source is looked up by the bot id that command() passes in.
        final AnalyticsController analytics = AnalyticsController.instance(bot_id);
        super.outBuf().add(FormatUtils.format("Total Users: %s", analytics.usersCount()));
        super.outBuf().add(FormatUtils.format("Max Subscribers (Active and Inactive): %s", analytics.subscribersCount()));
        final Map<String, Integer> group = analytics.subscribersGrouped();
        // With an empty map no third message is added, so the output has only the two totals.
        if (!group.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Total Active Subscribers per Channel:");
            // All channels go into one message, one line per channel, in the map's iteration
            // order; for example "Total Active Subscribers per Channel:\nA: 3\nB: 5".
            group.forEach((key, value) -> {
                sb.append("\n")
                .append(key)
                .append(": ")
                .append(value);
            });
            super.outBuf().add(sb.toString());
        }
    }

    // endregion

}
