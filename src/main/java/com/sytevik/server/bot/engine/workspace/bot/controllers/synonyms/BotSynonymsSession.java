package com.sytevik.server.bot.engine.workspace.bot.controllers.synonyms;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.session.BotSessionField;

/**
 * Session field with the last synonym index used for one key, stored as
 * "<key>.__curr__synonym__id" so each key keeps its own counter.
 */
public class BotSynonymsSession extends BotSessionField {

    private static final String SESS_FIELD_ID = "__curr__synonym__id";

    // ------------------------------------------------------------------
    // constructor
    // ------------------------------------------------------------------

    /**
     * Crea una nuova instanza di BotSynonymsSession
     *
     * @param bot     Riferimento all'owner Bot
     * @param synonym Nome della chiave di configurazione alla quale è stato assegnato un elenco di synonimi
     */
    public BotSynonymsSession(Bot bot, String synonym) {
        super(bot, synonym + "." + SESS_FIELD_ID);
    }

    // ------------------------------------------------------------------
    //  Public
    // ------------------------------------------------------------------

    public void reset() {
        // -1 means nothing used yet; BotSynonymsMap.index adds 1 to it and picks 0 next.
        super.set(-1);
    }

    @Override
    public void set(Object value) {
        super.set(value);
    }

    // ------------------------------------------------------------------
    //  end - Public
    // ------------------------------------------------------------------

}
