/*
 * Holds the bot platform's subsystems as one shared controller and turns bot ids or models into
 * Bot objects. The constructor builds the repository, the broadcast and feed task controllers, the
 * script controller, sessions, installer and importer; open starts them in a fixed order and close
 * stops them. The package-private getBot methods are what BotInstanceManager calls. They resolve a
 * channel id through the repository to a ModelBot, find its installed folder and construct a new
 * Bot each time, leaving any per-session caching to the caller.
 */
package com.sytevik.server.bot.engine.workspace;

import com.sytevik.server.bot.bus.BotListener;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.repository.BotRepositoryCache;
import com.sytevik.server.bot.engine.workspace.repository.BotRepositoryController;
import com.sytevik.server.bot.engine.workspace.sessions.SessionController;
import com.sytevik.server.bot.exceptions.BotNotFoundException;
import com.sytevik.server.bot.exceptions.BotScriptNotFoundException;
import com.sytevik.server.bot.importer.ImporterMonitor;
import com.sytevik.server.bot.installer.BotInstaller;
import com.sytevik.server.bot.logging.BotPlatformLogger;
import com.sytevik.server.bot.tasks.TaskController;
import com.sytevik.server.bot.tasks.impl.broadcast.TaskBroadcastController;
import com.sytevik.server.bot.tasks.impl.feed.TaskFeedController;
import com.sytevik.server.persistence.global.install.model.ModelBot;

import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.script.ScriptController;

public class BotWorkspaceController extends BotPlatformLogger {

    // :: PRIVATE
    private final BotRepositoryController _repository;
    private final TaskBroadcastController _task_broadcast;
    private final TaskFeedController _task_feed;
    private final ScriptController _script;
    private final BotInstaller _installer;
    private final ImporterMonitor _importer;
    private final SessionController _sessions;

    // singleton
    private BotWorkspaceController() {
        _repository = new BotRepositoryController();
        _task_broadcast = new TaskBroadcastController();
        _task_feed = new TaskFeedController();
        _script = ScriptController.instance();
        _sessions = new SessionController();
        // The installer is given this controller's repository, so both work on the same instance.
        _installer = new BotInstaller(_repository);
        _importer = ImporterMonitor.instance();
        init();
    }

    public BotWorkspaceController open() {
        // Steps run in sequence inside one try: if one throws, the error is logged under "open",
        // the later subsystems are left unopened, and the controller is still returned.
        try {
            // repository
            _repository.open();
            // task broadcast
            _task_broadcast.open();
            // feed broadcast
            _task_feed.open();
            // tasks
            TaskController.instance().open();
            // scripting
            _script.encoding("UTF-8");
            // installation
            _installer.open();
            // importer
            _importer.open();
            // sessions
            _sessions.open();
            // bus listener (requests put on the message bus)
            BotListener.instance().open();

            super.info(
                    "open",
                    "WORKSPACE CONTROLLER INITIALIZED."
            );
        } catch (Throwable t) {
            // Failures are logged, not rethrown, so a caller cannot tell from the return value
            // whether opening succeeded.
            super.error("open", t);
        }
        return this;
    }

    public BotWorkspaceController close() {
        // Mirrors open with the same order and error handling, except the script controller, which
        // has no close step here.
        try {
            // repository
            _repository.close();
            // task broadcast
            _task_broadcast.close();
            // feed broadcast
            _task_feed.close();
            // tasks
            TaskController.instance().close();
            // installation
            _installer.close();
            // importer
            _importer.close();
            // sessions
            _sessions.close();
            // bus listener
            BotListener.instance().close();

        } catch (Throwable t) {
            super.error("close", t);
        }
        return this;
    }

    public TaskBroadcastController broadcast() {
        return _task_broadcast;
    }

    public BotRepositoryController repository() {
        return _repository;
    }

    /**
     * Comes from the repository rather than from a field of its own.
     */
    public BotRepositoryCache cache() {
        return _repository.cache();
    }

    public ScriptController scripting() {
        return _script;
    }

    public SessionController sessions() {
        return _sessions;
    }

    public BotInstaller installer() {
        return _installer;
    }

    /**
     * A null request or a blank bot id fails with a plain Exception; the id given is treated as a
     * channel id.
     */
    Bot getBotByRequest(BotInMessage request) throws Exception {
        if (null != request)
        {
            String bot_channel_id = request.botId();
            if (StringUtils.hasText(bot_channel_id))
            {
                Bot bot = getBotInstance(bot_channel_id);
                if (null != bot) {
                    return bot;
                }
                throw new Exception("Bot does not exists in repository: " + bot_channel_id);
            } else {
                throw new Exception("Missing a valid ID in this request: " + request.toString());
            }
        }
        throw new Exception("Missing a valid request!");
    }

    /**
     * Skips the channel lookup and builds straight from the given model.
     */
    Bot getBotByModel(ModelBot model) throws Exception {
        if (null != model)
        {
            Bot bot = getBotInstance(model);
            if (null != bot) {
                return bot;
            }
            throw new Exception("Bot does not exists in repository: " + model.tokens());
        }
        throw new Exception("Missing a valid model!");
    }

    /**
     * Takes the same path as a request: the id goes to the channel-id lookup.
     */
    Bot getBotById(String model_id) throws Exception {
        if (StringUtils.hasText(model_id))
        {
            Bot bot = getBotInstance(model_id);
            if (null != bot) {
                return bot;
            }
            throw new Exception("Bot does not exists in repository: " + model_id);
        }
        throw new Exception("Missing a valid model!");
    }


    // ::PRIVATE

    private void init() {

    }

    private Bot getBotInstance(String channel_bot_id) throws Exception {
        // A channel id with no stored configuration fails with BotNotFoundException rather than
        // with the plain Exception of the callers.
        ModelBot config = instance().repository().getBotConfigByChannelId(channel_bot_id);
        if (null == config) {
            throw new BotNotFoundException("Unable to find a valid bot model with channel id: " + channel_bot_id);
        }
        // bot instance
        return getBotInstance(config);
    }

    private Bot getBotInstance(ModelBot config) throws Exception {
        if (null != config) {
            // The config's path is mapped to its installed program folder; a blank result means no
            // folder was found and gives BotScriptNotFoundException carrying the config.
            String program_root = repository().pathInstalled(config.path());
            if (StringUtils.hasText(program_root)) {
                // Each call returns a new Bot for the config and its program folder.
                return new Bot(config, program_root);
            }
            throw new BotScriptNotFoundException("Unable to find a program folder for bot id: " + config.key(), config.toString());
        }
        throw new BotNotFoundException("Config model should not be NULL!");
    }

    // ::Singleton
    private static BotWorkspaceController __instance;

    /**
     * The controller and all its subsystems are built on the first call; open still has to be
     * called to start them.
     */
    public static BotWorkspaceController instance() {
        if (null == __instance)
            __instance = new BotWorkspaceController();
        return __instance;
    }

}
