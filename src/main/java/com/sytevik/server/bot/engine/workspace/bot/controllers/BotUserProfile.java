package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.channels.platforms.messenger.controller.MessengerAPI;
import com.sytevik.server.bot.channels.platforms.messenger.controller.MessengerUserProfile;
import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.cart.BotUserCart;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.BotUserLocalstore;
import com.sytevik.server.bot.engine.workspace.bot.controllers.profile.subscriptions.BotUserSubscription;
import com.sytevik.server.persistence.controllers.ContactSynchronizer;
import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storebot.service.ServiceUser;

import org.json.JSONObject;
import org.taldaza.commons.async.Async;
import org.taldaza.commons.io.memorycache.MemoryCache;
import org.taldaza.commons.util.FormatUtils;
import org.taldaza.commons.util.StringUtils;

public class BotUserProfile extends AbstractBotController {

    // region FIELDS

    private static final String FLD_USER_PROFILE = "user_profile";
    private BotInMessage _request;
    private ModelUser _profile;
    private BotUserSubscription __subscription;
    private BotUserCart __cart;
    private BotUserLocalstore __localstore;

    // endregion

    // region PUBLIC

    public BotUserProfile(final Bot bot) {
        super(bot);
    }

    @Override
    public String toString() {
        return null != _profile ? _profile.toString() : "{}";
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void request(final BotInMessage request) {
        _request = request;
        // Every incoming message reloads or rebuilds the profile through init.
        init(_request);
    }

    public BotInMessage request() {
        return _request;
    }

    public String companyUid() {
        // Any failure reaching the bot model yields an empty string, and both async contact
        // updates skip their work on an empty company uid.
        try {
            return super.bot().model().companyUid();
        } catch (final Throwable ignored) {
            return "";
        }
    }

    public ModelUser profile() {
        return _profile;
    }

    public void sessionExpired() {
        this.incProfileSessionCounterAsync(_profile);
    }

    /**
     * Aggiunge il data object al modello dell'utente, aggiornando il db se necessario.
     * Il meccanismo funziona con i dati di tipo root-property, che devono appartenere per forza
     * al modello sottostante, altrimenti non verranno considerati.
     *
     * @param data il data object da aggiungere
     * @return il model aggiornato.
     */
    public ModelUser addData(final JSONObject data) {
        // Only fields already present in the user model are merged, but the full data object is
        // still forwarded to contact sync.
        final ModelUser response = this.update(data, true);
        // aggiornamento del profilo utente su ConvAsService
        this.updateContactAsync(response, data);
        return response;
    }

    /**
     * Aggiunge il data object al modello dell'utente, aggiornando il db se necessario.
     * Il meccanismo funziona senza la verifica preventiva dei campi, qundi è possibile aggiungere
     * campi custom sottoforma di property di ROOT ed eventualmente modificarle.
     *
     * @param data il data object da aggiungere
     * @return il model aggiornato.
     */
    public ModelUser addCustomData(final JSONObject data) {
        final ModelUser response = this.update(data, false);
        // aggiornamento del profilo utente su ConvAsService
        this.updateContactAsync(response, data);
        return response;
    }

    /**
     * Aggiunge un singolo valore al profilo corrente.
     *
     * @param fieldName il nome del campo
     * @param value     il valore
     * @return il modello aggiornato.
     */
    public ModelUser update(final String fieldName, final Object value) {
        // Without a loaded profile nothing is stored and null is returned.
        if (null != _profile) {
            _profile.put(fieldName, value);
            // The service result replaces _profile, so later reads see what was actually stored.
            _profile = ServiceUser.instance(super.botId()).upsert(_profile);
        }
        return _profile;
    }

    /**
     * Aggiorna un utente da una data istanza externa.
     *
     * @param model il modello da utilizzare
     * @return L'utente aggiornato, in versione modello.
     */
    public ModelUser upsert(final ModelUser model) {
        // A null model leaves _profile untouched and returns the current one.
        if (null != model) {
            _profile = ServiceUser.instance(super.botId()).upsert(model);
        }
        return _profile;
    }

    public ModelUser upsert() {
        return this.upsert(_profile);
    }

    public BotUserSubscription subscription() {
        // Created on first use and reused afterwards. Each helper receives this profile
        // controller.
        if (null == __subscription) {
            __subscription = new BotUserSubscription(super.bot(), this);
        }
        return __subscription;
    }

    public BotUserCart cart() {
        if (null == __cart) {
            __cart = new BotUserCart(super.bot(), this);
        }
        return __cart;
    }

    public BotUserLocalstore localstore() {
        if (null == __localstore) {
            __localstore = new BotUserLocalstore(super.bot(), this);
        }
        return __localstore;
    }

    // endregion

    // region PRIVATE

    private void init(final BotInMessage request) {
        // solo se serve effettivamente, ovvero il bot puo' rispondere
        if ((request.allowResponse() || request.isBroadcast()) && !request.isBotSender()) {
            // se la propriedà contiene il profilo utente, lo salvo, altrimenti
            // lo richiedo al db o alla piattaforma.
            if (!request.has(FLD_USER_PROFILE)) {
                // parametri
                final String bot_id = super.botId();
                // bot_id is this controller's bot and selects the storage. bot_uid is the bot id
                // carried by the message and is used for the channel and the native lookup.
                final String bot_uid = request.botId();
                final String channel = request.channel();
                final String sender_id = request.senderId();
                final String lang = request.lang();
                // chiave per l'utente
                final String profile_key = ModelUser.buildKey(channel, sender_id);
                // cerco l'utente sul db.
                _profile = ServiceUser.instance(bot_id).get(profile_key);
                // creo o completo il profilo legandolo al chennel
                if (null == _profile || !_profile.hasChannel()) {
                    // nuovo profilo se non lo trovo
                    // o uso il profilo attuale se non ha il chennel collegato
                    _profile = null == _profile ? new ModelUser() : _profile;
                    // chiave (nuova)
                    _profile.key(profile_key);
                }
                // uniformo il profilo con quello nativo presente sulla piattaforma.
                _profile = this.mergeWithNativeProfile(_profile, bot_uid, channel, sender_id, lang);
                // valori agganciati al channel
                _profile.channel(channel); // canale pre registrato
                // These fields are set after the native merge because the merge may swap in a
                // different stored user.
                _profile.channelId(sender_id);
                _profile.channelBotId(bot_uid);
                // aggiorno con il canale
                _profile = ServiceUser.instance(super.botId()).upsert(_profile);
                // aggiungo il profilo nel documento sorgente
                request.userProfile(_profile);
                //  aggiunge il contatto su ConvAsService
                this.updateContactAsync(_profile, null);
            }
            // se il profilo ha la lingua, se ne modifica il valore nella richiesta.
            if (null != _profile && StringUtils.hasText(_profile.lang())) {
                // This also runs when the request already carried user_profile. In that case
                // _profile is not reloaded and holds the value from an earlier request, or null.
                request.lang(_profile.lang());
            }
        }
    }

    /**
     * Cerca di completare il profilo prelevando alcune informazioni direttame dalla piattaforma
     * di riferimento
     * in base al canale utilizzato.
     *
     * @param bot_uid   l'uid del bot di riferimento
     * @param channel   il canale utilizzato nella conversazione
     * @param sender_id l'id del mittente
     * @param lang      lingua di default del profilo
     * @return l'utente aggiornato
     */
    private ModelUser mergeWithNativeProfile(
            ModelUser profile,
            final String bot_uid, final String channel, final String sender_id,
            final String lang) {
        // se per il mittente sono già stato, e la cache è ancora valida,
        // non ripeto le operazioni
        final String cache_key = channel.concat(":").concat(bot_uid).concat(":").concat(sender_id);
        // The native profile is looked up at most once per channel, bot and sender while the cache
        // entry lives. An unexpired key returns the profile unchanged. Only the key's presence
        // matters, so the cached value is null.
        if (MemoryCache.singleton().isExpired(cache_key)) {
            // Only channel_messenger, channel_api and channel_web are handled. For any other
            // channel the profile is returned as given and no cache entry is made.
            if ("channel_messenger".equals(channel)) {
                try {
                    final MessengerUserProfile fb_profile =
                            MessengerAPI.instance().getUserProfile(sender_id, bot_uid);
                    // A null Messenger profile is turned into an exception so it gets logged
                    // below. Since no cache entry is written, the lookup is tried again on the
                    // next message.
                    if (null == fb_profile) {
                        throw new Exception(
                                FormatUtils.format(
                                        "FACEBOOK USER '%s' DOES NOT EXISTS", sender_id));
                    } else {
                        // tengo il risultato in caches
                        MemoryCache.singleton().put(cache_key, null).duration(10 * 60 * 1000);
                        // el wizard
                        return this.mergeByProfilePic(profile, fb_profile);
                    }
                } catch (final Throwable t) {
                    // Any failure in the Messenger lookup falls through and returns the profile
                    // without native fields.
                    super.error("init", t);
                }
            } else if ("channel_api".equals(channel) || "channel_web".equals(channel)) {
                // tengo il risultato in caches
                MemoryCache.singleton().put(cache_key, null).duration(10 * 60 * 1000);
                // inizializzo dati per api-bot o web-bot
                profile.locale(StringUtils.hasText(lang) ? lang : "en"); // prendo la lingua come locale.
                // Api and web channels have no native profile, so the entry is cached for 10 * 60
                // * 1000 ms (ten minutes). Only empty fields get defaults, so stored values are
                // kept. The locale, though, is always overwritten with the request language, or
                // "en" when that is empty.
                if (!StringUtils.hasText(profile.firstName())) {
                    profile.firstName("");
                }
                if (!StringUtils.hasText(profile.lastName())) {
                    profile.lastName("--");
                }
                if (!StringUtils.hasText(profile.gender())) {
                    profile.gender("u");
                }
                if (!StringUtils.hasText(profile.profilePic())) {
                    profile.profilePic("");
                }
                if (!StringUtils.hasText(profile.timezone())) {
                    profile.timezone("1");
                }
            }
        }
        return profile;
    }

    /**
     * Completa il profilo andando ad aggiornare i valori partendo dal model.
     * IMPORTANTE: il model deve avere almeno l'id del documento corrispondente.
     *
     * @param model                the jsonobject di tipo ModelUser da aggiungere.
     * @param only_existing_fields false, consente di aggiungere ad esempio campi dinamici che potrebbero
     *                             essere aggiunti durante le fasi di utilizzo del bot da parte dell'utente.
     * @return the updated record.
     */
    private ModelUser update(final JSONObject model, final boolean only_existing_fields) {
        if (null == _profile) {
            return null;
        }
        // il profilo deve essere valodao per costruzione.
        _profile.initDefaults();
        // merge del modello con i valori.
        _profile.merge(model, only_existing_fields);
        // persistenza
        return this.upsert(_profile);
    }

    private void incProfileSessionCounterAsync(ModelUser profile) {
        final String company_uid = this.companyUid();
        final String bot_id = this.botId();
        if (StringUtils.hasText(company_uid)) {
            // Bot id, company uid and profile are captured now and passed through args. The worker
            // therefore uses the values of this moment, and any error it raises is discarded.
            Async.invoke(args -> {
                try {
                    final String bid = (String) args[0];
                    final String cuid = (String) args[1];
                    final ModelUser entity = (ModelUser) args[2];
                    ContactSynchronizer.instance().incSessionCounter(bid, cuid, entity);
                } catch (final Throwable ignored) {
                    // skippa
                }
            }, bot_id, company_uid, profile);
        }
    }

    private void updateContactAsync(ModelUser profile, JSONObject data) {
        final String company_uid = this.companyUid();
        final String bot_id = this.botId();
        if (StringUtils.hasText(company_uid)) {
            // Sync errors are swallowed so contact synchronization never affects message handling.
            // data may be null, as it is when init creates the contact.
            Async.invoke(args -> {
                try {
                    final String bid = (String) args[0];
                    final String cuid = (String) args[1];
                    final ModelUser entity = (ModelUser) args[2];
                    final JSONObject custom_data = (JSONObject) args[3];
                    // con la chiamata seguente salvo i dati come contatto convas.
                    ContactSynchronizer.instance().synchronize(bid, cuid, entity, custom_data);
                } catch (final Throwable ignored) {
                    // skippa
                }
            }, bot_id, company_uid, profile, data);
        }
    }

    /**
     * Mergia il profilo con l'utente nativo su messenger
     *
     * @param profile     il profilo da mergiare/aggiornare
     * @param fb_profile  il profilo ricevuto da messegner
     */
    private ModelUser mergeByProfilePic(
            ModelUser profile,
            final MessengerUserProfile fb_profile) {
        final String profile_pic = fb_profile.profilePic();
        if (StringUtils.hasText(profile_pic)) {
            ModelUser existing = ServiceUser.instance(super.botId()).getByProfilePic(profile_pic);
            // A different stored user with the same picture URL is treated as the same person. It
            // takes the Messenger data and replaces the profile being built, and init then writes
            // the current channel, sender and bot id onto it.
            if (null != existing && !existing.key().equalsIgnoreCase(profile.key())) {
                merge(existing, fb_profile);
                profile = existing;
            } else {
                merge(profile, fb_profile);
            }
        } else {
            merge(profile, fb_profile);
        }
        return profile;
    }

    /**
     * Mergia il profilo con l'utente nativo su messenger
     *
     * @param profile     il profilo da mergiare/aggiornare
     * @param fb_profile  il profilo ricevuto da messenger
     */
    private static void merge(
            ModelUser profile,
            final MessengerUserProfile fb_profile) {
        if (null != profile && null != fb_profile) {
            // Messenger values overwrite every profile field unconditionally; no existing value is
            // preserved.
            profile.locale(fb_profile.locale());
            profile.firstName(fb_profile.firstName());
            profile.lastName(fb_profile.lastName());
            profile.gender(fb_profile.gender());
            profile.profilePic(fb_profile.profilePic());
            profile.timezone(fb_profile.timezone());
        }
    }

    // endregion

}
