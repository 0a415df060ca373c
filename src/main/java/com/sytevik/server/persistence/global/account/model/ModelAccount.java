/*
 * Holds one account record as a BaseModel keyed by the FLD_ names, with getters and fluent setters
 * that return this for chaining. Both constructors run init, which fills missing fields with
 * defaults: a random company uid, enabled, not admin or operator, and company email not validated.
 * It also adds the default apps, a placeholder Facebook id and a random legacy id. The company
 * domain cannot be set from outside; it is derived from the company email when that email is set
 * and once at construction. Bot names are stored as a list but read as a set copy.
 */
package com.sytevik.server.persistence.global.account.model;

import com.sytevik.server.persistence.BaseModel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.taldaza.commons.cryptograph.MD5;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.RegExpUtils;
import org.taldaza.commons.util.StringUtils;

public class ModelAccount extends BaseModel {

    /**
     * Collection name, also used by UserHelper when building an account's dashboard owner id.
     */
    public static final String COLLECTION = "accounts";

    //region Fields

    public static final String FLD_APP_TOKEN = "app_token";
    public static final String FLD_USERNAME = "username";
    public static final String FLD_PASSWORD = "password";
    public static final String FLD_COMPANY = "company";
    public static final String FLD_COMPANY_UID = "company_uid";
    public static final String FLD_COMPANY_EMAIL = "company_email";
    public static final String FLD_COMPANY_EMAIL_VALIDATED = "company_email_validated";
    public static final String FLD_SENT_COMPANY_EMAIL_VALIDATION_LINK = "sent_company_email_validation_link";
    public static final String FLD_COMPANY_DOMAIN = "company_domain";
    public static final String FLD_EMAIL = "email";
    public static final String FLD_EMAIL_VALIDATED = "email_validated";
    public static final String FLD_SENT_EMAIL_VALIDATION_LINK = "sent_email_validation_link";
    public static final String FLD_MOBILE = "mobile";
    public static final String FLD_PHONE = "phone";
    public static final String FLD_FIRST_NAME = "first_name";
    public static final String FLD_LAST_NAME = "last_name";
    public static final String FLD_LANG = "lang";
    public static final String FLD_PROFILE_PIC = "profile_pic";
    public static final String FLD_PARENT_ID = "parent_id";
    public static final String FLD_FACEBOOK_ID = "facebook_id";
    public static final String FLD_FACEBOOK_TOKEN = "facebook_token";
    public static final String FLD_LEGACY_ID = "legacy_id";
    public static final String FLD_BOT_NAMES = "bot_names";
    public static final String FLD_IS_ENABLED = "is_enabled";
    public static final String FLD_IS_ADMIN = "is_admin";
    public static final String FLD_IS_OPERATOR = "is_operator";
    public static final String FLD_ENABLED_APPS = "enabled_apps";

    private static final String APP_BUILD = "app_build";
    private static final String APP_ANALYTICS = "app_analytics";
    private static final String APP_LIVE = "app_live";
    /**
     * Apps that init adds to enabled_apps when absent; here only app_live.
     */
    private static final String[] ENABLED_APPS = new String[]{APP_LIVE};
    /**
     * Prefix marking a generated placeholder Facebook id; hasFacebookId treats ids with it as no
     * id.
     */
    private static final String FAKE_ID = "fake:";

    //endregion Fields

    //region Constructor

    public ModelAccount() {
        init();
    }

    /**
     * Wraps an existing record, such as a login result, then fills defaults, so a record without
     * company_uid gets a new random uid each time it is wrapped until that uid is saved.
     */
    public ModelAccount(final Object item) {
        super(item);
        init();
    }

    //endregion Constructor

    //region Getters & Setters

    public boolean isEnabled() {
        return super.getBoolean(FLD_IS_ENABLED);
    }

    public ModelAccount isEnabled(final boolean value) {
        super.put(FLD_IS_ENABLED, value);
        return this;
    }

    public boolean isAdmin() {
        return super.getBoolean(FLD_IS_ADMIN);
    }

    public ModelAccount isAdmin(final boolean value) {
        super.put(FLD_IS_ADMIN, value);
        return this;
    }

    public boolean isOperator() {
        return super.getBoolean(FLD_IS_OPERATOR);
    }

