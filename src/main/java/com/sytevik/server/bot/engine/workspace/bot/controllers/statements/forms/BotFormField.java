/*
 * Wraps one field definition from the form model and reads its attributes by key. A field whose
 * uid equals "_confirm_" in any case is the confirmation step: toMap gives its text, ok and cancel
 * labels, while any other field gives text, caption, validation and error.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.taldaza.commons.util.JsonItem;

public class BotFormField extends JsonItem {

    // UID riservato per specificare il campo di conferma dati
    private static final String UID_CONFIRM = "_confirm_";
    private static final String FLD_FIELD_UID = "uid";
    /**
     * Package-visible because BotForm reads captions to build the report of collected answers;
     * fields without a caption are left out of that report.
     */
    static final String FLD_FIELD_CAPTION = "caption";
    private static final String FLD_FIELD_TEXT = "text";
    private static final String FLD_FIELD_VALIDATION = "validation";
    private static final String FLD_FIELD_ERROR = "error";
    /* campi particolari, utilizzati per il confirm field */
    private static final String FLD_FIELD_OK = "ok";
    private static final String FLD_FIELD_CANCEL = "cancel";

    public BotFormField(JSONObject item) {
        super(item);
    }

    /**
     * These entries are merged over the form's template data, so keys here, such as "error", win
     * over the form-level values.
     */
    public Map<String, String> toMap() {
        final Map<String, String> result = new HashMap<>();
        if (this.isComfirmField()) {
            result.put(BotFormField.FLD_FIELD_TEXT, this.text());
            result.put(BotFormField.FLD_FIELD_OK, this.ok());
            result.put(BotFormField.FLD_FIELD_CANCEL, this.cancel());
        } else {
            result.put(BotFormField.FLD_FIELD_TEXT, this.text());
            result.put(BotFormField.FLD_FIELD_CAPTION, this.caption());
            result.put(BotFormField.FLD_FIELD_VALIDATION, this.validation());
            result.put(BotFormField.FLD_FIELD_ERROR, this.error());
        }
        return result;
    }

    public boolean isComfirmField() {
        return BotFormField.UID_CONFIRM.equalsIgnoreCase(this.uid());
    }

    public String uid() {
        return super.getString(BotFormField.FLD_FIELD_UID);
    }

    public String caption() {
        return super.getString(BotFormField.FLD_FIELD_CAPTION);
    }

    public String text() {
        return super.getString(BotFormField.FLD_FIELD_TEXT);
    }

    public String validation() {
        return super.getString(BotFormField.FLD_FIELD_VALIDATION);
    }

    public String error() {
        return super.getString(BotFormField.FLD_FIELD_ERROR);
    }

    /* confirm field */
    public String ok() {
        return super.getString(BotFormField.FLD_FIELD_OK);
    }
    public String cancel() {
        return super.getString(BotFormField.FLD_FIELD_CANCEL);
    }

}
