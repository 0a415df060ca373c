/*
 * Runs bot builder operations through BuilderBotHelper: importing the current bot as a template,
 * cloning, removing and publishing a bot. run keeps the bot, dispatches on the exact action word
 * and sends any throwable to error(), which writes an Error line instead of propagating. Every
 * action needs exactly two parameters and throws otherwise. Each reports either a success line or
 * the errors from the helper's response. Import and clone pass the class's fixed token to the
 * helper; remove and publish pass none.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl.extended;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.BaseModel;
import com.sytevik.server.persistence.global.builder.BuilderBotHelper;

import java.util.Collection;
import java.util.List;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.ExceptionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.StringUtils;

public class XmdBuilder extends BaseXmd {


    // region Fields

    public static final String NAME = "builder";

    public static final String ACTION_IMPORT = "import";
    public static final String ACTION_CLONE = "clone";
    public static final String ACTION_REMOVE = "remove";
    public static final String ACTION_PUBLISH = "publish";

    private static final String TOKEN = "<BUILDER_TOKEN>";

    private Bot _bot;

    // endregion

    // region Ctor

    public XmdBuilder(final List<String> outBuf) {
        super(NAME, outBuf);
    }

    // endregion

    // region implementation

    @Override
    public void run(final Bot bot, final String action, final String[] params) {
        _bot = bot;
        _bot.uid();

        try {
            // check azioni
            if (action.equals(ACTION_IMPORT)) {
                importBot(params);
            } else if (action.equals(ACTION_CLONE)) {
                cloneBot(params);
            } else if (action.equals(ACTION_REMOVE)) {
                removeBot(params);
            } else if (action.equals(ACTION_PUBLISH)) {
                publishBot(params);
            }
        } catch (Throwable t) {
            // Parameter-count exceptions thrown by the actions end up here as a single Error line
            // carrying the exception message.
            error(t);
        }
    }

    //endregion

    //region Internals

    private void error(Throwable t) {
        error(ExceptionUtils.getRealMessage(t));
    }

    private void error(String message) {
        super.outBuf().add("Error: " + message);
    }

    /**
     * Writes a count line first, then one Error line per item; two errors yield "Errors: 2"
     * followed by two Error lines.
     */
    private void errors(Collection<?> messages) {
        super.outBuf().add("Errors: " + messages.size());
        // buffer degli errori
        for (Object item : messages) {
            error(StringUtils.toString(item));
        }
    }

    // endregion

    // region implementation

    private void importBot(final String[] params) throws Exception {
        // The helper receives the first parameter as the template name and the second as its
        // description.
        if (params.length == 2) {
            String template_name = CollectionUtils.get(params, 0);
            String template_description = CollectionUtils.get(params, 1);

            BuilderBotHelper.BuilderResponse response = BuilderBotHelper.instance()
                    .importBotAsTemplate(TOKEN, _bot, template_name, template_description);

            // check errori
            if (response.errors().isEmpty() && null != response.entity()) {
                // Success needs both an empty error list and a returned entity; the key shown
                // comes from the stored entity.
                super.outBuf().add(FormatUtils.format("Created or Updated template '%s' with key='%s'", template_name, response.entity().key()));
            } else if (!response.errors().isEmpty()) {
                // buffer degli errori
                errors(response.errors());

            } else {
                // Reached when the helper reports no errors yet returns no entity; the parameters
                // are echoed to show what was sent.
                final String error = FormatUtils.format("Unable to create bot from params: %s", StringUtils.toString(params));
                error(error);
            }
        } else {
            // The count excludes the action word, so parameters [a, b, c] report found 3.
            throw new Exception(FormatUtils.format("Wrong parameters in 'add' command: required 2, found %s", params.length));
        }
    }

    /**
     * Besides owner and source key, the helper receives a generated value made of "bot_" plus
     * BaseModel.uuid(), the fixed text "new bot" and an empty string.
     */
    private void cloneBot(final String[] params) throws Exception {
        if (params.length == 2) {
            String owner_id = CollectionUtils.get(params, 0);
            String source_key = CollectionUtils.get(params, 1);

            // clone
            BuilderBotHelper.BuilderResponse response = BuilderBotHelper.instance()
                    .clone(TOKEN, owner_id, source_key, "bot_" + BaseModel.uuid(), "new bot", "");

            // check errori
            if (response.errors().isEmpty() && null != response.entity()) {
                super.outBuf().add(FormatUtils.format("Cloned bot for owner '%s' with key='%s'", owner_id, response.entity().key()));
            } else {
                String error;
                if (!response.errors().isEmpty()) {
                    // Unlike import, all errors are joined into one Error line by
                    // StringUtils.toString instead of a count plus one line each.
                    error = StringUtils.toString(response.errors());
                } else {
                    error = FormatUtils.format("Unable to clone bot from params: %s", StringUtils.toString(params));
                }
                error(error);
            }
        } else {
            throw new Exception(FormatUtils.format("Wrong parameters in 'add' command: required 2, found %s", params.length));
        }
    }

    private void removeBot(final String[] params) throws Exception {
        if (params.length == 2) {
            String owner_id = CollectionUtils.get(params, 0);
            String bot_key = CollectionUtils.get(params, 1);

            // No response is checked: the removal line is written whenever delete returns without
            // throwing.
            BuilderBotHelper.instance().delete(owner_id, bot_key);
            super.outBuf().add(FormatUtils.format("Removed bot with key='%s'", bot_key));

        } else {
            throw new Exception(FormatUtils.format("Wrong parameters in 'add' command: required 2, found %s", params.length));
        }
    }

    private void publishBot(final String[] params) throws Exception {
        if (params.length == 2) {
            String owner_id = CollectionUtils.get(params, 0);
            String bot_key = CollectionUtils.get(params, 1);

            BuilderBotHelper.BuilderResponse response = BuilderBotHelper.instance()
                    .publish(owner_id, bot_key);

            // check errori
            if (response.errors().isEmpty() && null != response.entity()) {
                // Success is judged as in clone, but the key echoed is the input bot_key rather
                // than the entity's key.
                super.outBuf().add(FormatUtils.format("Published bot for owner '%s' with key='%s'", owner_id, bot_key));
            } else {
                String error;
                if (!response.errors().isEmpty()) {
                    error = StringUtils.toString(response.errors());
                } else {
                    error = FormatUtils.format("Unable to clone bot from params: %s", StringUtils.toString(params));
                }
                error(error);
            }
        } else {
            throw new Exception(FormatUtils.format("Wrong parameters in 'add' command: required 2, found %s", params.length));
        }
    }

    // endregion

}
