/*
 * Turns chat text into administrator command objects. The constructor fills a name-to-class map
 * with five commands; parse accepts only text that starts with "##", takes the first
 * space-separated token without the prefix as the command name, builds a new instance of the
 * registered class and hands it the remaining tokens as parameters. Unknown names give null, and
 * so does a failure to instantiate, which is also logged. instance() creates the single factory on
 * first use.
 */
package com.sytevik.server.bot.commands.cmdadmins;

import com.sytevik.server.bot.commands.base.AdmBaseCommand;
import com.sytevik.server.bot.commands.cmdadmins.secured.AdmChatOff;
import com.sytevik.server.bot.commands.cmdadmins.secured.AdmChatOn;
import com.sytevik.server.bot.commands.cmdadmins.unsecured.AdmOperator;
import com.sytevik.server.bot.commands.cmdadmins.unsecured.AdmStats;
import com.sytevik.server.bot.commands.cmdadmins.unsecured.AdmSwitch;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.ClassLoaderUtils;
import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.StringUtils;

public class AdmCmdFactory extends AbstractLogEmitter {

    /**
     * Marks text as an administrator command; parse ignores any text that does not start with it.
     */
    private static final String PREFIX = "##";

    // datasource
    private final Map<String, Class<? extends AdmBaseCommand>> _commands = new HashMap<>();

    // unique
    private static AdmCmdFactory __instance;

    // -> constructor

    private AdmCmdFactory() {
        init();
    }

    // registra comando
    public void register(final String name, final Class<? extends AdmBaseCommand> aclass) {
        // Keys are names without the prefix; registering an existing name replaces its class.
        _commands.put(name, aclass);
    }

    // elimina registrazione comando
    public void unregister(final String name) {
        _commands.remove(name);
    }

    // ritorna comando
    public AdmBaseCommand get(final String name) {
        try {
            Class<? extends AdmBaseCommand> aclass = _commands.get(name);
            if (null == aclass) {
                return null;
            }
            // A fresh instance per call, so parameters, bot and output buffer are never shared
            // between requests.
            return (AdmBaseCommand) ClassLoaderUtils.newInstance(aclass);
        } catch (Throwable t) {
            super.error("get", t);
            return null;
        }
    }

    // analizza il testo e produce il comando, se valido.
    public AdmBaseCommand parse(String text) {
        if (StringUtils.hasText(text) && text.startsWith(PREFIX)) {
            final String[] tokens = StringUtils.split(text, " ");
            // For example, "##off chatA" yields the first token "##off" and the name "off".
            final String name = StringUtils.replace(tokens[0], PREFIX, "");
            // The tokens after the name become the parameters; with none, an empty array is
            // passed, so commands can rely on checking its length.
            final String[] params = tokens.length > 1
                    ? CollectionUtils.subArray(tokens, 1, tokens.length - 1)
                    : new String[]{};
            AdmBaseCommand command = this.get(name);
            if (null != command) {
                command.params(params);
            }
            return command;
        }
        return null;
    }

    // ----| Implementation |--------------------------------------------------------------------------------------------

    // registra tutti i comandi
    private void init() {
        this.register(AdmChatOn.NAME, AdmChatOn.class);
        this.register(AdmChatOff.NAME, AdmChatOff.class);
        // The secured commands are registered under their NAME constants, while these three use
        // literal names.
        this.register("stats", AdmStats.class);
        this.register("switch", AdmSwitch.class);
        this.register("operator", AdmOperator.class);
    }

    /*
    singleton
     */
    public static AdmCmdFactory instance() {
        // Created lazily on the first call and reused afterwards.
        if (null == __instance) {
            __instance = new AdmCmdFactory();
        }
        return __instance;
    }
}
