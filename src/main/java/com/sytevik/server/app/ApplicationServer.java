/*
 * Boots and shuts down the whole server process. The constructor fixes the English locale, reads
 * the configuration and logs the version. start() runs init() and then logs a configuration
 * summary. init() brings up the global event listener, the database controller and the bot
 * controller in that order, and outside test mode it also starts the API, socket and web servers
 * and the scheduled dashboard task, each only if its configuration flag is on. stop() runs
 * finish(), which stops whichever servers were started and then closes the bot controller,
 * listener, database and scheduled task.
 */
package com.sytevik.server.app;

import com.sytevik.server.app.bus.GlobalListener;
import com.sytevik.server.app.webserver.ApiServer;
import com.sytevik.server.app.webserver.SocketServer;
import com.sytevik.server.app.webserver.WebServer;
import com.sytevik.server.bot.BotController;
import com.sytevik.server.dashboard.installer.DashboardInstallerTask;
import com.sytevik.server.deploy.config.ConfigHelper;
import com.sytevik.server.persistence.DBController;

import java.util.Locale;

import org.taldaza.Lyj;
import org.taldaza.commons.io.jsonrepository.JsonRepository;
import org.taldaza.commons.logging.Logger;
import org.taldaza.commons.logging.util.LoggingUtils;
import org.taldaza.commons.util.LocaleUtils;
import org.taldaza.commons.util.PathUtils;

/**
 * application server
 * Small wrapper to help configuring and starting the server.
 *
 */
public class ApplicationServer {

    // PRIVATES
    //--------------------------------------------------------------------------
    public static final String VERSION = IConstants.APP_VERSION;
    private static final String CHANNEL_MAIN = "main";
    /**
     * When true, init() starts only the listener, database and bot controller, and skips every
     * network server and the scheduled task.
     */
    private boolean _test_mode;
    private final JsonRepository _config;
    /**
     * The three server fields stay null until init() starts them, so finish() can use a null check
     * to stop only the servers that actually started.
     */
    private ApiServer _api_server;
    private WebServer _web_server;
    private SocketServer _socket_server;

    /**
     * Initializes a new instance.
     */
    public ApplicationServer(final boolean test_mode) {
        // The locale is set before anything is logged, so the version message and any later
        // locale-aware formatting use English.
        LocaleUtils.setCurrent(Locale.ENGLISH);
        _test_mode = test_mode;
        _config = Lyj.getConfiguration();
        getLogger().info("STARTING SERVER VERSION ".concat(VERSION));
    }

    /**
     * stop() runs when the instance is finalized, and the finally block makes sure
     * super.finalize() still runs if stop() throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            stop();
        } finally {
            super.finalize();
        }
    }

    // PUBLIC
    //--------------------------------------------------------------------------

    public void start() throws Exception {
        getLogger().info("APP SERVER: INITIALIZING...");
        // init() logs and rethrows any failure, so the configuration is only logged after a
        // complete startup.
        init();
        // log configuration.
        logConfiguration();
    }

    /**
     * finish() runs whether or not start() completed, so every component it closes is touched even
     * if init() failed partway.
     */
    public void stop() {
        getLogger().info("APP SERVER: FINALIZING...");
        finish();
    }

    // PRIVATES
    //--------------------------------------------------------------------------

    private Logger getLogger() {
        return LoggingUtils.getLogger(this);
    }

