/*
 * Keeps user accounts in the "accounts" collection behind one lazily created shared instance, with
 * lookups by email, Facebook id, legacy id, company domain and the username/password pair. Every
 * save goes through upsert, which first turns the password into a "data:"-prefixed MD5 form and
 * leaves values that already carry the prefix unchanged, so saving the same account again does not
 * hash it twice. After saving, accounts with a company uid and a validated company email are
 * pushed to that company's ServiceTeamMember. The bot-name and validation helpers load by id,
 * change the model and save through upsert, so the same encoding and sync apply.
 */
package com.sytevik.server.persistence.global.account.service;

import com.sytevik.server.persistence.BaseService;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.account.model.ModelAccount;
import com.sytevik.server.persistence.storecompany.service.ServiceTeamMember;

import java.util.ArrayList;
import java.util.Collection;

import org.taldaza.commons.cryptograph.MD5;
import org.taldaza.commons.util.MapBuilder;
import org.taldaza.commons.util.RegExpUtils;
import org.taldaza.commons.util.StringUtils;

public class ServiceAccount
        extends
        BaseService<ModelAccount> {

    private static final String COLL_NAME = "accounts";

    /**
     * These names serve both the index definitions and the equality query maps, so they must match
     * the stored document keys exactly.
     */
    private static final String FLD_EMAIL = "email";
    private static final String FLD_USERNAME = "username";
    private static final String FLD_PASSWORD = "password";
    private static final String FLD_FACEBOOK_ID = "facebook_id";
    private static final String FLD_LEGACY_ID = "legacy_id";
    private static final String FLD_COMPANY_UID = "company_uid";
    private static final String FLD_COMPANY_DOMAIN = "company_domain";
    private static final String FLD_COMPANY_EMAIL_VALIDATED = "company_email_validated";


    // singleton
    private static ServiceAccount __instance;

    // ctor
    private ServiceAccount() {
        // The parent receives the shared database from DBController, and the indexes below are
        // declared on the collection it opens.
        super(DBController.instance().db(), COLL_NAME, ModelAccount.class);
        // indici
        super.collection().schema().addIndex(new String[]{FLD_EMAIL}, true);
        // Login queries on exactly this username and encoded password pair, and the index is
        // declared with the same flag as the email index above.
        super.collection().schema().addIndex(new String[]{FLD_USERNAME, FLD_PASSWORD}, true);
        super.collection().schema().addIndex(new String[]{FLD_FACEBOOK_ID}, false);
        super.collection().schema().addIndex(new String[]{FLD_LEGACY_ID}, false);
        super.collection().schema().addIndex(new String[]{FLD_COMPANY_UID}, false);
        // This compound index has the same two fields that getByCompanyDomain filters on.
        super.collection().schema().addIndex(new String[]{FLD_COMPANY_DOMAIN, FLD_COMPANY_EMAIL_VALIDATED}, false);
    }

    /**
     * Encoding happens before the parent save, so the stored value and the returned model both
     * hold the prefixed form.
     */
    @Override
    public ModelAccount upsert(ModelAccount item) {
        // codifca la password
        item.password(encodePassword(item.password()));
        // salva
        ModelAccount response = super.upsert(item);
        // controlla se l'utente è membro team
        // di qualche azienda.
        String company_uid = response.companyUid();
        // Both conditions are needed: a company uid whose company email is not yet validated is
        // saved but not synced.
        if (StringUtils.hasText(company_uid) &&
                response.companyEmailValidated()) {
            // sincronizza
            ServiceTeamMember.instance(company_uid).sync(response);
        }
        return response;
    }

    /**
     * Direct field writes bypass upsert, so the password case is handled here to keep the stored
     * format the same.
     */
    @Override
    public ModelAccount updateField(String id, String field_name, Object field_value) {
        // The field name is compared without regard to case, so "Password" is encoded too, while
        // an already prefixed value passes through as it is.
        Object value = "password".equalsIgnoreCase(field_name) ?
                encodePassword(field_value.toString()) :
                field_value;
        return super.updateField(id,
                field_name,
                value);
    }

    /**
     * This is an exact equality match, so differences in case or spacing in the email give no
     * match.
     */
    public ModelAccount getByEmail(String email) {
        return
                super.collection()
                        .findOneEqual(
                                MapBuilder.
                                        createSO()
                                        .put(FLD_EMAIL, email)
                                        .toMap()
                        );
    }

    /**
     * Removes one account whose email matches exactly and returns the model from the collection
     * call.
     */
    public ModelAccount removeByEmail(String email) {
        return
                super.collection()
                        .removeOneEqual(
                                MapBuilder.
                                        createSO()
                                        .put(FLD_EMAIL, email)
                                        .toMap()
                        );
    }


    public ModelAccount getByFacebookId(String fb_id) {
        return
                super.collection()
                        .findOneEqual(
                                MapBuilder.
                                        createSO()
                                        .put(FLD_FACEBOOK_ID, fb_id)
                                        .toMap()
                        );
    }

    public ModelAccount getByLegacyId(String legacy_id) {
        return
                super.collection()
                        .findOneEqual(
                                MapBuilder.
                                        createSO()
                                        .put(FLD_LEGACY_ID, legacy_id)
                                        .toMap()
                        );
    }

    /**
     * effettua il login
     *
     * @param username username da verificare
     * @param password password in chiaro da verificare (viene sempre codificata)
     * @return account trovato o null
     */
    public ModelAccount login(String username, String password) {
        // codifica la password
        String enc_psw = encodePassword(password, true);
        // cerca
        return
                super.collection()
                        .findOneEqual(
                                MapBuilder.
                                        createSO()
                                        .put(FLD_USERNAME, username)
                                        .put(FLD_PASSWORD, enc_psw)
                                        .toMap()
                        );
    }

    /**
     * aggiunge il nome di un bot alla lista dei bot
     * in possesso dell'utente
     *
     * @param id       id utente
     * @param bot_name nome del bot
     * @return ModelAccount
     */
    public ModelAccount addBotName(String id, String bot_name) {
        // The account is read straight from the collection; an unknown id skips the save and
        // returns null.
        ModelAccount model = super.collection().get(id);
        if (null != model) {
            // aggiunge
            model
                    .addBotName(bot_name);
            // salva
            return
                    this.upsert(model);
        }
        return null;
    }

    /**
     * rimuove il nome di un bot dalla lista dei bot
     * in possesso dell'utente
     *
     * @param id       id utente
     * @param bot_name nome del bot
     * @return ModelAccount
     */
    public ModelAccount removeBotName(String id, String bot_name) {
        // As in addBotName, a missing account means nothing is saved and null is returned.
        ModelAccount model = super.collection().get(id);
        if (null != model) {
            // rimuove
            model
                    .removeBotName(bot_name);
            // salva
            return
                    this.upsert(model);
        }
        return null;
    }

    /**
     * restituisce tutti gli account con dominio mail uguale
     * a quello passato e tali che la validazione abbia avuto successo
     *
     * @param domain nome dominio
     * @return Collection di ModelAccount che verificano i criteri
     */
    public Collection<ModelAccount> getByCompanyDomain(String domain) {
        // The domain is lowercased before matching, so only accounts whose stored domain is
        // lowercase are found, and only those with a validated company email.
        return
                super.collection().findEqual(
                        MapBuilder
                                .createSO()
                                .put(FLD_COMPANY_DOMAIN, domain.toLowerCase())
                                .put(FLD_COMPANY_EMAIL_VALIDATED, true)
                                .toMap()
                );
    }

    /**
     * valida la mail aziendale
     *
     * @param key chiave primaria (id)
     * @return ModelAccount aggiornato
     */
    public ModelAccount validateCompanyEmail(String key) {
        // Validation can also clear the flag: an empty or malformed company email stores false,
        // and upsert then skips the team sync.
        ModelAccount entity = this.get(key);
        if (null != entity) {
            // For example, "a@b" depends on RegExpUtils, while an empty string fails the hasText
            // check first, so the regex is never run on it.
            boolean valid =
                    StringUtils.hasText(entity.companyEmail()) &&
                            RegExpUtils.isValidEmail(entity.companyEmail());
            // aggiorna
            entity.companyEmailValidated(valid);
            // upsert
            return
                    this.upsert(entity);
        }
        return null;
    }

    /**
     * valida la mail dell'utente
     *
     * @param key chiave primaria (id)
     * @return ModelAccount aggiornato
     */
    public ModelAccount validateEmail(String key) {
        // This flag does not affect the team sync in upsert, which checks only the company email
        // flag.
        ModelAccount entity = this.get(key);
        if (null != entity) {
            boolean valid =
                    StringUtils.hasText(entity.email()) &&
                            RegExpUtils.isValidEmail(entity.email());
            // aggiorna
            entity.emailValidated(valid);
            // upsert
            return
                    this.upsert(entity);
        }
        return null;
    }

    /**
     * restituisce l'elenco di tutti i codici azienda
     * attualmente presenti nel database
     *
     * @return array di codici azienda
     */
    public String[] companies() {
        // The list keeps first-seen order and skips repeats, so the uids A, B, A across accounts
        // give [A, B].
        Collection<String> response = new ArrayList<>();
        super.collection().forEach(item -> {
            String company_uid = item.companyUid();
            // Accounts with a blank or null company uid are left out.
            if (StringUtils.hasText(company_uid) && !response.contains(company_uid)) {
                response.add(company_uid);
            }
            return false;
        });
        return
                response.toArray(new String[response.size()]);
    }

    /**
     * The constructor, and with it the index declarations, runs only on the first call.
     */
    public static ServiceAccount instance() {
        if (null == __instance) {
            __instance = new ServiceAccount();
        }
        return __instance;
    }

    /**
     * restituisce la stringa codificata.
     * se la stringa è già stata codificata almeno una volta allora
     * la restituisce invariata
     *
     * @param value stringa da codificare
     * @return stringa codificata
     */
    public static String encodePassword(String value) {
        // Without forcing, a value that already starts with "data:" is returned unchanged, which
        // lets upsert be called many times on the same model.
        return encodePassword(value, false);
    }


    /**
     * restituisce la stringa codificata.
     * se la stringa è già stata codificata almento una volta allora
     * non la codifica più
     *
     * @param value stringa da codificare
     * @param force forza la codifica anche se la stringa
     *              è gia codificata
     * @return stringa codificata
     */
    public static String encodePassword(String value, boolean force) {
        // A null value makes startsWith throw, and the catch then returns null, so a missing
        // password stays missing.
        try {
            // se già inizia con il prefisso e non si forza
            // allora non ricodifiica
            if (value.startsWith("data:") && !force) {
                return value;
            }
            return
                    "data:" + MD5.encode(value);
        } catch (Throwable e) {
            // errore, restituisce il valore originale
            return value;
        }
    }
}
