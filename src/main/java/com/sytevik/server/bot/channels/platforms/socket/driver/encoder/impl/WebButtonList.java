/*
 * Encodes one bot output element as a JSON object of type "buttons" for the web socket channel. It
 * holds optional content with its content_type, plus an array of button JSON objects. Getters read
 * and setters overwrite single keys of the underlying JsonItem, and the setters return this so
 * calls can be chained.
 */
package com.sytevik.server.bot.channels.platforms.socket.driver.encoder.impl;

import com.sytevik.server.bot.channels.platforms.socket.driver.IWebSocketConstants;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutButton;
import com.sytevik.server.bot.engine.messaging.elements.out.impl.BotOutElement;
import com.sytevik.server.bot.utils.MediaTypeUtils;

import org.json.JSONArray;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

public class WebButtonList extends JsonItem implements IWebSocketConstants {

    private static final String FLD_TYPE = "type";
    private static final String FLD_CONTENT = "content";
    private static final String FLD_CONTENT_TYPE = "content_type";
    private static final String FLD_BUTTONS = "buttons";

    public WebButtonList(final BotOutElement element) {
        // The type is set before init runs. A subclass constructor runs afterwards, as in
        // WebQuickButtons, so it can overwrite the type.
        type("buttons");
        this.init(element);
    }


    public String type() {
        return super.getString(FLD_TYPE);
    }

    public WebButtonList type(final String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    public String content() {
        return super.getString(FLD_CONTENT);
    }

    public WebButtonList content(final String value) {
        super.put(FLD_CONTENT, value);
        return this;
    }

    public String contentType() {
        return super.getString(FLD_CONTENT_TYPE);
    }

    public WebButtonList contentType(final String value) {
        super.put(FLD_CONTENT_TYPE, value);
        return this;
    }

    /**
     * Stores an empty array on first access, so init can append without checking for the key
     * first.
     */
    public JSONArray buttons() {
        if (!super.has(FLD_BUTTONS)) {
            this.buttons(new JSONArray());
        }
        return super.getJSONArray(FLD_BUTTONS);
    }

    public WebButtonList buttons(final JSONArray value) {
        super.put(FLD_BUTTONS, value);
        return this;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	PRIVATE
    ///////////////////////////////////////////////////////////////////////////

    private void init(final BotOutElement element) {
        // content
        if (StringUtils.hasText(element.titleOrText())) {
            this.content(element.titleOrText());
            this.contentType("text");
        }
        // Media is checked second, so an element with both text and media ends up with the media
        // URL as content and the type MediaTypeUtils reports for it. With neither, no content keys
        // are written.
        if (StringUtils.hasText(element.media())) {
            this.content(element.media());   // url
            this.contentType(MediaTypeUtils.typeOf(element.media()));
        }

        // buttons
        BotOutButton[] buttons = element.buttons();
        // With zero buttons, buttons() is never called and the object has no buttons key at all.
        for (BotOutButton button : buttons) {

            this.buttons()
                    .put(button.json());
        }
    }

}
