package com.sytevik.server.bot.commands;

import com.sytevik.server.bot.commands.base.AdmBaseCommand;
import com.sytevik.server.bot.commands.base.SysBaseCommand;
import com.sytevik.server.bot.commands.cmdadmins.AdmCmdFactory;
import com.sytevik.server.bot.commands.cmdsystem.SysCmdParser;
import com.sytevik.server.bot.commands.cmdsystem.impl.CmdAuth;
import com.sytevik.server.bot.commands.exceptions.AuthCommandNotFirst;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.i18n.GlobalDictionary;
import com.sytevik.server.persistence.storebot.model.ModelUser;

import java.util.List;

/**
 * Classe agregatore per i dispatcher dei comandi.
 */
public class CommandManager {

    /*
    costruttore
     */
    private CommandManager() {
    }

    /*
    analizza comando.
    se il testo non e' un comando restituisce array vuoto
     */
    public static SysBaseCommand[] parseSysCmd(final String text) {
        // Any failure while recognizing or parsing the text is swallowed, so callers always get an
        // array and never an exception.
        try {
            if (SysCmdParser.isCommand(text)) {
                return SysCmdParser.parse(text);
            }
        } catch (Throwable ignored) {
        }
        // An empty array still goes through runSysCmd without error: nothing executes and the
        // reply becomes the "command_empty" message.
        return new SysBaseCommand[0];
    }

    /*
    esegui comando sistema
     */
    public static void runSysCmd(final Bot bot,
                                 final SysBaseCommand[] commands,
                                 final BotInMessage request,
                                 final List<BotOutMessage> responses) throws Exception {
        // esegue comando e produce risposte
        commands(bot, commands, request, responses);
    }

    /*
    analizza comando administrator
    se il comando non esiste restituisce null
    se la sicurezza e' ON, allora controlla gli utenti autorizzati e se non e' autorizzato ritorna null.
     */
    public static AdmBaseCommand parseAdmCmd(final Bot bot,
                                             final String text) {
        AdmBaseCommand command = AdmCmdFactory.instance().parse(text);
        // The admin check runs here and again in AdmBaseCommand.execute; a secured command from a
        // non-admin returns null, the same as an unknown command.
        if (null != command) {
            if (command.isSecurityOn()) {
                return command.isCurrentUserBotAdmin(bot) ? command : null;
            } else {
                return command;
            }
        }
        return null;
    }

    /*
    esegui comando administrator
     */
    public static void runAdmCmd(final Bot bot,
                                 final AdmBaseCommand command,
                                 final BotInMessage request,
                                 final List<BotOutMessage> responses) throws Exception {
        // esegue comando e produce risposte
        admCommands(bot, new AdmBaseCommand[]{command}, request, responses);
    }

    // region implementation

    /*
    serie di comandi registrati.
    primo comando deve essere di autenticazione.
    se la sequenza non e' rispettata, si solleva eccezione di programma.
    restituisce la lista di stringhe da produrre in output
     */
    private static void commands(final Bot bot,
                                 final SysBaseCommand[] commands,
                                 final BotInMessage request,
                                 final List<BotOutMessage> responses) throws Exception {
        // The list is cleared first, so responses from an earlier call never leak into this reply.
        responses.clear();
        int count = 0;
        for (SysBaseCommand cmd : commands) {
            // Only the first element must be CmdAuth and later ones are not checked; a wrong first
            // element throws before any command executes.
            if ((count == 0) && !(cmd instanceof CmdAuth)) {
                throw new AuthCommandNotFirst();
            }
            // esegui comando
            cmd.execute(bot);
            // ottieni messaggio da produrre in media (buono per log)
            String[] output = cmd.output();
            // produci risposta
            if ((count > 0) && (output.length > 0)) {
                // il primo comando e' l'autorizzazione e non produce risultati in output
                buildResponse(output, request, responses);
            }
            // next
            ++count;
        }
        // controlla se nessun messaggio e' stato prodotto
        checkResponseNotEmpty(bot, request, responses);
    }

    /*
    serie di comandi registrati (administration)
    restituisce la lista di stringhe da produrre in output
     */
    private static void admCommands(final Bot bot,
                                    final AdmBaseCommand[] commands,
                                    final BotInMessage request,
                                    final List<BotOutMessage> responses) throws Exception {
        // Cleared like the system path, but no authentication command is required first.
        responses.clear();
        int count = 0;
        for (AdmBaseCommand cmd : commands) {
            // esegui comando
            cmd.execute(bot);
            // ottieni messaggio da produrre in media (buono per log)
            String[] output = cmd.output();
            // produci risposta
            if (output.length > 0) {
                buildResponse(output, request, responses);
            }
        }
        // controlla se nessun messaggio e' stato prodotto
        checkResponseNotEmpty(bot, request, responses);
    }

    /*
    compila risposta
     */
    public static void buildResponse(final String[] output,
                                     final BotInMessage request,
                                     final List<BotOutMessage> responses) {
        // ok: invia conferma
        for (String text : output) {
            // One message per output string, each built as a response to the same request.
            BotOutMessage message = BotOutMessage.createResponse(request);
            message.text(text);
            responses.add(message);
        }
    }

    /*
    se la lista delle risposte e' vuota, crea messaggio vuoto.
     */
    private static void checkResponseNotEmpty(final Bot bot, final BotInMessage request, final List<BotOutMessage> responses) {
        // The caller always gets at least one message, even when every command stayed silent, for
        // example a secured command run by a non-admin.
        if (responses.size() == 0) {
            final String text = GlobalDictionary.instance().get(
                    bot.lang(),
                    "command_empty",
                    getUserName(bot));
            final BotOutMessage message = BotOutMessage.createResponse(request);
            message.text(text);
            responses.add(message);
        }
    }

    /**
     * Falls back to an empty name when there is no current request or no user profile, so the
     * dictionary text can still be built.
     */
    private static String getUserName(final Bot bot) {
        if (bot.hasRequest()) {
            final ModelUser user = bot.request().userProfile();
            return null != user ? user.firstName() : "";
        }
        return "";
    }

    // endregion
}
