/*
 * Keeps one form's progress in the bot session. The inherited session field, keyed by "<form
 * id>.__curr__field__id", holds the index of the field awaiting an answer, and the session's form
 * store under the form id holds the collected answers. reset puts the index back to -1 and closes
 * the stored form, which BotForm treats as not started.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.statements.forms;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.session.BotSessionField;

import org.taldaza.commons.util.JsonItem;

public class BotFormSession extends BotSessionField {

    private static final String SESS_FIELD_ID = "__curr__field__id";
    private static final String FLD_FORM = "form";
    private static final String FLD_INDEX = "index";

    private final String _form_id;

    public BotFormSession(final Bot bot, final String form_id) {
        super(bot, form_id + "." + BotFormSession.SESS_FIELD_ID);
        _form_id = form_id;
    }

    public void reset() {
        // azzeriamo l'indice corrente
        super.set(-1);
        // rimuoviamo il form
        super.session().closeForm(_form_id);
    }

    /**
     * Ottiene i dati del form
     * @return un JsonItem
     */
    public JsonItem getFormData() {
        return super.session().form(_form_id);
    }
}