    /**
     * Components start strictly in sequence, and each "INITIALIZED" message is logged only after
     * its step returns without throwing.
     */
    private void init() {
        try {
            // initialize ALWAYS global listener FIRST.
            getLogger().info("APP SERVER: INITIALIZING GLOBAL LISTENER");
            // Calling instance() here only constructs the singleton; constructing it subscribes
            // its handler to the message bus, so events published while later components start can
            // reach it.
            GlobalListener.instance();
            getLogger().info("APP SERVER: GLOBAL LISTENER INITIALIZED");

            getLogger().info("APP SERVER: INITIALIZING DATABASE CONTROLLER");
            // initialize database controller
            DBController.instance().open();
            getLogger().info("APP SERVER: DATABASE CONTROLLER INITIALIZED");

            getLogger().info("APP SERVER: INITIALIZING BOT CONTROLLER");
            // initialize bot controller
            BotController.instance().init();
            getLogger().info("APP SERVER: BOT CONTROLLER INITIALIZED");

            // initialize servers
            if (!_test_mode) {
                // if enabled, start web api
                final boolean api_enabled = ConfigHelper.instance().apiEnabled();
                getLogger().info("APP SERVER: API SERVER IS " + (api_enabled ? "ENABLED" : "DISABLED"));
                // Each enabled server stores the value returned by start(), and finish() later
                // stops it through that field.
                if (api_enabled) {
                    _api_server = new ApiServer().start();
                }
                // if enabled, start socket server
                final boolean socket_enabled = ConfigHelper.instance().socketEnabled();
                getLogger().info("APP SERVER: SOCKET SERVER IS " + (socket_enabled ? "ENABLED" : "DISABLED"));
                if (socket_enabled) {
                    _socket_server = new SocketServer().start();
                }
                // if enabled, start web server
                final boolean web_enabled = ConfigHelper.instance().webEnabled();
                getLogger().info("APP SERVER: WEB SERVER IS " + (web_enabled ? "ENABLED" : "DISABLED"));
                if (web_enabled) {
                    _web_server = new WebServer().start();
                }
                // initialize scheduled jobs
                if (ConfigHelper.instance().enableTask()) {
                    getLogger().info("TASK: ENABLED");
                    initScheduledJobs();
                } else {
                    getLogger().warning("TASK: DISABLED");
                }
            }

        } catch (Throwable t) {
            // Any Throwable, Errors included, ends initialization here and is passed to the caller;
            // components started before the failure keep running.
            getLogger().error("Error initializing server", t);
            // Wrapping the failure in an unchecked RuntimeException lets init() throw without
            // declaring it, and the original Throwable is kept as the cause for start()'s caller.
            throw new RuntimeException("Error initializing server", t);
        }
    }

    /**
     * Teardown order is: web, API and socket servers, then the bot controller, global listener,
     * database, and finally the scheduled task.
     */
    private void finish() {

        // finish servers if allocated.
        if (null != _web_server) {
            _web_server.stop();
        }
        if (null != _api_server) {
            _api_server.stop();
        }
        if (null != _socket_server) {
            _socket_server.stop();
        }

        // finish bot server.
        BotController.instance().close();

        // finish listener.
        GlobalListener.instance().close();

        // finish database
        DBController.instance().close();

        // finish scheduled job
        finishScheduledJobs();
    }

    // SCHEDULED JOBS
    //--------------------------------------------------------------------------

    private void initScheduledJobs() {
        DashboardInstallerTask.instance().open();
    }

    private void finishScheduledJobs() {
        DashboardInstallerTask.instance().close();
    }


    // UTILS
    //--------------------------------------------------------------------------

    private void logConfiguration() {
        final ConfigHelper config = ConfigHelper.instance();
        final StringBuilder sb = new StringBuilder();
        sb.append("CONFIGURATION:\n");
        sb.append("**************************************").append("\n");
        sb.append("\t").append("VERSION: ").append(IConstants.APP_VERSION).append("\n");
        sb.append("\t").append("DB SCHEMA: ").append(IConstants.DB_VERSION).append("\n");
        sb.append("\t").append("ROOT: ").append(PathUtils.getAbsolutePath("")).append("\n");
        sb.append("\t").append("API: ").append(config.apiHost()).append("\n");
        // database
        final int count_dbhosts = DBController.instance().configuration().hosts().length;
        sb.append("\t").append("DATABASE HOSTS: ").append(count_dbhosts).append("\n");
        for (int i = 0; i < count_dbhosts; i++) {
            sb
                    .append("\t")
                    .append("\t")
                    .append("").append(DBController.instance().configuration().hosts()[i].toString())
                    .append("\n");
        }
        sb.append("**************************************");
        getLogger().info(sb.toString());
    }

}
