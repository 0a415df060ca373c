package com.sytevik.server.bot.engine.utils;

import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDictionary;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.BeanUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.StringEscapeUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * A utility class that takes care on processing any expressions found on a {@link JsonItem} object.
 *
 * <p>The model should include any needed key representing an expression to evaluate.</p>
 */
public abstract class ExpressionSolver {

    /**
     * Caps nested resolution: a value that itself holds an expression is solved again at count +
     * 1, so at most 15 levels are expanded and a key that refers to itself stops there instead of
     * recursing forever.
     */
    private static final int MAX_DEEP = 15;
    /**
     * Text counts as an expression when it contains both markers anywhere, in any order, as
     * checked by isExpression.
     */
    private static final String PREF = "<%";
    private static final String SUF = "%>";

    /**
     * translate any expressions found into given object.
     *
     * @param item         the object model including any expressions.
     * @param lang         the language to use on translation.
     * @param dic          the dictionary associated to given bot to use on translation.
     * @param custom_model an optional model to use on translations.
     * @return the json object with all expressions transformed into real values.
     */
    public static JSONObject localize(JSONObject item,
                                      String lang,
                                      BotDictionary dic,
                                      Map<String, Object> custom_model) {
        // A null item or dictionary gives an empty object, never null.
        if (null != item && null != dic) {
            Locale locale = LocaleUtils.getLocaleByLang(lang);
            Properties props = dic.getProperties(locale);
            if (null != custom_model) {
                // Custom entries are put after the dictionary entries, so a custom key overrides a
                // dictionary key of the same name.
                props.putAll(custom_model);
            }
            // Deep mode is always on here, so dictionary values that contain expressions are
            // expanded too.
            return solve(item, props, true);
        }
        return new JSONObject();
    }

    /**
     * translate any expressions found into given array.
     *
     * @param item         the array model including any expressions.
     * @param lang         the language to use on translation.
     * @param dic          the dictionary associated to given bot to use on translation.
     * @param custom_model an optional model to use on translations.
     * @return the json array with all expressions transformed into real values.
     */
    public static JSONArray localize(JSONArray item,
                                     String lang,
                                     BotDictionary dic,
                                     Map<String, Object> custom_model) {
        if (null != item && null != dic) {
            Locale locale = LocaleUtils.getLocaleByLang(lang);
            Properties props = dic.getProperties(locale);
            if (null != custom_model) {
                props.putAll(custom_model);
            }
            return solve(item, props, true);
        }
        return new JSONArray();
    }

    /**
     * translate any expressions found into a string.
     *
     * @param text_with_expression the string including any expressions.
     * @param lang                 the language to use on translation.
     * @param dic                  the dictionary associated to given bot to use on translation.
     * @param custom_model         an optional model to use on translations.
     * @return the string with all expressions transformed into real values.
     */
    public static String localize(String text_with_expression,
                                  String lang,
                                  BotDictionary dic,
                                  Map<String, Object> custom_model) {
        // Text without both markers is returned unchanged and the dictionary is never read; null
        // text becomes "".
        if (isExpression(text_with_expression) && null != dic) {
            Locale locale = LocaleUtils.getLocaleByLang(lang);
            Properties props = dic.getProperties(locale);
            if (null != custom_model) {
                props.putAll(custom_model);
            }
            // values are escaped for JSON text by solve; a plain string takes them back as they are
            return StringEscapeUtils.unescapeJava(solve(text_with_expression, new JsonItem(props), true, 0));
        }
        return null != text_with_expression ? text_with_expression : "";
    }

    /**
     * Process all placeholders found on given object
     *
     * @param item the object to process.
     * @param map  the model to use.
     * @param deep if set to true process nested models.
     * @return the object with placeholders replaced with values.
     */
    public static JSONObject solve(JSONObject item, Map map, boolean deep) {
        if (null != item) {
            JsonItem jitem = new JsonItem(map);
            // The object is solved as JSON text and parsed back, so the replaced text must still
            // be valid JSON or the JSONObject constructor throws.
            String json = solve(item.toString(), jitem, deep, 0);
            return new JSONObject(json);
        }
        return new JSONObject();
    }

