package com.sytevik.server.bot.commands.cmdsystem;

import com.sytevik.server.bot.commands.base.SysBaseCommand;
import com.sytevik.server.bot.commands.cmdsystem.impl.CmdAuth;
import com.sytevik.server.bot.commands.cmdsystem.impl.CmdGreeting;
import com.sytevik.server.bot.commands.cmdsystem.impl.CmdMenu;
import com.sytevik.server.bot.commands.cmdsystem.impl.CmdStartButton;
import com.sytevik.server.bot.commands.cmdsystem.impl.extended.CmdExtended;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.ClassLoaderUtils;

/**
 * Registry that maps each command's long name to its SysCmdInfo. The LinkedHashMap keeps
 * registration order, and that order is used for parser options and for the order of parsed
 * commands.
 */
public class SysCmdFactory extends AbstractLogEmitter {

    // region Static

    private final Map<String, SysCmdInfo> _commands;

    // region Constructor


    private SysCmdFactory(){
        super();
        _commands = new LinkedHashMap<>();
        init();
    }

    // endregion

    // region Public

    /**
     * Registra un nuovo comando
     * @param long_name nome lungo
     * @param info info sul comando
     */
    public void register(String long_name, SysCmdInfo info) {
        // Registering a long name that already exists replaces its info but keeps the entry's
        // original position.
        _commands.put(long_name, info);
    }

    /**
     * rimuove un comando
     * @param long_name nome lungo
     * @return info del comando rimosso, o null se non presente
     */
    public SysCmdInfo remove(String long_name) {
        return _commands.remove(long_name);
    }


    /**
     * restituisce la lista dei comandi registrati
     * @return Set elenco comandi registrati
     */
    public Set<String> names() {
        // Returns the map's live key view, so later register or remove calls show through it.
        return _commands.keySet();
    }

    /**
     * restituisce la lista delle informazioni di tutti i comandi registrati
     * @return Collection elenco informazioni dei comandi
     */
    public Collection<SysCmdInfo> info() {
        // Live view of the map's values. SysCmdParserInitializer walks it to build parser options.
        return _commands.values();
    }


    /**
     * restituisce il comando dato il suo nome lungo
     * @param long_name nome completo del comando
     * @return una nuova istanza del comando
     */
    public SysBaseCommand get(String long_name) {
        // A new command instance is built on every call, so no state is shared between parses.
        try {
            SysCmdInfo info = _commands.get(long_name);
            if (null == info) return null;
            Class<? extends SysBaseCommand> cmd_class = info.cmdClass();
            return (SysBaseCommand) ClassLoaderUtils.newInstance(cmd_class);
        } catch (Throwable t) {
            // A failed instantiation is logged and returns null, the same as an unknown name.
            super.error("get", t);
        }
        return null;
    }

    // endregion

    // region Private

    /**
     * inizializzo i comandi
     */
    private void init() {
        // Each short name becomes the one-letter option for its command in the parser.
        register("auth", SysCmdInfo.create().shortName('a').longName("auth").cmdClass(CmdAuth.class));
        register("greeting", SysCmdInfo.create().shortName('g').longName("greeting").cmdClass(CmdGreeting.class));
        register("start", SysCmdInfo.create().shortName('s').longName("start").cmdClass(CmdStartButton.class));

        register("menu", SysCmdInfo.create().shortName('m').longName("menu").cmdClass(CmdMenu.class));
        register("extended", SysCmdInfo.create().shortName('x').longName("extended").cmdClass(CmdExtended.class));

    }

    // endregion

    // region Singleton

    private static SysCmdFactory __instance;

    public static SysCmdFactory instance() {
        // Built on first use, which is when init registers the built-in commands.
        if (null == __instance) {
            __instance = new SysCmdFactory();
        }
        return __instance;
    }

    // endregion

    // endregion

}
