/*
 * Dispatches the extended command to a sub-command class chosen by command name. A static
 * registry, filled once when the class loads, maps names to BaseXmd subclasses. execute creates a
 * fresh instance for each call, wired to this command's output buffer. It takes the first
 * parameter as the action and passes the rest on. Unknown names, instantiation failures and calls
 * without parameters do nothing and write no output.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl.extended;

import com.sytevik.server.bot.commands.base.SysBaseExtended;
import com.sytevik.server.bot.commands.cmdsystem.impl.extended.adminbot.XmdAdminBot;
import com.sytevik.server.bot.commands.cmdsystem.impl.extended.adminbot.XmdCache;
import com.sytevik.server.bot.engine.workspace.bot.Bot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.taldaza.commons.util.ClassLoaderUtils;

public class CmdExtended extends SysBaseExtended {

    // region Fields

    public static final char SHORT_NAME = 'x';
    public static final String LONG_NAME = "extended";

    /**
     * Written only by init during class loading and only read afterwards by getXmd.
     */
    private static Map<String, Class<? extends BaseXmd>> _commands;

    // endregion

    // region Static ctor

    static {
        init();
    }

    // endregion


    // region Ctor

    public CmdExtended() {
        super();
        super.shortName(SHORT_NAME);
        super.longName(LONG_NAME);
    }

    // endregion


    // region implementation

    @Override
    public void execute(final Bot bot) throws Exception {
        final String name = super.cmdName();
        final BaseXmd cmd = getXmd(name, super.outBuf());
        final int plen = super.cmdParams().length;
        // At least one parameter is required, since the first one becomes the action.
        if (null != cmd && plen > 0) {
            final String action = super.cmdParams()[0];
            // Example: parameters [subscribe, a, b] give action subscribe and params [a, b], while
            // [subscribe] alone gives an empty array.
            final String[] params =
                    plen > 1 ? new String[plen - 1] : new String[]{};
            if (params.length > 0) {
                System.arraycopy(super.cmdParams(), 1, params, 0, params.length);
            }
            cmd.run(bot, action, params);
        }
    }

    // endregion


    // region Statics implementation

    private static BaseXmd getXmd(final String name, final List<String> out_buf) {
        try {
            final Class<? extends BaseXmd> aclass = _commands.get(name);
            if (null == aclass) {
                return null;
            }
            // The output list goes to the new instance, so the sub-command writes into this
            // command's buffer. Any throwable is turned into null, which execute treats like an
            // unknown name.
            return ClassLoaderUtils.newInstance(aclass, out_buf);
        } catch (Throwable e) {
            return null;
        }
    }

    // endregion


    // region initialization

    private static void init() {
        _commands = new HashMap<>();
        _commands.put("client", XmdClient.class);
        _commands.put("cache", XmdCache.class);
        // Broadcast and builder register under their own NAME constants, so changing those
        // constants changes the names users must type.
        _commands.put(XmdBroadcast.NAME, XmdBroadcast.class);
        _commands.put("localstore", XmdLocalstore.class);
        _commands.put(XmdBuilder.NAME, XmdBuilder.class);
        _commands.put("adminbot", XmdAdminBot.class);
    }

    // endregion

}
