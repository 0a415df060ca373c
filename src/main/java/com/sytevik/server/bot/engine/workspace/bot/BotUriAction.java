/*
 * Represents an action parsed from a parameter map, such as one built from a URI query. The keys
 * "action", "mode" and "target" become fields, and all other entries are copied into _params.
 * Predicates compare action and mode with fixed lowercase words to classify the request, and the
 * typed getters read the remaining parameters through conversion helpers. Only the target can
 * change after construction.
 */
package com.sytevik.server.bot.engine.workspace.bot;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.StringUtils;

public class BotUriAction {

    public static final String ACTION = "action";
    public static final String MODE = "mode";
    public static final String TARGET = "target";
    // =========================================================================
    // mode
    private static final String MODE_RESET = "reset";
    private static final String MODE_NEXT = "next";
    private static final String MODE_PREV = "prev";
    private static final String MODE_ON = "on";
    private static final String MODE_OFF = "off";
    // =========================================================================
    // action
    private static final String ACTION_FILTER = "filter";
    private static final String ACTION_SUBSCRIPTION = "subscription";
    private static final String ACTION_LOCALSTORE = "localstore";
    private static final String ACTION_SWITCH = "switch";
    private static final String ACTION_NEXT = "next";
    private static final String ACTION_PREV = "prev";
    // =========================================================================
    // property
    private final String _action;
    private final String _mode;
    private final Map<String, Object> _params;
    private String _target;
    private String _key;

    // =========================================================================
    // PUBLIC
    // =========================================================================

    public BotUriAction() {
        super();
        _params = new HashMap<>();
        // The no-argument form yields an invalid action with no mode, target or parameters.
        _action = _mode = "";
        _target = "";
    }

    public BotUriAction(Map<String, Object> params) {
        super();
        _params = new HashMap<>();
        // A missing key yields ""; a key present with a non-String value makes the cast throw
        // ClassCastException.
        _action = (params.containsKey(ACTION) ? (String) params.get(ACTION) : "");
        _mode = (params.containsKey(MODE) ? (String) params.get(MODE) : "");
        _target = (params.containsKey(TARGET) ? (String) params.get(TARGET) : "");
        // Copies only the non-reserved entries, so params() never contains action, mode or target.
        init(params);
    }

    // =========================================================================
    // GETTER
    // =========================================================================

    public Map<String, Object> params() {
        return _params;
    }

    public Object get(String name) {
        // The name is lowercased before lookup while keys are stored as given, so only lowercase
        // keys are found; a blank name returns "" rather than null.
        return (StringUtils.hasText(name) ? _params.get(name.toLowerCase()) : "");
    }

    public String getString(String name) {
        return StringUtils.toString(get(name));
    }

    public boolean getBoolean(String name) {
        return ConversionUtils.toBoolean(get(name));
    }

    public int getInteger(String name) {
        return ConversionUtils.toInteger(get(name));
    }

    public double getDouble(String name) {
        return ConversionUtils.toDouble(get(name));
    }

    // =========================================================================
    // ACTION/MODE HANDLERS
    // =========================================================================

    public boolean isValid() {
        // Only the action is required; mode and target may be blank.
        return StringUtils.hasText(_action);
    }

    public ActionType type() {
        // Actions "next" and "prev", like any unknown word, give ActionType.None; the comparisons
        // are case-sensitive.
        if (isActionFilter()) {
            return ActionType.Filter;
        }
        if (isActionSubscription()) {
            return ActionType.Subscription;
        }
        if (isActionLocalstore()) {
            return ActionType.Localstore;
        }
        if (isActionSwitch()) {
            return ActionType.Switch;
        }
        return ActionType.None;
    }

    public boolean isActionFilter() {
        return (null != _action) && _action.equals(ACTION_FILTER);
    }

    public boolean isActionSubscription() {
        return (null != _action) && _action.equals(ACTION_SUBSCRIPTION);
    }

    public boolean isActionLocalstore() {
        return (null != _action) && _action.equals(ACTION_LOCALSTORE);
    }

    public boolean isActionSwitch() {
        return (null != _action) && _action.equals(ACTION_SWITCH);
    }

    public boolean isModeReset() {
        return _mode.equals(MODE_RESET);
    }

    /**
     * check for next mode
     * : next mode === action next
     */
    public boolean isNext() {
        // True for action "next" or for mode "next" with any action, e.g. action "filter" with
        // mode "next".
        return _action.equals(ACTION_NEXT) || _mode.equals(MODE_NEXT);
    }

    /**
     * check for prev mode
     * : prev mode === action prev
     */
    public boolean isPrev() {
        return _action.equals(ACTION_PREV) || _mode.equals(MODE_PREV);
    }

    /**
     * resolve on/off mode
     * : subscription has an implicit mode
     */
    public boolean isModeOn() {
        // A subscription with a blank mode counts as on; with mode "off", isModeOn is false and
        // isModeOff is true.
        return (!StringUtils.hasText(_mode) && isActionSubscription()) || _mode.equals(MODE_ON);
    }

    public boolean isModeOff() {
        return _mode.equals(MODE_OFF);
    }

    /**
     * return true when a target is set
     */
    public boolean hasTarget() {
        return StringUtils.hasText(_target);
    }

    /**
     * gets the target
     */
    public String target() {
        return _target;
    }

    /**
     * sets the target
     */
    public BotUriAction target(final String value) {
        // The only setter; it returns this so calls can be chained.
        _target = value;
        return this;
    }

    // =========================================================================
    // PRIVATE
    // =========================================================================

    private void init(Map<String, Object> params) {
        params.forEach((key, value) -> {
            // Reserved keys are left out so _params holds only extra arguments.
            if (!ACTION.equals(key) && !MODE.equals(key) && !TARGET.equals(key)) {
                _params.put(key, value);
            }
        });
    }

    // =========================================================================
    // STATIC
    // =========================================================================

    public static boolean isValid(Map<String, Object> params) {
        // A null map or a non-String action value throws inside the try and is reported as false.
        try {
            return params.containsKey(ACTION) && StringUtils.hasText((String) params.get(ACTION));
        } catch (Throwable t) {
            return false;
        }
    }

    // =========================================================================
    // NESTED CLASSES
    // =========================================================================

    public enum ActionType {None, Filter, Subscription, Localstore, Switch}

}
