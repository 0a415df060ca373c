package com.sytevik.server.bot.commands.cmdadmins.unsecured;

import com.sytevik.server.bot.commands.base.AdmBaseCommand;
import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storebot.service.ServiceUser;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.StringUtils;

/**
 * Admin command "operator". "on" marks the current user as operator and can set their lang, "off"
 * clears the flag, and anything else only reports how many operators there are.
 */
public class AdmOperator extends AdmBaseCommand {

    // region Fields

    public static final String NAME = "operator";

    private static final String PARAM_MODE_ON = "on";
    private static final String PARAM_MODE_OFF = "off";

    // endregion

    // region Constructors

    public AdmOperator() {
        super(NAME, false);
    }

    // endregion

    // region Overrides

    /**
     * parse user params
     */
    @Override
    public void command() throws Exception {
        run(super.botId(), super.params());
    }

    // endregion

    // region Private
    
    /**
     * imposta lo stato operator dell'utente (on/off)
     * e con "on" carica il suo lang
     */
    private void run(final String bot_id, final String[] params) {
        // A missing param falls back to "", so an absent or empty mode ends up in the count-only
        // branch.
        final String mode = CollectionUtils.get(params, 0, "");
        final String lang = CollectionUtils.get(params, 1, "");
        final ModelUser user = super.user();
        String mess;
        int count;
        if (mode.equalsIgnoreCase(PARAM_MODE_ON)) {
            // The flag is saved before countOperators runs, so the total already includes this
            // user's change.
            setOperator(true);
            setLang(lang);
            count = countOperators();
            // user.lang() is read after setLang, so it shows the new lang when one was given and
            // the stored one otherwise.
            mess = FormatUtils.format("Done operator login. Lang=%s. Total operators: %s", user.lang(), count);
            super.outBuf().add(mess);
        } else if (mode.equalsIgnoreCase(PARAM_MODE_OFF)) {
            setOperator(false);
            count = countOperators();
            mess = FormatUtils.format("Done operator logout. Total operators: %s", count);
            super.outBuf().add(mess);
        } else { // nessuna modalità: mostra il totale operatori
            count = countOperators();
            mess = FormatUtils.format("Total Operators: %s", count);
            super.outBuf().add(mess);
        }
    }

    /**
     * Imposta lo stato Operator dell'amministratore
     * @param value booleano isoperator
     */
    private void setOperator(boolean value) {
        final ModelUser user = super.user();
        // With no current user nothing is saved, but the caller still reports the count.
        if (null != user) {
            user.isOperator(value);
            ServiceUser.instance(super.botId()).upsert(user);
        }
    }

    /**
     * modifica lang
     * @param value valore lang
     */
    private void setLang(String value) {
        // A blank lang leaves the stored value as it is and skips the upsert.
        if (StringUtils.hasText(value)) {
            final ModelUser user = super.user();
            if (null != user) {
                user.lang(value);
                ServiceUser.instance(super.botId()).upsert(user);
            }
        }
    }

    /**
     * restituisce il numero totale degli operatori
     * @return numero operatori
     */
    private int countOperators() {
        // Counts every operator the service returns for this bot.
        return ServiceUser.instance(super.botId()).getOperators().size();
    }

    // endregion

}
