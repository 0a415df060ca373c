/*
 * Registers on a given CmdLineParser one string option per command held by SysCmdFactory, using
 * each entry's short and long names. The options are returned in the factory's order so
 * SysCmdParser can read back their values. Only the static initialize() is public; the lazily
 * created instance holds no state.
 */
package com.sytevik.server.bot.commands.cmdsystem;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.taldaza.commons.cmdline.cmdparser.CmdLineParser;

public class SysCmdParserInitializer {

    // region Constructors

    private SysCmdParserInitializer() {
        // singleton
    }

    // endregion

    // region Private

    private List<CmdLineParser.Option> init(CmdLineParser parser) {
        List<CmdLineParser.Option> result = new LinkedList<>();
        Collection<SysCmdInfo> list = SysCmdFactory.instance().info();
        for (SysCmdInfo info : list) {
            // Registering a command in the factory is enough for its option to be accepted by the
            // parser.
            result.add(parser.addStringOption(info.shortName(), info.longName()));
        }
        return result;
    }

    // endregion

    // region Singleton

    private static SysCmdParserInitializer __instance;

    private static SysCmdParserInitializer instance() {
        if (null == __instance) {
            __instance = new SysCmdParserInitializer();
        }
        return __instance;
    }

    // endregion


    // region Static

    public static List<CmdLineParser.Option> initialize(CmdLineParser parser) {
        return instance().init(parser);
    }

    // endregion

}
