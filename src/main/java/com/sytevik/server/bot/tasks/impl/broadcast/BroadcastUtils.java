/*
 * Helpers for scheduled broadcasts. isReadyToSend decides from a unit and a list of frequency
 * entries whether a broadcast is due now. setBroadcast stores a new broadcast stamped with the
 * current date and time. For unit day, each listed time is compared to now within a 60-minute
 * threshold. For unit month, the first listed day is compared to today's day of the month. The
 * class is held as a lazily created singleton.
 */
package com.sytevik.server.bot.tasks.impl.broadcast;

import com.sytevik.server.persistence.global.tasks.model.ModelTaskBroadcast;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskBroadcast;

import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.FormatUtils;

public class BroadcastUtils {

    private static final String UNIT_DAY = "day";
    private static final String UNIT_MONTH = "month";
    private static final String UNIT_MONTH_LAST = "last";
    /**
     * This is the window in minutes passed to DateUtils.isWithinThreashold for each daily time
     * entry.
     */
    private static final int EXPIRATION_THREASHOLD_MINUTES = 60;

    private BroadcastUtils() {
        // do nothing
    }

    // ------------------------------------------------------------------------
    //                      public
    // ------------------------------------------------------------------------

    public boolean isReadyToSend(final String unit, final Collection<String> frequency) {
        // An empty frequency means no restriction, so the broadcast is always ready. The unit is
        // then matched ignoring case, and any unit other than day or month is never ready.
        if (frequency.isEmpty()) return true;

        final Date now = DateUtils.now();
        if (unit.equalsIgnoreCase(UNIT_DAY)) {
            return isReadyToSendDaily(frequency, now);
        } else if (unit.equalsIgnoreCase(UNIT_MONTH)) {
            return isReadyToSendMonthly(frequency, now);
        } else {
            return false;
        }
    }

    public void setBroadcast(final String bot_id, final String[] tags, final JSONArray message) throws Exception{
        Date now = DateUtils.now();
        // Date and time are stored as separate yyyyMMdd and HH:mm:ss strings, both taken from the
        // same now value so they describe one instant.
        String sched_date = FormatUtils.formatDate(now,"yyyyMMdd");
        String sched_time = FormatUtils.formatDate(now,"HH:mm:ss");

        ModelTaskBroadcast entity = new ModelTaskBroadcast();
        entity.botId(bot_id);
        entity.schedTime(sched_time);
        entity.schedDate(sched_date);
        entity.tags(tags);
        entity.message(message);
        ServiceTaskBroadcast.instance().upsert(entity);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static boolean isReadyToSendDaily(Collection<String> frequency, Date now) {
        for (String time : frequency) {
            // The first time that falls within the threshold makes the broadcast ready; if no
            // listed time matches, it is not ready.
            if (DateUtils.isWithinThreashold(time, now, EXPIRATION_THREASHOLD_MINUTES)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isReadyToSendMonthly(Collection<String> frequency, Date now) {
        // Days beyond the month's length are clamped to the last day. For example, in a 30-day
        // month an entry of 31 becomes 30 and matches on day 30, while an entry of last matches
        // when today is at least 30.
        int max_days_month = DateUtils.getActualMaximumDayOfMonth(now);
        int day_now = DateUtils.getDayOfMonth(now);
        for (String day : frequency) {
            if (day.equalsIgnoreCase(UNIT_MONTH_LAST)) {
                return (day_now >= max_days_month);
            }

            int iday = ConversionUtils.toInteger(day);
            // Entries that convert to a value below 1 count as ready on any day.
            if (iday < 1) return true;

            if ((iday > max_days_month ? max_days_month : iday) == day_now) {
                return true;
            }

            // Only the first frequency entry is ever examined; the loop ends after it whether or
            // not it matched.
            break; // HACK ONLY ONE SCHEDULE
        }
        return false;
    }

    // ------------------------------------------------------------------------
    //                      S T A T I C
    // ------------------------------------------------------------------------

    private static BroadcastUtils __instance = null;

    public static BroadcastUtils instance() {
        if (null == __instance) {
            __instance = new BroadcastUtils();
        }
        return __instance;
    }

}
