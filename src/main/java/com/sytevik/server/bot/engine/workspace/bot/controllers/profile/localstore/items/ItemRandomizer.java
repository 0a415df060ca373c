/*
 * Keeps, for each seed, the last index handed out, stored in the user's local store through the
 * inherited get and add, and derives the next index from it. randomize reads the previous value
 * with last, chooses the next one by mode and stores it before returning, so each call depends on
 * the previous call for the same seed.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.items;

import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.BotUserLocalstore;

import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * Randomizer item persisted under "_randomizer" (one of BotUserLocalstore's special fields).
 * It remembers, for each seed (e.g. the hash of a list of alternatives), the last index given to
 * the user, so that the user sees the alternatives in turn (sequential mode) or in random order
 * without the same one twice in a row (any other mode).
 */
public class ItemRandomizer extends AbstractLocalstoreItem {

    // region fields

    public final static String KEY = "_randomizer";

    /**
     * Only 0 is sequential; every other mode value picks at random.
     */
    private final static int MODE_SEQUENTIAL = 0;

    // endregion

    // region constructors

    public ItemRandomizer(BotUserLocalstore store) {
        super(store);
    }

    public ItemRandomizer(BotUserLocalstore store,
                          JSONObject item) {
        super(store, item);
    }

    // endregion

    // region overrides

    @Override
    public String key() {
        // This must match the "_randomizer" entry in SPECIAL_FIELDS for the exclusion to apply.
        return ItemRandomizer.KEY;
    }

    // endregion

    // region public methods

    /**
     * Returns an index between min and max (both included) and stores it as the last one of the
     * seed. Sequential mode gives min, min+1, ... max, then min again; other modes pick at random,
     * never the last index when there is more than one choice.
     */
    public int randomize(final String seed, final int mode, final int min, final int max) {
        // min and max may come in either order, so 5 and 2 act as the range 2 to 5.
        final int low = Math.min(min, max);
        final int high = Math.max(min, max);
        // Integer.MIN_VALUE stands for no previous index and lies below any range.
        final int last = this.last(seed);
        final int value;
        if (low == high) {
            value = low;
        } else if (mode == MODE_SEQUENTIAL) {
            // With the range 0 to 3, no previous index gives 0, then 1, 2 and 3, and after 3 it
            // wraps to 0; a previous index outside the range also restarts at low.
            value = (last < low || last >= high) ? low : last + 1;
        } else {
            // nextInt excludes high, so this draws from one value fewer than the range holds.
            int rnd = ThreadLocalRandom.current().nextInt(low, high);
            // one choice less: values from the last one upwards shift by one
            if (last >= low && last <= high && rnd >= last) {
                // With the range 0 to 3 and a previous index of 1, the draws 0, 1 and 2 become 0,
                // 2 and 3, so 1 never repeats and each remaining value is equally likely.
                rnd++;
            } else if (last < low || last > high) {
                // Without a usable previous index the draw covers the whole range, high included.
                rnd = ThreadLocalRandom.current().nextInt(low, high + 1);
            }
            value = rnd;
        }
        super.add(seed, value);
        return value;
    }

    // endregion

    // region private methods

    private int last(final String seed) {
        try {
            final String value = super.get(seed);
            // A missing, empty or unparsable stored value reads as no previous index.
            return value.isEmpty() ? Integer.MIN_VALUE : Integer.parseInt(value.trim());
        } catch (Throwable t) {
            return Integer.MIN_VALUE;
        }
    }

    // endregion

}