    /**
     * Process all placeholders found on given array
     *
     * @param item the array to process.
     * @param map  the model to use.
     * @param deep if set to true process nested models.
     * @return the array with placeholders replaced with values.
     */
    public static JSONArray solve(JSONArray item, Map map, boolean deep) {
        if (null != item) {
            // Passes the raw Map, so keys are looked up through BeanUtils.getValue unless the map
            // is a JsonItem or JSONObject, and a failed lookup inserts the key name itself.
            String json = solve(item.toString(), map, deep, 0);
            return new JSONArray(json);
        }
        return new JSONArray();
    }

    /**
     * Process all placeholders found on given string
     *
     * @param text_with_expression the string to process.
     * @param map                  the model to use.
     * @return the string with placeholders replaced with values.
     */
    public static String solve(String text_with_expression, Map map) {
        return solve(text_with_expression, new JsonItem(map), false, 0);
    }

    /**
     * Process all placeholders found on given string
     *
     * @param text_with_expression the string to process.
     * @param map                  the model to use.
     * @param deep                 if set to true process nested models.
     * @return the string with placeholders replaced with values.
     */
    public static String solve(String text_with_expression, Map map, boolean deep) {
        return solve(text_with_expression, new JsonItem(map), deep, 0);
    }

    /**
     * Process all placeholders found on given string
     *
     * @param text_with_expression the string to process.
     * @param model                the model to use.
     * @return the string with placeholders replaced with values.
     */
    public static String solve(String text_with_expression, JsonItem model) {
        return solve(text_with_expression, model, false, 0);
    }

    /**
     * Process all placeholders found on given string
     *
     * @param text_with_expression the string to process.
     * @param model                the model to use.
     * @param deep                 if set to true process nested models.
     * @return the string with placeholders replaced with values.
     */
    public static String solve(String text_with_expression, JsonItem model, boolean deep) {
        return solve(text_with_expression, model, deep, 0);
    }

    // tells if given string is an expression or not.
    private static boolean isExpression(String text) {
        return null != text && text.contains(PREF) && text.contains(SUF);
    }

    // solves all expressions with given model
    private static String solve(String text_with_expression, Map<String, Object> model, boolean deep, final int count) {
        // Stops once count reaches MAX_DEEP and returns the text with its remaining markers; text
        // without markers is returned as is, and null becomes "".
        if (MAX_DEEP > count && isExpression(text_with_expression)) {
            return FormatUtils.formatTemplate(
                    text_with_expression,
                    PREF,
                    SUF,
                    key -> {
                        // get value
                        Object raw_value = getValue(model, key);
                        // The value is escaped before the nested check, so a nested expression is
                        // found and solved on the escaped text.
                        String value = StringEscapeUtils.escapeJava(StringUtils.toString(raw_value));
                        if (deep) {
                            if (isExpression(value)) {
                                // Only deep mode solves a value again; passing count + 1 is what
                                // enforces MAX_DEEP.
                                return solve(value, model, true, count + 1);
                            } else {
                                return value;
                            }
                        } else {
                            return value;
                        }
                    });
        }
        return null != text_with_expression ? text_with_expression : "";
    }

    // solves all expressions with given model
    private static String solve(String text_with_expression, JsonItem model, boolean deep, final int count) {
        // Same rules as the Map variant; only the lookup goes through JsonItem.
        if (MAX_DEEP > count && isExpression(text_with_expression)) {
            return FormatUtils.formatTemplate(
                    text_with_expression,
                    PREF,
                    SUF,
                    key -> {
                        // get value
                        Object raw_value = getValue(model, key);
                        String value = StringEscapeUtils.escapeJava(StringUtils.toString(raw_value));
                        if (deep) {
                            if (isExpression(value)) {
                                return solve(value, model, true, count + 1);
                            } else {
                                return value;
                            }
                        } else {
                            return value;
                        }
                    });
        }
        return null != text_with_expression ? text_with_expression : "";
    }

    // get a value from given model
    private static Object getValue(Object model, String key) {
        // Lookup order: JsonItem, then JSONObject, then bean or map access.
        if (model instanceof JsonItem) {
            return ((JsonItem) model).get(key);
        } else if (model instanceof JSONObject) {
            return ((JSONObject) model).opt(key);
        } else {
            try {
                return BeanUtils.getValue(model, key);
            } catch (Throwable ignored) {
                // A failed bean lookup puts the key name itself in the output, so an unknown key
                // shows up as text instead of raising an error.
                return key;
            }
        }
    }

}
