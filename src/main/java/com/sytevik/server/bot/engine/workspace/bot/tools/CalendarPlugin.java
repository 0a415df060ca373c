/*
 * Calendar helper for a bot whose methods accept values that may come from Nashorn scripts. It
 * returns today's, tomorrow's and yesterday's dates as strings in the default date pattern, and
 * parses day-slot text into Slot objects. Each Slot wraps a DaySlots parsed with the bot's locale
 * and forwards comparisons and selections to it. A comparison argument may be another Slot, a
 * DaySlots, a string or a script object; toDaySlot turns each into a DaySlots with the same locale
 * before delegating.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.DateUtils;
import org.taldaza.commons.util.DateWrapper;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.calendar.DaySlots;
import org.taldaza.ext.script.program.engines.javascript.utils.JavascriptConverter;

public class CalendarPlugin extends AbstractPlugin {

    // region Fields

    public final static String NAME = "calendar";

    private static final String DEFAULT_PATTERN = DateWrapper.DATEFORMAT_DEFAULT;

    // endregion

    // region Constructors

    public CalendarPlugin(final Bot bot) {
        super(bot);
    }

    // endregion

    // region IPlugin

    // region Dates

    public String today(){
        final Date date = DateUtils.now();
        return FormatUtils.formatDate(date, DEFAULT_PATTERN);
    }

    public String tomorrow(){
        // 5: day unit (Calendar.DATE)
        final Date date = DateUtils.postpone(DateUtils.now(), 5, 1);
        return FormatUtils.formatDate(date, DEFAULT_PATTERN);
    }

    public String yesterday(){
        // Uses the same postponement as tomorrow() but with an offset of -1, so the date steps
        // back one day from now.
        final Date date = DateUtils.postpone(DateUtils.now(), 5, -1);
        return FormatUtils.formatDate(date, DEFAULT_PATTERN);
    }

    /**
     * The locale is read from the bot at call time, so the Slot keeps the locale the bot had when
     * the Slot was created.
     */
    public Slot slot(final String text){
        return new Slot(super.bot().locale(), text);
    }

    // endregion

    public static class Slot {

        // region Fields

        private final DaySlots _slot;
        private final Locale _locale;

        // endregion

        // region Constructors

        Slot(final Locale locale, final String text){
            _locale = locale;
            // The locale is kept as a field because toDaySlot builds new DaySlots for string and
            // script arguments, and those must use the same locale as this slot.
            _slot = new DaySlots(locale).parse(text);
        }

        // endregion

        // region DaySlots

        @Override
        public String toString() {
            return _slot.toString();
        }

        public JSONObject json(){
            return _slot.json();
        }

        public Map<String, Object> map(){
            return _slot.map();
        }

        public boolean isValid(){
            return _slot.isValid();
        }

        public int dayOfWeek(){
            return _slot.dayOfWeek();
        }

        @Override
        public boolean equals(final Object other) {
            // Equality is decided by the wrapped DaySlots after conversion, so a Slot can equal a
            // plain string that parses to the same slots.
            return _slot.equals(toDaySlot(other));
        }

        public int match(final Object other){
            return _slot.match(toDaySlot(other));
        }

        public boolean insideOf(final Object other){
            return _slot.insideOf(toDaySlot(other));
        }

        public boolean outsideOf(final Object other){
            return _slot.outsideOf(toDaySlot(other));
        }

        public JSONArray selectInside(final Object other){
            return _slot.selectInside(toDaySlot(other));
        }

        public JSONArray selectOuside(final Object other){
            return _slot.selectOuside(toDaySlot(other));
        }

        /**
         * Converts the argument by type, in this order: another Slot hands over its DaySlots, a
         * DaySlots is used as it is, a string is parsed, and a script object is first turned into
         * JSON and then parsed from its text. Any other type, null, or any exception during
         * parsing yields an unparsed DaySlots created for this locale. A bad argument is therefore
         * compared against that instead of raising an error.
         */
        private DaySlots toDaySlot(Object item){
            try {
                if (item instanceof Slot) {
                    return ((Slot) item)._slot;
                } else if (item instanceof DaySlots) {
                    return (DaySlots) item;
                } else if (item instanceof String) {
                    return DaySlots.create(_locale).parse((String) item);
                } else if (item instanceof ScriptObjectMirror) {
                    Object jitem = JavascriptConverter.toJSON((ScriptObjectMirror) item);
                    return DaySlots.create(_locale).parse(jitem.toString());
                }
            } catch (Throwable e) {
            }
            return DaySlots.create(_locale);
        }

        // endregion
    }

    // endregion

}
