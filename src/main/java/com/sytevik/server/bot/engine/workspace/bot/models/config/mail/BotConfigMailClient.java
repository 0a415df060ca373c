/*
 * Describes one mail client entry of the bot's mail configuration: identity fields (uid, email,
 * name, image, gender) plus a nested POP3 block. Each setter writes straight into the underlying
 * JSON and returns this, so calls can be chained. The POP3 getter adds an empty POP3 object on
 * first access, and the POP3 setter stores the given wrapper's json() form.
 */
package com.sytevik.server.bot.engine.workspace.bot.models.config.mail;

import org.taldaza.commons.util.JsonItem;

public class BotConfigMailClient extends JsonItem {

    // region Fields

    private final String FLD_UID = "uid";
    private final String FLD_EMAIL = "email";
    private final String FLD_NAME = "name";
    private final String FLD_IMAGE = "image";
    private final String FLD_GENDER = "gender";
    private final String FLD_POP3 = "pop3";

    // endregion

    // region Constructors

    public BotConfigMailClient() {
    }

    public BotConfigMailClient(final Object item) {
        super(item);
    }

    // endregion

    // region Properties

    public String uid() {
        return super.getString(FLD_UID);
    }

    public BotConfigMailClient uid(final String value) {
        super.put(FLD_UID, value);
        return this;
    }

    public String email() {
        return super.getString(FLD_EMAIL);
    }

    public BotConfigMailClient email(final String value) {
        super.put(FLD_EMAIL, value);
        return this;
    }

    public String name() {
        return super.getString(FLD_NAME);
    }

    public BotConfigMailClient name(final String value) {
        super.put(FLD_NAME, value);
        return this;
    }

    public String image() {
        return super.getString(FLD_IMAGE);
    }

    public BotConfigMailClient image(final String value) {
        super.put(FLD_IMAGE, value);
        return this;
    }

    public String gender() {
        return super.getString(FLD_GENDER);
    }

    public BotConfigMailClient gender(final String value) {
        super.put(FLD_GENDER, value);
        return this;
    }

    // region Pop3

    public BotConfigMailClientPop3 pop3() {
        // When "pop3" is missing, the JSON of an empty BotConfigMailClientPop3 is stored first, so
        // the key exists afterwards even after a plain read. A new wrapper around the stored
        // object is returned on every call.
        if (!super.has(FLD_POP3)) super.put(FLD_POP3, new BotConfigMailClientPop3().json());
        return new BotConfigMailClientPop3(super.getJSONObject(FLD_POP3));
    }

    public BotConfigMailClient pop3(final BotConfigMailClientPop3 value) {
        // The argument must be non-null, because json() is called on it before anything is stored.
        super.put(FLD_POP3, value.json());
        return this;
    }

    // endregion

    // endregion
}
