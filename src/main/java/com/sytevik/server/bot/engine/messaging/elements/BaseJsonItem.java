/*
 * Wraps a JSON item so that String values written through put, putValue or putValueNotEmpty are
 * first passed through TemplateUtils.unescape. Values of any other type go to the parent
 * unchanged, so later reads of those keys return the processed text for strings only.
 */
package com.sytevik.server.bot.engine.messaging.elements;

import com.sytevik.server.bot.engine.utils.TemplateUtils;

import org.taldaza.commons.util.JsonItem;

public class BaseJsonItem extends JsonItem {

    // region CTOR

    public BaseJsonItem() {
    }

    public BaseJsonItem(final Object item) {
        super(item);
    }

    // endregion

    // region BaseItem

    @Override
    public JsonItem put(final String key, final Object raw_value) {
        // The instanceof test is false for null, so a null value skips unescape and takes the
        // plain parent call below.
        if (raw_value instanceof String) {
            return super.put(key, TemplateUtils.unescape((String) raw_value));
        }
        return super.put(key, raw_value);
    }

    @Override
    public JsonItem putValue(final String key, final Object raw_value) {
        if (raw_value instanceof String) {
            return super.putValue(key, TemplateUtils.unescape((String) raw_value));
        }
        return super.putValue(key, raw_value);
    }

    @Override
    public JsonItem putValueNotEmpty(final String key, final Object raw_value) {
        if (raw_value instanceof String) {
            return super.putValueNotEmpty(key,
                    TemplateUtils.unescape((String) raw_value));
        }
        return super.putValueNotEmpty(key, raw_value);
    }


    // endregion

}
