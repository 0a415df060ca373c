/*
 * Administers client accounts through the global account service, keyed by email address. run
 * stores the bot and sends the action name to one handler. Each handler checks its parameter
 * count, looks up or creates a ModelAccount, then saves it with upsert or removes it, and appends
 * one result line to the shared output buffer. Handlers report bad input by throwing, and run
 * turns any throwable into a single "Error: ..." line, so callers see failures only in the buffer.
 * An action name that matches nothing produces no output at all.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl.extended;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.global.account.model.ModelAccount;
import com.sytevik.server.persistence.global.account.service.ServiceAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.taldaza.commons.util.ExceptionUtils;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.StringUtils;

public class XmdClient extends BaseXmd {

    public static final String NAME = "client";
    // -- commands
    private static final String ACTION_ADD = "add";
    private static final String ACTION_REMOVE = "remove";
    private static final String ACTION_GET = "get";
    private static final String ACTION_UPSERT = "upsert";
    private static final String ACTION_ADD_BOT = "add_bot";

    // -- properties
    private Bot _bot;


    // -- constructors

    public XmdClient(List<String> outBuf) {
        super(NAME, outBuf);
    }

    // -- public

    @Override
    public void run(Bot bot, String action, String[] params) {
        // -- local properties
        _bot = bot;
        String uid = _bot.uid();

        try {
            // Matching is exact and case-sensitive through equals. The bot must be stored before
            // dispatching because createClient reads its language from that field.
            if (action.equals(ACTION_ADD_BOT)) {
                this.addBot(params);
            } else if (action.equals(ACTION_ADD)) {
                this.add(params);
            } else if (action.equals(ACTION_GET)) {
                this.get(params);
            } else if (action.equals(ACTION_UPSERT)) {
                this.upsert(params);
            } else if (action.equals(ACTION_REMOVE)) {
                this.remove(params);
            }

        } catch (Throwable t) {
            // Catching Throwable means wrong parameter counts, service failures and runtime errors
            // all end up as one buffer line instead of reaching the caller.
            super.outBuf().add("Error: " + ExceptionUtils.getRealMessage(t));
        }

    }

    // -- private

    private ModelAccount createClient() {
        // Builds an unsaved account with empty contact and name fields and the current bot's
        // language; the caller sets the email and decides whether to save it.
        final ModelAccount client = new ModelAccount();
        client.email("");
        client.phone("");
        client.lang(_bot.lang());
        client.firstName("");
        client.lastName("");
        client.mobile("");
        return client;
    }

    private void add(String[] params) throws Exception {
        if (params.length == 1) {
            final String client_email = params[0];
            // -- parse
            boolean is_new = false;
            // An account that already exists is passed to upsert without modification, so a second
            // add with the same email only reports that the client already exists.
            ModelAccount client = ServiceAccount.instance().getByEmail(client_email);
            if (null == client) {
                is_new = true;
                client = createClient().email(client_email);
            }
            // -- upsert
            ServiceAccount.instance().upsert(client);
            // -- output
            super.outBuf().add(
                    is_new ?
                            FormatUtils.format("Added new Client '%s'.", client_email) :
                            FormatUtils.format("Client '%s' already exists. Use 'upsert' command to change data.", client_email)
            );
        } else {
            throw new Exception(
                    FormatUtils.format("Wrong parameters in 'add' command: required 1, found %s",
                            params.length));
        }
    }

    private void remove(String[] params) throws Exception {
        if (params.length == 1) {
            // removeByEmail's result picks the message: a returned account gives 'Removed', null
            // gives 'Not found'.
            final String client_email = params[0];
            // -- get account
            ModelAccount client = ServiceAccount.instance().removeByEmail(client_email);
            // -- output
            super.outBuf().add(
                    null != client ?
                            FormatUtils.format("Removed: '%s'", client_email):
                            FormatUtils.format("Not found '%s'.", client_email)
            );
        } else {
            throw new Exception(
                    FormatUtils.format("Wrong parameters in 'remove' command: required 1, found %s",
                            params.length));
        }
    }

    private void get(String[] params) throws Exception {
        if (params.length == 1) {
            // Read-only: prints the account's toString form and never creates or saves anything.
            final String client_email = params[0];
            // -- get account
            ModelAccount client = ServiceAccount.instance().getByEmail(client_email);
            // -- output
            super.outBuf().add(
                    null == client ?
                            FormatUtils.format("Client not found: '%s'.", client_email) :
                            client.toString()
            );
        } else {
            throw new Exception(
                    FormatUtils.format("Wrong parameters in 'get' command: required 1, found %s",
                            params.length));
        }
    }

    private void addBot(String[] params) throws Exception {
        if (params.length == 2) {
            final String client_email = params[0];
            final String bot_name = params[1];
            // -- parse
            boolean is_new = false;
            // A missing account is created and gets the bot name in the same save. For an existing
            // account the name is added before upserting. The reply reports botNames().size()
            // taken after the addition.
            ModelAccount client = ServiceAccount.instance().getByEmail(client_email);
            if (null == client) {
                is_new = true;
                client = createClient().email(client_email);
            }
            // -- add bot requested by the client
            client.addBotName(bot_name);
            // -- upsert
            ServiceAccount.instance().upsert(client);
            // -- output
            super.outBuf().add(
                    is_new ?
                            FormatUtils.format("Added new Client '%s'. This client has a bot named '%s'. Total bots: %s",
                                    client_email,
                                    bot_name,
                                    client.botNames().size()) :
                            FormatUtils.format("Updated Client '%s'. This client has a bot named '%s'. Total bots: %s",
                                    client_email,
                                    bot_name,
                                    client.botNames().size())
            );
        } else {
            throw new Exception(
                    FormatUtils.format("Wrong parameters in 'add_bot' command: required 2, found %s",
                            params.length));
        }
    }

    private void upsert(String[] params) throws Exception {
        // Needs the email plus at least one field parameter, so one parameter alone is rejected.
        if (params.length > 1) {
            // -- fields
            final String client_email = params[0];
            final Map<String, String> fields = new HashMap<>();
            for (int i = 1; i < params.length; i++) {
                final String[] tokens = StringUtils.split(params[i], "=");
                // A parameter that does not split into exactly two tokens stores an empty string
                // under its first token. A repeated key keeps the last value, because HashMap.put
                // overwrites.
                fields.put(tokens[0], tokens.length == 2 ? tokens[1] : "");
            }
            // -- parse
            boolean is_new = false;
            // New and existing accounts take the same path: the parsed fields are applied with
            // putAll after any creation, then saved.
            ModelAccount client = ServiceAccount.instance().getByEmail(client_email);
            if (null == client) {
                is_new = true;
                client = createClient().email(client_email);
            }
            // -- update values
            client.putAll(fields);
            // -- upsert
            ServiceAccount.instance().upsert(client);
            // -- output
            super.outBuf().add(
                    is_new ?
                            FormatUtils.format("Added new Client '%s'.", client_email) :
                            FormatUtils.format("Updated Client '%s'.", client_email)
            );
        } else {
            throw new Exception(
                    FormatUtils.format("Wrong parameters in 'upsert' command: required 2, found %s",
                            params.length));
        }
    }

}
