/*
 * Parses the command line, records the debug flag, loads the settings, deploys, then starts the
 * application server and blocks the main thread on a latch. The latch is shared with a shutdown
 * hook: the hook stops the server and then counts down, so main returns only after the stop has
 * run. The hook is registered before start, so a failed start that ends in System.exit(1) still
 * goes through the same stop path. isDebug gives the parsed flag to any caller.
 */
package com.sytevik.server;

import com.sytevik.server.app.ApplicationServer;
import com.sytevik.server.deploy.DeployController;

import java.util.concurrent.CountDownLatch;

import org.taldaza.Lyj;
import org.taldaza.commons.cmdline.cmdparser.CmdLineParser;
import org.taldaza.commons.logging.Logger;
import org.taldaza.commons.logging.util.LoggingUtils;

/**
 * Program start: reads the options, prepares the settings, deploys, starts the application server and keeps running
 * until the process is stopped (the server is stopped by a shutdown hook).
 * <p>
 * Options: {@code -d}, {@code -debug} or {@code --debug}: debug mode (raw inbound messages and API replies are
 * logged). The working folder holds {@code bots/}, {@code htdocs/}, {@code dashboard/}, {@code tmp/} and, if wanted,
 * a {@code settings.json} that overrides the shipped one.
 */
public class Launcher {

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private static final String USAGE = "Usage: java -jar <server jar> [-d | -debug | --debug]";

    /**
     * volatile, so a value written by main is seen by any thread that calls isDebug afterwards.
     */
    private static volatile boolean __debug = false;

    /**
     * Only static members, so the class is never instantiated.
     */
    private Launcher() {
    }

    // ------------------------------------------------------------------------
    //                      m a i n
    // ------------------------------------------------------------------------

    public static void main(final String[] args) throws Exception {
        // options
        final CmdLineParser parser = new CmdLineParser();
        // A boolean option with short form 'd' and long form "debug"; its value is read back after
        // parse.
        final CmdLineParser.Option opt_debug = parser.addBooleanOption('d', "debug");
        try {
            parser.parse(args);
        } catch (CmdLineParser.UnknownOptionException | CmdLineParser.IllegalOptionValueException e) {
            // A bad option prints the parser's message and the usage and ends with status 2, which
            // tells it apart from a failed start (status 1).
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        // Boolean.TRUE.equals turns null or any non-true value into false without unboxing.
        __debug = Boolean.TRUE.equals(parser.getOptionValue(opt_debug));

        final Logger logger = LoggingUtils.getLogger(Launcher.class);
        if (__debug) {
            logger.info("DEBUG MODE: ON");
        }

        // settings: loaded now, so a malformed settings file stops the start here
        Lyj.getConfiguration();

        // deploy
        DeployController.instance().deploy();

        // application server, stopped when the process ends
        final ApplicationServer server = new ApplicationServer(false);
        // Count of one, counted down only by the hook, in finally, so main is released even when
        // stop throws.
        final CountDownLatch stopped = new CountDownLatch(1);
        // The JVM runs this thread on normal exit, on System.exit and on termination signals.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (Throwable t) {
                logger.error("Error stopping server", t);
            } finally {
                stopped.countDown();
            }
        }, "shutdown"));
        try {
            // On failure System.exit(1) runs the hook registered above.
            server.start();
        } catch (Exception e) {
            // the failure is logged; the shutdown hook stops what had started
            System.exit(1);
        }

        // keep running until the process is stopped
        stopped.await();
    }

    // ------------------------------------------------------------------------
    //                      s t a t i c
    // ------------------------------------------------------------------------

    /**
     * True when the program was started with the debug option.
     */
    public static boolean isDebug() {
        // False until main has parsed the options.
        return __debug;
    }

}
