/*
 * Wraps an account linking callback object, exposing its status and authorization code. It also
 * offers case-insensitive checks for the two status values shown in the samples.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * The account linking callback is sent to your webhook once an account linking event has completed or been unlinked.
 * <pre>
 * account_linking:
 * {
 *   "status":"linked",
 *   "authorization_code":"PASS_THROUGH_AUTHORIZATION_CODE"
 * }
 *
 * account_linking:
 * {
 *   "status":"unlinked"
 * }
 * </pre>
 */
public class InAccountLinking extends JsonItem {

    private static final String FLD_STATUS = "status";
    private static final String FLD_AUTHORIZATION_CODE = "authorization_code";

    private static final String STATUS_LINKED = "linked";
    private static final String STATUS_UNLINKED = "unlinked";

    public InAccountLinking(JSONObject item) {
        super(item);
    }

    //------------------------------------------------------------------------------------------------------------------
    //  methods
    //------------------------------------------------------------------------------------------------------------------

    public boolean isStatusLinked() {
        // Calling equalsIgnoreCase on the constant means a missing (null) status gives false
        // rather than an exception. An upper-case "LINKED" also counts as linked.
        return STATUS_LINKED.equalsIgnoreCase(status());
    }

    public boolean isStatusUnlinked() {
        // At most one of the two checks can be true. Any status other than these two makes both
        // false.
        return STATUS_UNLINKED.equalsIgnoreCase(status());
    }

    public String status() {
        return super.getString(FLD_STATUS);
    }

    public String authorizationCode() {
        // Only the linked sample carries this field. For an unlinked event, the result is whatever
        // getString gives for a missing key.
        return super.getString(FLD_AUTHORIZATION_CODE);
    }

}
