/*
 * Admin "switch" command that turns the bot's switcher on or off, or reports whether it is active.
 * The first parameter picks the mode and is compared case-insensitively. A missing or unrecognised
 * value falls through to the status report. Each branch adds exactly one message to the output
 * buffer.
 */
package com.sytevik.server.bot.commands.cmdadmins.unsecured;

import com.sytevik.server.bot.commands.base.AdmBaseCommand;
import com.sytevik.server.bot.engine.workspace.bot.controllers.switcher.BotSwitcher;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.FormatUtils;

public class AdmSwitch extends AdmBaseCommand {

    // region Fields

    public static final String NAME = "switch";

    private static final String PARAM_MODE_ON = "on";
    private static final String PARAM_MODE_OFF = "off";

    // endregion

    // region Constructors

    public AdmSwitch() {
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
     * abilita o chiude il sistema di switcher, o ne visualizza lo stato
     * @param bot_id id del bot
     * @param params parametri richiesta comando
     */
    private void run(final String bot_id, final String[] params) {
        final BotSwitcher switcher = super.bot().switcher();
        // With no parameters the mode is "", which matches neither constant and so reaches the
        // status branch.
        final String mode = CollectionUtils.get(params, 0, "");
        String mess;
        int count;
        if(mode.equalsIgnoreCase(PARAM_MODE_ON)) {
            // "on" starts the switcher only when it is inactive, so a repeated "on" does not run
            // init() again. The number init() returns is reported as the count of operators the
            // request went to.
            if(!switcher.isActive()){
                count = switcher.init("Requested from command!");
                mess = FormatUtils.format("Request sent to %s operators.\nPlease wait.", count);
                super.outBuf().add(mess);
            } else 
                super.outBuf().add("Switch already activated.");
        } else if(mode.equalsIgnoreCase(PARAM_MODE_OFF)) {
            // "off" closes the switcher only when it is active; otherwise it just reports that
            // nothing was done.
            if(switcher.isActive()) {
                switcher.close("");
                super.outBuf().add("Switch closed.");
            } else
                super.outBuf().add("Switch was not activated. Nothing done.");
        } else {
            super.outBuf().add(FormatUtils.format("Switch is Active: %s", switcher.isActive()));
        }
    }

    // endregion

}
