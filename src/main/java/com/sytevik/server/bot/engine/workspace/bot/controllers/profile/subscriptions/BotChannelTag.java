package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.subscriptions;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * Tag text of the form "name.variant". Only the first two dot-separated tokens are kept, so
 * "abc.def.ghi" gives name "abc" and variant "def", and "ghi" is dropped.
 */
public final class BotChannelTag {
    // -------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------

    private final String _name;
    private final String _variant;

    // -------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------

    public BotChannelTag(String text) {
        String[] tokens = StringUtils.split(text, ".");
        _name = CollectionUtils.get(tokens, 0);
        _variant = CollectionUtils.get(tokens, 1);
    }

    // -------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------

    @Override
    public String toString() {
        // The dot is added only when the variant has text, so a plain "abc" prints as "abc" with
        // no trailing dot.
        return StringUtils.hasText(_variant) ? _name.concat(".").concat(_variant) : _name;
    }

    /**
     * Channel name
     *
     * @return Channel name
     */
    public String name() {
        return _name;
    }

    /**
     * Channel variant
     *
     * @return Channel variant
     */
    public String variant() {
        return _variant;
    }

    // -------------------------------------------------------------------
    // s ta t i c
    // -------------------------------------------------------------------

    public static boolean match(String tag1, String tag2) {
        // match con ignore case e solo su first token
        String root1 = CollectionUtils.get(StringUtils.split(tag1, "."), 0, "");
        String root2 = CollectionUtils.get(StringUtils.split(tag2, "."), 0, "");
        // "Abc.x" and "abc.y" match. A tag with no first token falls back to "", so two such tags
        // match each other.
        return root1.equalsIgnoreCase(root2);
    }

}