    public ModelAccount isOperator(final boolean value) {
        super.put(FLD_IS_OPERATOR, value);
        return this;
    }

    public String appToken() {
        return super.getString(FLD_APP_TOKEN);
    }

    public ModelAccount appToken(final String value) {
        super.put(FLD_APP_TOKEN, value);
        return this;
    }

    public String username() {
        return super.getString(FLD_USERNAME);
    }

    public ModelAccount username(final String value) {
        super.put(FLD_USERNAME, value);
        return this;
    }

    public String password() {
        return super.getString(FLD_PASSWORD);
    }

    public ModelAccount password(final String value) {
        super.put(FLD_PASSWORD, value);
        return this;
    }

    public String legacyId() {
        return super.getString(FLD_LEGACY_ID);
    }

    public ModelAccount legacyId(final String value) {
        super.put(FLD_LEGACY_ID, value);
        return this;
    }

    /**
     * True only for a real id, meaning text that does not start with 'fake:'. Because init fills a
     * placeholder, facebookId() alone is usually non-empty; 'fake:abc' gives false and '1234'
     * gives true.
     */
    public boolean hasFacebookId() {
        final String facebook_id = this.facebookId();
        return StringUtils.hasText(facebook_id) && (!facebook_id.startsWith(FAKE_ID));
    }

    public String facebookId() {
        return super.getString(FLD_FACEBOOK_ID);
    }

    public ModelAccount facebookId(final String value) {
        super.put(FLD_FACEBOOK_ID, value);
        return this;
    }

    public String facebookToken() {
        return super.getString(FLD_FACEBOOK_TOKEN);
    }

    public ModelAccount facebookToken(final String value) {
        super.put(FLD_FACEBOOK_TOKEN, value);
        return this;
    }

    public String firstName() {
        return super.getString(FLD_FIRST_NAME);
    }

    public ModelAccount firstName(final String value) {
        super.put(FLD_FIRST_NAME, value);
        return this;
    }

    public String lastName() {
        return super.getString(FLD_LAST_NAME);
    }

    public ModelAccount lastName(final String value) {
        super.put(FLD_LAST_NAME, value);
        return this;
    }

    public String lang() {
        return super.getString(FLD_LANG);
    }

    public ModelAccount lang(final String value) {
        super.putNotEmpty(FLD_LANG, value);
        return this;
    }

    public String company() {
        return super.getString(FLD_COMPANY);
    }

    public ModelAccount company(final String value) {
        super.put(FLD_COMPANY, value);
        return this;
    }

    public String companyUid() {
        return super.getString(FLD_COMPANY_UID);
    }

    public ModelAccount companyUid(final String value) {
        super.put(FLD_COMPANY_UID, value);
        return this;
    }

    public String companyEmail() {
        return super.getString(FLD_COMPANY_EMAIL);
    }

    /**
     * Also recomputes company_domain; an empty or invalid email leaves the previous domain in
     * place rather than clearing it.
     */
    public ModelAccount companyEmail(final String value) {
        super.put(FLD_COMPANY_EMAIL, value);
        this.updateDomain(value);
        return this;
    }

    public boolean companyEmailValidated() {
        return super.getBoolean(FLD_COMPANY_EMAIL_VALIDATED);
    }

    public ModelAccount companyEmailValidated(final boolean value) {
        super.put(FLD_COMPANY_EMAIL_VALIDATED, value);
        return this;
    }

    public boolean sentCompanyEmailvalidationLink() {
        return super.getBoolean(FLD_SENT_COMPANY_EMAIL_VALIDATION_LINK);
    }

    public ModelAccount sentCompanyEmailvalidationLink(final boolean value) {
        super.put(FLD_SENT_COMPANY_EMAIL_VALIDATION_LINK, value);
        return this;
    }

    public String companyDomain() {
        return super.getString(FLD_COMPANY_DOMAIN);
    }

    /**
     * Private, so the domain only ever comes from updateDomain.
     */
    private void companyDomain(final String value) {
        super.put(FLD_COMPANY_DOMAIN, value);
    }

    public String email() {
        return super.getString(FLD_EMAIL);
    }

    public ModelAccount email(final String value) {
        super.put(FLD_EMAIL, value);
        return this;
    }

