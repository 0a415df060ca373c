/*
 * Base wrapper for a button object, holding its type and a title that is cut to a per-instance
 * length limit whenever it is set. Subclasses fix the type in their constructors and add their own
 * fields, and the is-predicates read the stored type either directly or through ButtonsHelper.
 * Changing the limit re-applies it to the stored title, so the limit and the title stay consistent
 * only when they are changed through the setters.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons;

import com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.IMessengerEncoderConstants;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class MessengerButton extends JsonItem implements IMessengerEncoderConstants {

    // type: web_url, postback, account_link, element_share, phone_number, ...
    // title

    private static final String FLD_TYPE = "type";
    private static final String FLD_TITLE = "title";

    private static final String BUTTON_WEB_URL = "web_url";
    private static final String BUTTON_POSTBACK = "postback";
    private static final String BUTTON_ACCOUNT_LINK = "account_link";
    private static final String BUTTON_SHARE = "element_share";
    private static final String BUTTON_PHONE = "phone_number";

    // Held per instance, not shared; starts at 20 and applies only when title(String) or
    // limitTitle runs, so constructing around existing JSON does not cut a title already present.
    private int _limit_title = 20;

    // ---------------------------------------------------------------------------------------------

    public MessengerButton() {
        super();
    }

    public MessengerButton(JSONObject item) {
        super(item);
    }

    // ------------------------------------------------------------------------------------------------
    // limits
    // ------------------------------------------------------------------------------------------------

    public int limitTitle() {
        return _limit_title;
    }

    // Re-cuts the stored title with the new limit. Only the stored, already cut title is kept, so
    // raising the limit cannot bring back text that was cut earlier. For example, a 25-character
    // title under limit 20 still has 20 characters after the limit is raised to 30.
    public MessengerButton limitTitle(int value) {
        _limit_title = value;
        // force refresh
        title(title());
        return this;
    }

    // ------------------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------------------

    public boolean isWebUrl() {
        return BUTTON_WEB_URL.equals(type());
    }

    public boolean isPostBack() {
        return ButtonsHelper.isPostBack(this);
    }

    public boolean isAccountLink() {
        return ButtonsHelper.isAccountLink(this);
    }

    public boolean isShare() {
        return ButtonsHelper.isShare(this);
    }

    public boolean isPhone() {
        return ButtonsHelper.isPhone(this);
    }

    // ------------------------------------------------------------------------------------------------
    // properties
    // ------------------------------------------------------------------------------------------------

    public String type() {
        return super.getString(FLD_TYPE);
    }

    public MessengerButton type(String value) {
        super.put(FLD_TYPE, value);
        return this;
    }

    public String title() {
        return super.getString(FLD_TITLE);
    }

    public MessengerButton title(String value) {
        String text = StringUtils.leftStr(value, _limit_title, false);
        super.put(FLD_TITLE, text);
        return this;
    }

}
