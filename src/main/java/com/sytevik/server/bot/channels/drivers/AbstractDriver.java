package com.sytevik.server.bot.channels.drivers;

import com.sytevik.server.bot.engine.messaging.SenderResponse;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.messaging.elements.out.BotOutMessage;

/**
 * Driver.java
 * driver rimuove la dipendenza dagli specifici canali
 * transforma l'oggetto restituito dal canale in messaggio in arrivo secondo specifiche bot_gate
 * o dal motore in un messaggio in uscita.
 */
public abstract class AbstractDriver {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * decodifica il messaggio grezzo proveniente dal channel
     *
     * @param obj oggetto grezzo in arrivo dal canale
     * @return BotInMessage
     * @throws Exception
     */
    public abstract BotInMessage decode(final Object obj) throws Exception;

    /**
     * ricodifica il BotOutMessage in Object
     *
     * @param msg messaggio in uscita
     * @return Object secondo lo specifico formato del canale
     */
    public abstract Object encode(final BotOutMessage msg) throws Exception;

    /**
     * decodifica il layer di ritorno,
     * cerca di capire se channel ha risposto o meno correttamente sulla base
     * dei valori ricevuti da canale.
     * Per ogni canale saranno rispettati i suoi schemi di integrazione.
     *
     * @param b array di byte ricevuto dal canale
     * @return SenderResponse
     */
    public abstract SenderResponse decodeRawResponse(final byte[] b) throws Exception;

}
