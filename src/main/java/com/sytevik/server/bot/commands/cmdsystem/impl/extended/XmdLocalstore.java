/*
 * Reports on a bot's own database collections: count prints how many items a named collection
 * holds, and list prints each item's string form. Each query builds a fresh Service bound to the
 * bot's database, chosen through DBController from the bot id, and to the collection named in the
 * command. run stores the bot first because service() reads its id. It turns any throwable into an
 * "Error: ..." line.
 */
package com.sytevik.server.bot.commands.cmdsystem.impl.extended;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.persistence.BaseModel;
import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;

import java.util.LinkedList;
import java.util.List;

import org.taldaza.commons.util.ExceptionUtils;
import org.taldaza.commons.util.FormatUtils;

public class XmdLocalstore extends BaseXmd {


    public static final String NAME = "localstore";
    // -- commands
    private static final String ACTION_COUNT = "count";
    private static final String ACTION_LIST = "list";

    // -- properties
    private Bot _bot;

    // -- inner
    private static class Service extends BaseService<BaseModel> {

        /**
         * Binds a BaseService to the database named for this bot id and to one collection, reading
         * its items as BaseModel.
         */
        private Service(final String bot_id, final String collection) {
            super(
                    DBController.instance().db(DBController.DBNameBot(bot_id)),
                    collection,
                    BaseModel.class
            );
        }

    }


    // -- constructors

    public XmdLocalstore(List<String> outBuf) {
        super(NAME, outBuf);
    }

    // -- public

    @Override
    public void run(Bot bot, String action, String[] params) {
        // -- local properties
        _bot = bot;

        try {
            if (action.equals(ACTION_COUNT)) {
                this.count(params);
            } else if (action.equals(ACTION_LIST)) {
                this.list(params);
            }
        } catch (Throwable t) {
            super.outBuf().add("Error: " + ExceptionUtils.getRealMessage(t));
        }

    }

    // -- private

    private Service service(final String collection) {
        // A new Service is made on every call, so nothing is kept between commands or between
        // bots.
        return new Service(_bot.id(), collection);
    }

    private void count(final String[] params) throws Exception {
        if (params.length == 1) {
            final String collection = params[0];
            final long count = this.dbCount(collection);
            super.outBuf().add(
                    FormatUtils.format("COUNT items in '%s.%s': %s.", _bot.id(), collection, count)
            );
        } else {
            throw new Exception(
                    FormatUtils.format("Wrong parameters in 'count' command: required 1, found %s",
                            params.length));
        }
    }

    private void list(final String[] params) throws Exception {
        if (params.length == 1) {
            // -- parse data
            final String collection = params[0];
            // -- vars
            final long count = this.dbCount(collection);
            // -- get data and output
            if (count > 0) {
                // The count is taken first only to choose between the listing and the NO DATA
                // line. The header shows the size of the list actually read, followed by one
                // buffer line per item.
                final List<String> response = this.dbListAll(collection);
                super.outBuf().add(
                        FormatUtils.format("LIST items in '%s.%s': %s", _bot.id(), collection, response.size())
                );
                super.outBuf().addAll(
                        response
                );
            } else {
                // An empty collection gives this single line ending in NO DATA.
                super.outBuf().add(
                        FormatUtils.format("LIST items in '%s.%s': %s.", _bot.id(), collection, "NO DATA")
                );
            }
        } else {
            throw new Exception(
                    FormatUtils.format("Wrong parameters in 'list' command: required 1, found %s",
                            params.length));
        }
    }

    private long dbCount(final String collection) {
        return this.service(collection).collection().count();
    }

    private List<String> dbListAll(final String collection) {
        final List<String> sb = new LinkedList<>();
        // Each item's toString becomes one output line; the callback's return value carries
        // nothing.
        this.service(collection).collection().forEach(item -> {
            sb.add(item.toString());
            return null;
        });
        return sb;
    }

}
