package com.sytevik.server.bot.analytics;

import com.sytevik.server.persistence.storebot.service.ServiceSubscriber;
import com.sytevik.server.persistence.storebot.service.ServiceUser;

import java.util.Map;

/**
 * Read-only counters for one bot id. Each call queries that bot's own user or subscriber service.
 */
public class AnalyticsController {

    private final String _bot_id;

    private AnalyticsController(String bot_id) {
        _bot_id = bot_id;
    }

    /**
     * ritorna il totale degli utenti per il bot corrente.
     *
     * @return
     */
    public long usersCount() {
        return ServiceUser.instance(_bot_id).collection().count();
    }

    /**
     * ritorna il totale delle subscriptions per il bot corrente.
     *
     * @return
     */
    public long subscribersCount() {
        return ServiceSubscriber.instance(_bot_id).collection().count();
    }

    /**
     * ritorna il totale dei subscribers per ogni tag presente
     *
     * @return
     */
    public Map<String, Integer> subscribersGrouped() {
        // Map from tag to subscriber count, as computed by ServiceSubscriber.countSubscriptions.
        Map<String, Integer> response = ServiceSubscriber.instance(_bot_id).countSubscriptions();
        return response;
    }


    /**
     * ritorna l'istanza dell'analytics controller
     *
     * @param bot_id
     * @return
     */
    public static AnalyticsController instance(String bot_id) {
        // Builds a new controller on each call. Nothing is cached, so keeping the instance around
        // is optional.
        return new AnalyticsController(bot_id);
    }
}
