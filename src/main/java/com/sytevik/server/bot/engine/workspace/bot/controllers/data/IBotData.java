package com.sytevik.server.bot.engine.workspace.bot.controllers.data;

import com.sytevik.server.bot.engine.workspace.bot.BotUri;
import com.sytevik.server.bot.engine.workspace.bot.BotUriAction;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSessionFilter;

import java.util.Map;

/**
 * This is the contract for paged bot data. The three parseAction overloads converge on the
 * BotUriAction form, which sets the filter and the page. nextData, prevData and currData then
 * return pages for that state. countData ignores the free-text filter and is the total used for
 * pagination.
 */
public interface IBotData {

    /**
     * Funzione principale che modifica i parametri per :
     * - impostare il valore del filtro in base alle azioni richieste
     * - preparare la serie di dati in base alla pagina richiesta
     *
     * @param uri le uri del root button
     * @return l'oggetto con l'azione adattata.
     */
    BotUriAction parseAction(final BotUri uri);

    /**
     * Processa l'action da uri parameters
     *
     * @param parameters i parametri
     * @return l'azione
     */
    BotUriAction parseAction(final Map<String, Object> parameters);

    /**
     * Processa l'action da azione generica, verificadone la validità in base al source.
     *
     * @param action l'azione da elaborare
     * @return l'oggetto con l'azione adattata.
     */
    BotUriAction parseAction(final BotUriAction action);

    /**
     * Ritorna il filtro sulle date da utilizzare.
     *
     * @return il filtro
     */
    BotDataSessionFilter filter();

    /**
     * Imposta il filtro per i dati.
     *
     * @param value jsonobject oppure json string
     */
    void filter(Object value);

    /**
     * Ritorna il dataset da apgina successiva.
     *
     * @return il set di dati.
     */
    BotDataList nextData();

    /**
     * Ritorna il dataset da apgina precedente.
     *
     * @return il set di dati.
     */
    BotDataList prevData();

    /**
     * Ritorna il dataset da apgina corrente.
     *
     * @return il set di dati.
     */
    BotDataList currData();

    /**
     * Ritorna il numero totale di dati che il builder può ritornare
     * indipendentemente dal filtro su freetext.
     *
     * @return il numero di items da "usare" per la paginzione
     */
    int countData();

    /**
     * True, se il filtro attuale ha altre pagine di dati da consultare
     *
     * @return true se ha altre pagine di dati da elaborare
     */
    boolean hasNextData();
}
