package com.sytevik.server.bot.commands.base;

import java.util.LinkedHashSet;
import java.util.Set;

import org.taldaza.commons.util.StringUtils;

public abstract class SysBaseExtended extends SysBaseCommand {

    private String[] _params;
    private String _cmd_name;

    /*
    implementation.
    ritorna il nome del comando.
     */
    public String cmdName() {
        return _cmd_name;
    }

    /*
    implementation.
    ritorna l'elenco dei parametri senza il nome del comando.
     */
    public String[] cmdParams() {
        return _params;
    }

    @Override
    public SysBaseExtended rawParams(String value) {
        // The base setter runs first, so the raw string is stored before it is split into the
        // command name and parameters.
        super.rawParams(value);
        // esegui parse al fine di ottenere:
        // 1- nome comando
        // 2- lista di nomi chat impattate
        this.parseParams(value);
        return this;
    }

    /*
    analizza la stringa parametri per recuperare il nome comando + nomi utenti.
    assume che venga passata una stringa del tipo:
    cmd_name,user_name_1,user_name_2,...,user_name_N
     */
    private void parseParams(final String raw_params) {
        // The set drops duplicate names but keeps first-seen order. Example:
        // "ban,'chat1',chat2,chat1" gives cmdName "ban" and cmdParams [chat1, chat2].
        Set<String> params = new LinkedHashSet<>();
        if (StringUtils.hasText(raw_params)) {
            final String clean = raw_params.replaceAll("'", "");
            String[] tokens = StringUtils.split(clean, new String[]{" ", ","});
            int i = 0;
            for (String token : tokens) {
                if (i == 0) {
                    _cmd_name = token;
                } else {
                    params.add(token);
                }
                ++i;
            }
        }
        // With empty input, cmdParams becomes an empty array, not null.
        _params = params.toArray(new String[params.size()]);
    }
}
