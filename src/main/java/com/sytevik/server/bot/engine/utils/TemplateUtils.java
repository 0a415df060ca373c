/*
 * Fills "{{key}}" placeholders in template text from a dataset and converts values to and from
 * escapeJava form. Both merge methods hand the text to FormatUtils.formatTemplate with the "{{"
 * and "}}" markers. When a callback is given, a missing key becomes an empty string and a found
 * value is escaped first. unescape walks strings, JSON objects and JSON arrays to take that
 * escaping back.
 */
package com.sytevik.server.bot.engine.utils;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringEscapeUtils;
import org.taldaza.commons.util.StringUtils;

public class TemplateUtils
{

    // ::PRIVATE
    private static final String DATA_PREFIX = "{{";
    private static final String DATA_SUFFIX = "}}";

    /**
     * Each placeholder goes through the callback: a key absent from data gives "", and a present
     * value is turned to text with toString and then escaped, so a value holding JSON keeps its
     * quotes as escape sequences.
     */
    public static String mergeWithDataset(String text, JsonItem data)
    {
        // the data is a map of key and values, and each value could be anything, but mostly a String or a JSON data.
        return FormatUtils.formatTemplate(
                text,
                DATA_PREFIX,
                DATA_SUFFIX,
                key -> data.has(key) ? escape(data.get(key).toString()) : ""
        );
    }


    public static String mergeWithDataset(String text, Map<String, String> data)
    {
        // Only JSON text gets the escaping callback; other text is merged by passing the map
        // itself, with no escaping done here.
        return StringUtils.isJSON(text) ?
                FormatUtils.formatTemplate(
                        text,
                        DATA_PREFIX,
                        DATA_SUFFIX,
                        key -> data.containsKey(key) ? escape(data.get(key)) : ""
                ) :
                FormatUtils.formatTemplate(
                        text,
                        DATA_PREFIX,
                        DATA_SUFFIX,
                        data
                );
    }


    public static String escape(StringBuilder value)
    {
        return escape(value.toString());
    }


    public static String escape(String value)
    {
        return StringEscapeUtils.escapeJava(value);
    }

    public static <T> T unescape(T value)
    {
        if (value instanceof String)
        {
            return (T) StringEscapeUtils.unescapeJava((String) value);
        }
        else if (value instanceof JSONObject)
        {
            // Objects are changed in place and the same instance is returned, while arrays below
            // are copied into a new array instead.
            JSONObject item = (JSONObject) value;
            Set<String> keys = item.keySet();
            for (String key : keys)
            {
                item.put(key, unescape(item.opt(key)));
            }
            return value;
        }
        else if (value instanceof JSONArray)
        {
            JSONArray response = new JSONArray();
            JSONArray items = (JSONArray) value;
            for (int i = 0; i < items.length(); i++)
            {
                response.put(unescape(items.get(i)));
            }
            return (T) response;
        }
        // default
        return value;
    }

}
