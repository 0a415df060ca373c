package com.sytevik.server.bot.engine.messaging.elements.out;

import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class BotOutCommandHelper extends JsonItem {

    // region CONSTs

    private static final String PROTOCOL_SEP = "://";

    public static final String URL_SELF = "url_self";
    public static final String URL_BLANK = "url_blank";
    public static final String DISPLAY = "display";

    /**
     * Only these protocols are recognised by isCommand; parse accepts whatever comes before the
     * separator.
     */
    private static final String[] PROTOCOLS = new String[]{
            URL_BLANK,
            URL_SELF,
            DISPLAY
    };

    // endregion

    // region FIELDs

    private static final String FLD_PROTOCOL = "protocol";
    private static final String FLD_TEXT = "text";

    // endregion

    // region CTOR

    private BotOutCommandHelper(final String text) {
        this.parse(text);
    }

    // endregion

    // region Properties

    public String command() {
        // With no protocol, for example after create() or on a string that lacks ://, the result
        // is "" rather than "://text".
        if (StringUtils.hasText(this.protocol())) {
            return this.protocol() + PROTOCOL_SEP + this.text();
        }
        return "";
    }

    public String protocol() {
        return super.getString(FLD_PROTOCOL);
    }

    public BotOutCommandHelper protocol(final String text) {
        super.put(FLD_PROTOCOL, text);
        return this;
    }

    public String text() {
        return super.getString(FLD_TEXT);
    }

    public BotOutCommandHelper text(final String text) {
        super.put(FLD_TEXT, text);
        return this;
    }

    // endregion

    // region Parser

    private void parse(final String text) {
        if (StringUtils.hasText(text)) {
            String[] tokens = StringUtils.splitFirst(text, PROTOCOL_SEP);
            if (tokens.length == 2) {
                this.protocol(tokens[0]);
                this.text(tokens[1]);
            }
        }
    }

    // endregion

    // region Statics

    public static String sep() {
        return PROTOCOL_SEP;
    }

    public static boolean isCommand(final String value) {
        String command;
        for (String protocol : PROTOCOLS) {
            command = protocol + sep();
            if (value.startsWith(command)) {
                return true;
            }
        }
        return false;
    }

    public static BotOutCommandHelper create(final String text) {
        return new BotOutCommandHelper(text);
    }

    public static BotOutCommandHelper create() {
        return new BotOutCommandHelper("");
    }

    // endregion
}
