/*
 * Read-only view over one webhook messaging event object, giving its timestamp, sender, recipient
 * and at most one typed event body. type() classifies the event by testing six keys in a fixed
 * order. Every isX check and every body accessor goes through type(). As a result, a body accessor
 * returns a wrapper only when its key is the first present in that order, and returns null
 * otherwise. Wrappers are created anew around the nested JSON object on each call.
 */
package com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl;

import com.sytevik.server.bot.channels.platforms.messenger.IMessengerConstants;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.InRecipient;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.InSender;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InDelivery;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InMessage;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InOptin;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InPostBack;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InRead;
import com.sytevik.server.bot.channels.platforms.messenger.driver.decoder.impl.elements.callbacks.InReferral;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

/**
 * Incoming web-hook body
 * <pre>
 *  post sample
 * {
 *      "recipient":{
 * 			"id":"<PAGE_ID>"
 *      },
 * 		"timestamp":1458668856463, // =>  number
 * 		"message":{
 * 	 		"mid":"<MESSAGE_ID>",
 * 			"seq":73,
 * 	 		"text":"hello, world!",
 * 	 		"attachments":[
 * 	  			{
 * 	   				"type":"image",
 * 			 		"payload":{
 *            			"url":"https://cdn.example/photos/image.jpg"
 *         				}
 *     				}
 * 	  			}
 * 			],
 * 			"quick_reply":{
 * 	 			"payload":"<QUICK REPLY PAYLOAD>"
 * 			}
 *     },
 * 		"postback":{
 * 			"payload":"USER_DEFINED_PAYLOAD"
 *   	},
 * }
 *
 *
 * </pre>
 */
public class InMessaging extends JsonItem implements IMessengerConstants {

    private static final String FLD_TIMESTAMP = "timestamp";
    private static final String FLD_SENDER = "sender";
    private static final String FLD_RECIPIENT = "recipient";
    private static final String EVENT_MESSAGE = "message";

    public InMessaging(JSONObject item) {
        super(item);
    }

    ///////////////////////////////////////////////////////////////////////
    // overrides
    ///////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return super.toString();
    }

    ///////////////////////////////////////////////////////////////////////
    // properties
    ///////////////////////////////////////////////////////////////////////

    public String timestamp() {
        // Read with getString, even though the sample body carries the timestamp as a number.
        return super.getString(FLD_TIMESTAMP);
    }

    public InSender sender() {
        // Returns null when there is no sender object. The nested object is looked up twice, once
        // to test it and once to wrap it.
        if (null != super.getJSONObject(FLD_SENDER)) {
            return new InSender(super.getJSONObject(FLD_SENDER));
        } else {
            return null;
        }
    }

    public InRecipient recipient() {
        // Same null-when-absent rule as sender().
        if (null != super.getJSONObject(FLD_RECIPIENT)) {
            return new InRecipient(super.getJSONObject(FLD_RECIPIENT));
        } else {
            return null;
        }
    }

    /**
     * The order decides ties. The sample above has both "message" and "postback", so it is typed
     * "message", isPostback() is false and postback() returns null.
     */
    public String type() {
        if (null != super.get(EVENT_MESSAGE)) return EVENT_MESSAGE;
        if (null != super.get("optin")) return "optin";
        if (null != super.get("delivery")) return "delivery";
        if (null != super.get("read")) return "read";
        if (null != super.get("postback")) return "postback";
        if (null != super.get("referral")) return "referral";
        // Reached only when none of the six keys is present.
        return "unknown";
    }

    /**
     * Each isX check calls type() again rather than caching, so it always reflects the current
     * contents of the wrapped object.
     */
    public boolean isUnknown() {
        return "unknown".equals(type());
    }

    public boolean isMessage() {
        return EVENT_MESSAGE.equals(type());
    }

    public boolean isDelivery() {
        return "delivery".equals(type());
    }

    public boolean isRead() {
        return "read".equals(type());
    }

    public boolean isPostback() {
        return "postback".equals(type());
    }

    public boolean isOptin() {
        return "optin".equals(type());
    }

    public boolean isReferral() {
        return "referral".equals(type());
    }

    public InMessage message() {
        // Returns null unless "message" is present. Since "message" is tested first, it wins over
        // any other key in the same event.
        return isMessage() ? new InMessage(super.getJSONObject(EVENT_MESSAGE)) : null;
    }

    public InDelivery delivery() {
        return isDelivery() ? new InDelivery(super.getJSONObject("delivery")) : null;
    }

    public InRead read() {
        return isRead() ? new InRead(super.getJSONObject("read")) : null;
    }

    public InPostBack postback() {
        // A "postback" body is returned only when none of "message", "optin", "delivery" or "read"
        // is present.
        return isPostback() ? new InPostBack(super.getJSONObject("postback")) : null;
    }

    public InReferral referral() {
        // "referral" is tested last, so this returns a wrapper only when none of the other five
        // keys is present.
        return isReferral() ? new InReferral(super.getJSONObject("referral")) : null;
    }

    public InOptin optin() {
        return isOptin() ? new InOptin(super.getJSONObject("optin")) : null;
    }

}
