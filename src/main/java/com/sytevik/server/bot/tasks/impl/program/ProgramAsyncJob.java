/*
 * Delivers one scheduled program record to its running bot away from the calling thread, then
 * clears the record's busy flag. The static start creates the job, and start passes init to
 * Async.invoke. init looks up the bot by id through BotInstanceManager and, if the bot is found,
 * calls programCallTaskEvent with the record's JSON. finished sits in init's finally block, so the
 * flag is cleared whether the bot is missing, the event throws, or delivery succeeds.
 */
package com.sytevik.server.bot.tasks.impl.program;

import com.sytevik.server.bot.engine.workspace.BotInstanceManager;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.global.tasks.model.ModelTaskSchedProgram;
import com.sytevik.server.persistence.global.tasks.service.ServiceTaskSchedProgram;

import org.taldaza.commons.async.Async;
import org.taldaza.commons.logging.AbstractLogEmitter;

public class ProgramAsyncJob extends AbstractLogEmitter {

    // region FIELDS

    private final ModelTaskSchedProgram _item;

    // endregion

    // region CONSTRUCTORS

    private ProgramAsyncJob(ModelTaskSchedProgram item) {
        _item = item;
    }

    // endregion

    // region PUBLIC API

    public void start() {
        Async.invoke(args -> {
            try {
                // execute here.
                init();
            } catch (Throwable t) {
                // log.
                super.error("start", t);
            }
        });
    }

    // endregion

    // region PRIVATE API

    private void init() throws Exception {
        try {
            final String bot_id = _item.botId();
            final Bot bot = BotInstanceManager.instance().get(bot_id);
            // When no bot is loaded for this id, no event is sent, but the finally block still
            // clears the busy flag.
            if (null != bot) {
                triggerProgramEvent(bot);
            }
        } catch (Throwable t) {
            // log.
            super.error("init", t);
        } finally {
            // callback here.
            finished();
        }

    }


    private void finished() {
        ServiceTaskSchedProgram.instance().setBusy(_item.key(), false);
    }

    private void triggerProgramEvent(Bot bot) {
        try {
            if (null != bot) {
                // Errors from the bot are caught and logged here, so init's catch block does not
                // see them.
                bot.programCallTaskEvent(_item.json());
            }
        } catch (Throwable t) {
            super.error("triggerProgramEvent", t);
        }
    }

    // endregion

    // region STATIC API

    public static void start(ModelTaskSchedProgram item) {
        new ProgramAsyncJob(item).start();
    }

    // endregion

}