    public boolean emailValidated() {
        return super.getBoolean(FLD_EMAIL_VALIDATED);
    }

    public ModelAccount emailValidated(final boolean value) {
        super.put(FLD_EMAIL_VALIDATED, value);
        return this;
    }

    public boolean sentEmailvalidationLink() {
        return super.getBoolean(FLD_SENT_EMAIL_VALIDATION_LINK);
    }

    public ModelAccount sentEmailvalidationLink(final boolean value) {
        super.put(FLD_SENT_EMAIL_VALIDATION_LINK, value);
        return this;
    }

    public String mobile() {
        return super.getString(FLD_MOBILE);
    }

    public ModelAccount mobile(final String value) {
        super.put(FLD_MOBILE, value);
        return this;
    }

    public String phone() {
        return super.getString(FLD_PHONE);
    }

    public ModelAccount phone(final String value) {
        super.put(FLD_PHONE, value);
        return this;
    }

    public String profilePic() {
        return super.getString(FLD_PROFILE_PIC);
    }

    public ModelAccount profilePic(final String value) {
        super.put(FLD_PROFILE_PIC, value);
        return this;
    }

    /**
     * Builds a new set from the stored list, so duplicates collapse and edits to the returned set
     * are not written back. A missing field gives an empty set without reading the list.
     */
    public Set<String> botNames() {
        final Set<String> names = new HashSet<>();
        if (super.has(FLD_BOT_NAMES)) {
            final Collection<String> array = this.botNamesArray();
            names.addAll(array);
        }
        return names;
    }

    public ModelAccount addBotName(final String value) {
        // The duplicate check uses the set copy, while the add goes to the list returned by
        // getList.
        if (!this.botNames().contains(value)) {
            this.botNamesArray().add(value);
        }
        return this;
    }

    public ModelAccount removeBotName(final String value) {
        final Set<String> names = this.botNames();
        if (names.contains(value)) {
            // Collection.remove drops only one matching element.
            this.botNamesArray().remove(value);
        }
        return this;
    }

    public Collection<String> enabledApps() {
        return super.getList(FLD_ENABLED_APPS);
    }

    //endregion Getters & Setters

    //region Privates

    private void init() {
        // Each default below is written only when its field is missing, so values loaded from
        // storage are kept.
        if (!super.has(FLD_COMPANY_UID)) {
            // MD5 of a random UUID gives a different company uid on every run against a record
            // without one.
            this.companyUid(MD5.encode(RandomUtils.randomUUID()));
        }
        if (!super.has(FLD_IS_ENABLED)) {
            this.isEnabled(true);
        }
        if (!super.has(FLD_IS_ADMIN)) {
            this.isAdmin(false);
        }
        if (!super.has(FLD_IS_OPERATOR)) {
            this.isOperator(false);
        }
        if (!super.has(FLD_COMPANY_EMAIL_VALIDATED)) {
            this.companyEmailValidated(false);
        }
        // enabled_apps
        final Collection<String> list = this.enabledApps();
        // Adds each default app not yet listed and keeps any others; unlike the other defaults,
        // this runs even when the field exists.
        for (String app : ENABLED_APPS) {
            if (!list.contains(app))
                list.add(app);
        }
        if (!super.has(FLD_FACEBOOK_ID)) {
            // The 'fake:' prefix keeps the field filled while hasFacebookId still reports no real
            // id.
            this.facebookId(FAKE_ID + RandomUtils.randomUUID());
        }
        if (!super.has(FLD_LEGACY_ID)) {
            // The prefix is the field name itself, giving values of 'legacy_id' followed directly
            // by a UUID.
            this.legacyId(FLD_LEGACY_ID + RandomUtils.randomUUID());
        }
        // domain
        this.updateDomain(this.companyEmail());
    }

    private Collection<String> botNamesArray() {
        return super.getList(FLD_BOT_NAMES);
    }

    private void updateDomain(final String company_email) {
        // domain: parse company_email
        if (StringUtils.hasText(company_email) && RegExpUtils.isValidEmail(company_email)) {
            final String[] tokens = StringUtils.split(company_email, "@");
            if (tokens.length == 2) {
                this.companyDomain(tokens[1].toLowerCase());
            }
        }
    }

    //endregion Privates

}
