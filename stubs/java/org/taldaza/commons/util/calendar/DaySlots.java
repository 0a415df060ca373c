package org.taldaza.commons.util.calendar;

import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.JsonWrapper;
import org.taldaza.commons.util.StringUtils;

/**
 * Stand-in for the maker's library class (not served anywhere): a day of the week with time slots, parsed from text
 * such as "monday 9:00-12:30, 15-18" (day names in the given locale or in English) or from its own JSON form, and
 * compared with other slots, written from the project's callers.
 * <p>
 * Days are numbered 1 (Monday) to 7 (Sunday); 0 means any day. A day without times covers the whole day.
 */
public class DaySlots {

    private static final int DAY_MINUTES = 24 * 60;
    private static final Pattern RANGE = Pattern.compile("^(\\d{1,2})(?:[:.h](\\d{2}))?-(\\d{1,2})(?:[:.h](\\d{2}))?$");
    private static final Pattern TIME = Pattern.compile("^(\\d{1,2})(?:[:.h](\\d{2}))?$");

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final Locale _locale;
    private final List<int[]> _slots = new ArrayList<>();
    private int _day;
    private boolean _valid;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public DaySlots(final Locale locale) {
        _locale = null != locale ? locale : Locale.getDefault();
    }

    public static DaySlots create(final Locale locale) {
        return new DaySlots(locale);
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Reads value (text or the JSON that json() gives) into this object, replacing what it held; returns this.
     * Text that cannot be read leaves the object not valid.
     */
    public DaySlots parse(final String value) {
        _slots.clear();
        _day = 0;
        _valid = false;
        if (!StringUtils.hasText(value)) {
            return this;
        }
        final String text = value.trim();
        try {
            if (StringUtils.isJSONObject(text)) {
                _valid = parseJson(new JSONObject(text));
            } else if (StringUtils.isJSONArray(text)) {
                _valid = parseSlots(new JSONArray(text));
            } else {
                _valid = parseText(text);
            }
        } catch (RuntimeException e) {
            _valid = false;
        }
        if (_valid && _slots.isEmpty()) {
            if (_day > 0) {
                _slots.add(new int[]{0, DAY_MINUTES});
            } else {
                _valid = false;
            }
        }
        if (!_valid) {
            _slots.clear();
            _day = 0;
        }
        return this;
    }

    public boolean isValid() {
        return _valid;
    }

    /**
     * 1 (Monday) to 7 (Sunday); 0 when no day was given.
     */
    public int dayOfWeek() {
        return _day;
    }

    /**
     * How many of this object's slots overlap a slot of other (0 when the days differ or either is not valid).
     */
    public int match(final DaySlots other) {
        if (!comparable(other)) {
            return 0;
        }
        int count = 0;
        for (final int[] slot : _slots) {
            if (overlapsAny(slot, other)) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when every slot of this object lies within a slot of other, on a compatible day.
     */
    public boolean insideOf(final DaySlots other) {
        if (!comparable(other)) {
            return false;
        }
        for (final int[] slot : _slots) {
            if (!insideAny(slot, other)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no slot of this object overlaps a slot of other (always true for different days).
     */
    public boolean outsideOf(final DaySlots other) {
        return match(other) == 0 && (_valid && null != other && other._valid);
    }

    /**
     * This object's slots that lie within a slot of other (as json() writes slots).
     */
    public JSONArray selectInside(final DaySlots other) {
        final JSONArray result = new JSONArray();
        if (comparable(other)) {
            for (final int[] slot : _slots) {
                if (insideAny(slot, other)) {
                    result.put(slotJson(slot));
                }
            }
        }
        return result;
    }

    /**
     * This object's slots that overlap no slot of other (all of them for different days).
     */
    public JSONArray selectOuside(final DaySlots other) {
        final JSONArray result = new JSONArray();
        if (_valid && null != other && other._valid) {
            final boolean same_day = comparable(other);
            for (final int[] slot : _slots) {
                if (!same_day || !overlapsAny(slot, other)) {
                    result.put(slotJson(slot));
                }
            }
        }
        return result;
    }

    /**
     * {"valid":bool, "day":n, "day_name":"...", "slots":[{"from":"HH:mm","to":"HH:mm"}, ...]} (a new object).
     */
    public JSONObject json() {
        final JSONObject result = new JSONObject();
        result.put("valid", _valid);
        result.put("day", _day);
        result.put("day_name", dayName(_day));
        final JSONArray slots = new JSONArray();
        for (final int[] slot : _slots) {
            slots.put(slotJson(slot));
        }
        result.put("slots", slots);
        return result;
    }

    public Map<String, Object> map() {
        return JsonWrapper.toMap(this.json());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(dayName(_day));
        for (int i = 0; i < _slots.size(); i++) {
            sb.append(i == 0 ? (sb.length() > 0 ? " " : "") : ", ");
            sb.append(time(_slots.get(i)[0])).append('-').append(time(_slots.get(i)[1]));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DaySlots)) {
            return false;
        }
        final DaySlots o = (DaySlots) other;
        if (_valid != o._valid || _day != o._day || _slots.size() != o._slots.size()) {
            return false;
        }
        for (int i = 0; i < _slots.size(); i++) {
            if (_slots.get(i)[0] != o._slots.get(i)[0] || _slots.get(i)[1] != o._slots.get(i)[1]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = Objects.hash(_valid, _day);
        for (final int[] slot : _slots) {
            hash = 31 * hash + slot[0] * DAY_MINUTES + slot[1];
        }
        return hash;
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private boolean comparable(final DaySlots other) {
        return _valid && null != other && other._valid && (_day == 0 || other._day == 0 || _day == other._day);
    }

    private static boolean overlapsAny(final int[] slot, final DaySlots other) {
        for (final int[] o : other._slots) {
            final boolean point = slot[0] == slot[1];
            if (point ? (slot[0] >= o[0] && slot[0] <= o[1]) : (slot[0] < o[1] && o[0] < slot[1])) {
                return true;
            }
        }
        return false;
    }

    private static boolean insideAny(final int[] slot, final DaySlots other) {
        for (final int[] o : other._slots) {
            if (slot[0] >= o[0] && slot[1] <= o[1]) {
                return true;
            }
        }
        return false;
    }

    private boolean parseJson(final JSONObject json) {
        if (json.has("valid") && !json.optBoolean("valid", true)) {
            return false;
        }
        final Object day = json.opt("day");
        if (day instanceof Number) {
            _day = ((Number) day).intValue();
        } else if (day instanceof String && StringUtils.hasText((String) day)) {
            _day = dayOf((String) day);
            if (_day == 0) {
                return false;
            }
        }
        if (_day < 0 || _day > 7) {
            return false;
        }
        final Object slots = json.opt("slots");
        return !(slots instanceof JSONArray) || parseSlots((JSONArray) slots);
    }

    private boolean parseSlots(final JSONArray slots) {
        for (final Object item : slots) {
            final int[] slot;
            if (item instanceof JSONObject) {
                final JSONObject json = (JSONObject) item;
                final int from = minutes(json.optString("from"));
                final int to = json.has("to") ? minutes(json.optString("to")) : from;
                slot = (from < 0 || to < 0) ? null : new int[]{from, to};
            } else {
                slot = range(String.valueOf(item).replaceAll("\\s*-\\s*", "-").trim());
            }
            if (null == slot || slot[1] < slot[0]) {
                return false;
            }
            _slots.add(slot);
        }
        return true;
    }

    private boolean parseText(final String text) {
        final String clean = text.replaceAll("\\s*-\\s*", "-");
        for (final String token : StringUtils.split(clean, new String[]{" ", ",", ";", "\t", "\n"})) {
            final int day = dayOf(token);
            if (day > 0) {
                if (_day > 0 && _day != day) {
                    return false; // one day only
                }
                _day = day;
                continue;
            }
            final int[] slot = range(token);
            if (null == slot || slot[1] < slot[0]) {
                return false;
            }
            _slots.add(slot);
        }
        return true;
    }

    private static int[] range(final String token) {
        Matcher m = RANGE.matcher(token);
        if (m.matches()) {
            final int from = minutes(m.group(1), m.group(2));
            final int to = minutes(m.group(3), m.group(4));
            return (from < 0 || to < 0) ? null : new int[]{from, to};
        }
        m = TIME.matcher(token);
        if (m.matches()) {
            final int at = minutes(m.group(1), m.group(2));
            return at < 0 ? null : new int[]{at, at};
        }
        return null;
    }

    private static int minutes(final String text) {
        final Matcher m = TIME.matcher(null != text ? text.trim() : "");
        return m.matches() ? minutes(m.group(1), m.group(2)) : -1;
    }

    private static int minutes(final String hours, final String mins) {
        final int h = Integer.parseInt(hours);
        final int m = null != mins ? Integer.parseInt(mins) : 0;
        if (h > 24 || m > 59 || (h == 24 && m > 0)) {
            return -1;
        }
        return h * 60 + m;
    }

    private static String time(final int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    private static JSONObject slotJson(final int[] slot) {
        final JSONObject result = new JSONObject();
        result.put("from", time(slot[0]));
        result.put("to", time(slot[1]));
        return result;
    }

    // day number (1 Monday .. 7 Sunday) of a day name in the locale or in English, full or short; 0 if none
    private int dayOf(final String token) {
        final String name = plain(token);
        if (name.isEmpty()) {
            return 0;
        }
        for (final Locale locale : new Locale[]{_locale, Locale.ENGLISH}) {
            final DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
            final String[] full = symbols.getWeekdays();
            final String[] brief = symbols.getShortWeekdays();
            for (int i = 1; i < full.length; i++) {
                if (name.equals(plain(full[i])) || name.equals(plain(brief[i]))) {
                    return i == 1 ? 7 : i - 1;
                }
            }
        }
        return 0;
    }

    private String dayName(final int day) {
        if (day < 1 || day > 7) {
            return "";
        }
        final int calendar_day = day == 7 ? 1 : day + 1;
        return DateFormatSymbols.getInstance(_locale).getWeekdays()[calendar_day];
    }

    private static String plain(final String text) {
        if (null == text) {
            return "";
        }
        final String decomposed = Normalizer.normalize(text.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").replaceAll("\\.$", "");
    }
}
