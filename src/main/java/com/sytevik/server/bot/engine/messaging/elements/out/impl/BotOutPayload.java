/*
 * Parses a button payload string into an optional protocol prefix and a text part, split on a
 * colon, while keeping the raw string. BotOutButton builds one from its payload field, and the
 * button checks in BotOutElement and BotOutMessageBody call isText to require plain payloads
 * before choosing quick_buttons. Calling set reparses the value and replaces all three fields
 * together.
 */
package com.sytevik.server.bot.engine.messaging.elements.out.impl;

import org.taldaza.commons.util.StringUtils;

public class BotOutPayload {

    // ------------------------------------------------------------------------
    //                      c o n s t s
    // ------------------------------------------------------------------------

    private static final String SEP = ":";
    private static final String PROT_SHARE = "share";
    private static final String PROT_LOCATION = "location";
    private static final String PROT_TEL = "tel";
    private static final String PROT_MAILTO = "mailto";

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private String _raw_text;
    private String _protocol;
    private String _text;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public BotOutPayload() {
        // All fields stay null, so isValid, hasProtocol, isText and every protocol check return
        // false until set is called.
        super();
    }

    public BotOutPayload(String raw_text) {
        super();
        this.parse(raw_text);
    }

    // ------------------------------------------------------------------------
    //                      o v e r r i d e
    // ------------------------------------------------------------------------

    @Override
    public String toString() {
        return _raw_text;
    }

    // ------------------------------------------------------------------------
    //                      p r o p e r t i e s
    // ------------------------------------------------------------------------

    public boolean isValid() {
        // True whenever the raw string has text, with or without a protocol.
        return StringUtils.hasText(_raw_text);
    }

    public String get() {
        return _raw_text;
    }

    public BotOutPayload set(String value) {
        this.parse(value);
        return this;
    }

    public String protocol() {
        return _protocol;
    }

    public String text() {
        return _text;
    }

    // ------------------------------------------------------------------------
    //                      m e s s a g e s
    // ------------------------------------------------------------------------

    public boolean hasProtocol() {
        return StringUtils.hasText(_protocol);
    }

    public boolean isText() {
        // A payload is plain text only when it has a text part and no protocol, e.g. "YES" is text
        // but "tel:123" is not.
        return StringUtils.hasText(_text) && !this.hasProtocol();
    }

    public boolean isShare() {
        return PROT_SHARE.equalsIgnoreCase(_protocol);
    }

    public boolean isTel() {
        return PROT_TEL.equalsIgnoreCase(_protocol);
    }

    public boolean isMailto() {
        return PROT_MAILTO.equalsIgnoreCase(_protocol);
    }

    public boolean isLocation() {
        return PROT_LOCATION.equalsIgnoreCase(_protocol);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void parse(String raw_text) {
        _raw_text = raw_text;
        // Only values containing the separator are split, e.g. "tel:12345" gives protocol "tel"
        // and text "12345".
        if (StringUtils.hasText(_raw_text) && _raw_text.contains(SEP)) {
            final String[] tokens = StringUtils.split(_raw_text, SEP);
            if (tokens.length == 2) {
                _protocol = tokens[0];
                _text = tokens[1];
            } else {
                _protocol = tokens[0];
                _text = "";
            }
        } else {
            // text payload
            _protocol = "";
            _text = _raw_text;
        }
    }

    // ------------------------------------------------------------------------
    //                      s t a t i c
    // ------------------------------------------------------------------------

    public static String shareProtocol() {
        // Builds the "share:" prefix, which parse reads back so that isShare is true.
        return PROT_SHARE.concat(SEP);
    }

}
