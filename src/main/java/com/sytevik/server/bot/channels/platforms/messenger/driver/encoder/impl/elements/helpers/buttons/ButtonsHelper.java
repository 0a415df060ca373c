/*
 * Static predicates that classify any JsonItem button by comparing its type field with fixed
 * button type names; MessengerButton delegates four of its five checks here.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.encoder.impl.elements.helpers.buttons;

import org.taldaza.commons.util.JsonItem;

@SuppressWarnings("WeakerAccess")
public class ButtonsHelper {

    private static final String FLD_TYPE = "type";

    private static final String BUTTON_WEB_URL = "web_url";
    private static final String BUTTON_POSTBACK = "postback";
    private static final String BUTTON_ACCOUNT_LINK = "account_link";
    private static final String BUTTON_SHARE = "element_share";
    private static final String BUTTON_PHONE = "phone_number";

    /**
     * Each check is false when type is absent, since the constant is the receiver of equals; the
     * button itself must not be null.
     */
    public static boolean isWebUrl(JsonItem button) {
        return BUTTON_WEB_URL.equals(button.getString(FLD_TYPE));
    }

    public static boolean isPostBack(JsonItem button) {
        return BUTTON_POSTBACK.equals(button.getString(FLD_TYPE));
    }

    public static boolean isAccountLink(JsonItem button) {
        return BUTTON_ACCOUNT_LINK.equals(button.getString(FLD_TYPE));
    }

    public static boolean isShare(JsonItem button) {
        return BUTTON_SHARE.equals(button.getString(FLD_TYPE));
    }

    public static boolean isPhone(JsonItem button) {
        return BUTTON_PHONE.equals(button.getString(FLD_TYPE));
    }
}
