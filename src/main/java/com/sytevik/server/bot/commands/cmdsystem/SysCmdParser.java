/*
 * Turns text that starts with "/cmd" into command instances. clean() lowercases text outside
 * single quotes and keeps quoted text with its spaces masked. The tag is then removed and the rest
 * split on spaces, and a fresh CmdLineParser gets one string option per registered command. Each
 * option that received a value is created through SysCmdFactory and given that value, with spaces
 * restored, as its raw parameters. Text that is not a command yields an empty array.
 */
package com.sytevik.server.bot.commands.cmdsystem;

import com.sytevik.server.bot.commands.base.SysBaseCommand;

import java.util.LinkedList;
import java.util.List;

import org.taldaza.commons.cmdline.cmdparser.CmdLineParser;
import org.taldaza.commons.util.ConversionUtils;
import org.taldaza.commons.util.RegExpUtils;
import org.taldaza.commons.util.StringUtils;

public abstract class SysCmdParser {

    // region Fields

    private static final String TAG_COMMAND = "/cmd";

    private static final String SPACE_REPLACER = "__SPACE__";
    private static final String STRING_DELIMITER = "'";

    // endregion

    // region Constructors

    private SysCmdParser() {
        // non instantiable class
    }

    // endregion

    // region Static

    /**
     * verifica se la command è gestibile come comando cmd
     * @param command testo comando
     * @return true se inizia con /cmd
     */
    public static boolean isCommand(String command) {
        // The prefix check ignores case, so "/CMD" also counts; null or blank text is never a
        // command.
        return (StringUtils.hasText(command)?command.toLowerCase().startsWith(TAG_COMMAND):false);
    }

    /**
     * parse command text
     * @param command testo comando
     * @return comandi parsati
     * @throws CmdLineParser.IllegalOptionValueException errore
     * @throws CmdLineParser.UnknownOptionException errore
     */
    public static SysBaseCommand[] parse(String command) throws CmdLineParser.IllegalOptionValueException,
            CmdLineParser.UnknownOptionException {
        if (isCommand(command)) {
            CmdLineParser parser = new CmdLineParser();
            try {
                return parseCommand(parser, command);
            } catch (Throwable t) {
                throw t;
            }
        } else { // non command
            return new SysBaseCommand[0];
        }
    }

    // endregion

    // region Private

    private static SysBaseCommand[] parseCommand(CmdLineParser parser, String raw_command)
            throws CmdLineParser.IllegalOptionValueException, CmdLineParser.UnknownOptionException {
        List<SysBaseCommand> result = new LinkedList<>();
        final String command = clean(raw_command);
        // Masked spaces keep each quoted parameter a single token. Example: "/cmd -g 'Hi there'"
        // becomes "/cmd -g Hi__SPACE__there", then args ["-g", "Hi__SPACE__there"].
        final String[] args = StringUtils.split(command.replace(TAG_COMMAND, "").trim(), " ");
        // The options must be registered before parse(args) so the parser recognises them. A new
        // parser is made on each call, so options from earlier calls do not pile up.
        final List<CmdLineParser.Option> options = SysCmdParserInitializer.initialize(parser);
        parser.parse(args);
        // Results follow the factory's registration order, not the order the options were typed.
        for (CmdLineParser.Option option : options) {
            String value = getStringValue(parser, option);
            // Options absent from the text have a null value and are skipped. A name with no
            // factory entry also produces no command.
            if (null != value) {
                SysBaseCommand cmd = SysCmdFactory.instance().get(option.longForm());
                if (null != cmd) {
                    cmd.rawParams(value);
                    result.add(cmd);
                }
            }
        }
        return result.toArray(new SysBaseCommand[result.size()]);
    }

    private static String getStringValue(CmdLineParser parser, CmdLineParser.Option option) {
        final Object raw_value = parser.getOptionValue(option);
        String value = (null != raw_value ? ConversionUtils.toString(raw_value, "") : null);
        // Restores the spaces hidden by clean(), so "Hi__SPACE__there" becomes "Hi there", then
        // trims the ends.
        return (null != value ? StringUtils.replace(value, SPACE_REPLACER, " ").trim() : null);
    }

    private static String clean(String command) {
        if (command.contains(STRING_DELIMITER)) {
            // Each match is an opening quote, an optional run of non-quote characters and a
            // closing quote, so an empty pair '' also matches.
            String[] tokens = RegExpUtils.tokenize(command, "\\"+STRING_DELIMITER+"(?:[^\\"+STRING_DELIMITER+"]+)?\\"+STRING_DELIMITER+"");
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (String token : tokens) {
                if (token.contains(STRING_DELIMITER)) { // tra apici: gli spazi vengono preservati
                    // Quoted text loses its quotes, keeps its case and has its spaces masked.
                    sb.append(StringUtils.replace(token, STRING_DELIMITER, "").replaceAll(" ", SPACE_REPLACER));
                } else { // fuori dagli apici
                    // Lowercasing outside quotes makes option names case-insensitive, while quoted
                    // values keep their original case.
                    sb.append(token.toLowerCase());
                }
            }
            return sb.toString();
        } else {
            // Text without quotes is returned as is, including its case.
            return command;
        }
    }

    // endregion


}
