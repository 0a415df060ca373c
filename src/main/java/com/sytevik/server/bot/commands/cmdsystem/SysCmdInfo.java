/*
 * Chainable description of a system command: its one-character short option, its long option name
 * and the command class to instantiate. Each setter returns the same instance, so an entry can be
 * built in one expression, as in create().shortName('a').longName("auth").cmdClass(...).
 */
package com.sytevik.server.bot.commands.cmdsystem;

import com.sytevik.server.bot.commands.base.SysBaseCommand;

public class SysCmdInfo {
    
    // region Fields

    private Class<? extends SysBaseCommand> _cmd_class;
    private char _short_name;
    private String _long_name;

    // endregion

    // region Constructors

    public SysCmdInfo() {
        super();
    }

    // endregion

    // region Public

    public Class<? extends SysBaseCommand> cmdClass(){
        return _cmd_class;
    }

    public SysCmdInfo cmdClass(Class<? extends SysBaseCommand> value){
        _cmd_class=value;
        return this;
    }

    public char shortName() {
        return _short_name;
    }

    public SysCmdInfo shortName(char value) {
        _short_name = value;
        return this;
    }

    public String longName() {
        return _long_name;
    }

    public SysCmdInfo longName(String value) {
        _long_name = value;
        return this;
    }


    public static SysCmdInfo create() {
        return new SysCmdInfo();
    }

    // endregion

}
