/*
 * Exposes account endpoints over HTTP: login, registration, lookups by key, Facebook id or legacy
 * id, upserts, and sending or confirming email validation links. Every handler has the same shape.
 * It reads the token and passes it to the inherited auth callback. Only when no error comes back
 * does it read parameters, check that the required ones have text, call ServiceAccount or
 * UserHelper, and write JSON or HTML. Failures inside a try block go to writeError with a label,
 * missing parameters go to writeErroMissingParams, and an auth error is written unchanged.
 * Registration and upsert share one rule: a validation link is sent at most once per account,
 * tracked by a sent flag stored with the account.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.app.templates.Templates;
import com.sytevik.server.app.webserver.api.AbstractApi;
import com.sytevik.server.bot.channels.platforms.email.controller.EmailSender;
import com.sytevik.server.persistence.BaseModel;
import com.sytevik.server.persistence.controllers.user.UserHelper;
import com.sytevik.server.persistence.global.account.model.ModelAccount;
import com.sytevik.server.persistence.global.account.service.ServiceAccount;

import org.taldaza.commons.util.CollectionUtils;
import org.taldaza.commons.util.RandomUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpServerContext;

/**
 * Handlers are instance methods that lean on AbstractApi for reading the token, running auth and
 * writing responses. The class holds only static constant parameter names, so it keeps no state
 * between requests.
 */
public class ApiAccount extends AbstractApi {

    /**
     * Account key used by get, by both send-link endpoints and by both validate endpoints.
     */
    private static final String PARAM_KEY = "key";
    private static final String PARAM_ITEM = "item";
    /**
     * Read only by login, and never checked for text, unlike username and password.
     */
    private static final String PARAM_COMPANY_UID = "company_uid";


    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_LANG = "lang";
    private static final String PARAM_FACEBOOK_ID = "fb_id";
    private static final String PARAM_LEGACY_ID = "legacy_id";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_EMAIL = "email";

    /**
     * Authenticates username and password through UserHelper, passing company_uid along, and
     * writes whatever model authenticate returns as JSON. Any exception it throws is reported with
     * the label login.
     */
    public void login(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String company_uid = super.getParam(context, PARAM_COMPANY_UID);
                final String username = super.getParam(context, PARAM_USERNAME);
                final String password = super.getParam(context, PARAM_PASSWORD);
                // Only username and password are required. company_uid goes to authenticate
                // without any check.
                if (StringUtils.hasText(username) && StringUtils.hasText(password)) {
                    try {
                        final BaseModel item = UserHelper.instance().authenticate(company_uid, username, password);
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "login");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_USERNAME, PARAM_PASSWORD);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    /**
     * Creates an account whose email and username are both set from the username parameter.
     * Registration is refused with err_user_exists when an account with that email already exists.
     */
    public void register(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String username = super.getParam(context, PARAM_USERNAME);
                final String password = super.getParam(context, PARAM_PASSWORD);
                final String lang = super.getParam(context, PARAM_LANG);
                if (StringUtils.hasText(username) && StringUtils.hasText(password)) {
                    try {
                        // The duplicate check looks up by email, since the username doubles as the
                        // email. The thrown exception lands in the catch below and reaches the
                        // client through writeError.
                        ModelAccount item = ServiceAccount.instance().getByEmail(username);
                        if (null != item) {
                            throw new Exception("err_user_exists");
                        }
                        item = new ModelAccount();
                        item.email(username);
                        item.username(username);
                        // Language falls back to en when the parameter is absent or blank.
                        item.lang(StringUtils.hasText(lang) ? lang : "en");
                        // Only the encoded form of the password is put on the account.
                        item.password(ServiceAccount.encodePassword(password));
                        // The link is sent before the account is saved, and the sent flag is set
                        // on the same object so the single upsert below stores it. If sending
                        // throws, control jumps to the catch and nothing is saved.
                        if (!item.emailValidated() && !item.sentEmailvalidationLink()) {
                            // envía un link para validar el correo electronico
                            EmailSender.sendEmailValidationLink(item);
                            item.sentEmailvalidationLink(true);
                        }
                        // upsert returns the stored account, which replaces the local one so the
                        // response shows what was saved.
                        item = ServiceAccount.instance().upsert(item);
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "login");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_USERNAME, PARAM_PASSWORD);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    /**
     * Looks up an account by key and writes whatever get returns as JSON. Only the key parameter
     * is required.
     */
    public void get(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        ModelAccount item = ServiceAccount.instance().get(key);
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "get");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    /**
     * Looks up an account by the fb_id parameter and writes the result as JSON, following the same
     * flow as get.
     */
    public void getByFacebookId(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String fb_id = super.getParam(context, PARAM_FACEBOOK_ID);
                if (StringUtils.hasText(fb_id)) {
                    try {
                        ModelAccount item = ServiceAccount.instance().getByFacebookId(fb_id);
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "getByFacebookId");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_FACEBOOK_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    /**
     * Returns the account linked to legacy_id. When none exists, one is created on the fly from
     * request parameters and generated placeholders instead of being reported as missing.
     */
    public void getByLegacyId(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String legacy_id = super.getParam(context, PARAM_LEGACY_ID);
                if (StringUtils.hasText(legacy_id)) {
                    try {

                        ModelAccount item = ServiceAccount.instance().getByLegacyId(legacy_id);
                        if (null == item) {
                            // crea un item de emergencia generando los datos
                            // que faltan aleatoriamente
                            final String fake_id = RandomUtils.randomNumeric(6);
                            final String fake_user = "fake_" + fake_id;
                            // Each field prefers the request parameter and falls back to the
                            // generated value only when the parameter is absent. The username
                            // defaults to whichever email was chosen, given or generated.
                            final String name = super.getParam(context, PARAM_NAME, fake_user + " " + "orphan");
                            final String email = super.getParam(context, PARAM_EMAIL, fake_user + "@domain.com");
                            final String username = super.getParam(context, PARAM_USERNAME, email);
                            final String password = super.getParam(context, PARAM_PASSWORD, fake_id);
                            // The name is split by splitLast on a space. Token 0 becomes the first
                            // name and token 1 the last name, and CollectionUtils.get supplies an
                            // empty string when a token is missing.
                            final String[] name_tokens = StringUtils.splitLast(name, " ");
                            item = new ModelAccount();
                            item.username(username);
                            item.password(password);
                            item.email(email);
                            item.legacyId(legacy_id);
                            item.firstName(CollectionUtils.get(name_tokens, 0, ""));
                            item.lastName(CollectionUtils.get(name_tokens, 1, ""));

                            // crea el nuevo
                            item = ServiceAccount.instance().upsert(item);
                        }
                        // Unlike the other lookups, this writes item.json() rather than the model
                        // itself.
                        super.writeJSON(context, item.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "getByLegacyId");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_LEGACY_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    /**
     * Saves an account parsed from the JSON item parameter and tagged with the caller's token
     * through appToken. It then sends any pending validation links and saves again only if a sent
     * flag changed.
     */
    public void upsert(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String str_item = super.getParam(context, PARAM_ITEM);
                // item must parse as JSON; anything else is answered as a missing item parameter.
                if (StringUtils.isJSON(str_item)) {
                    try {
                        ModelAccount account = new ModelAccount(str_item).appToken(token);
                        // intenta guardar
                        ModelAccount item = ServiceAccount.instance().upsert(account);
                        // si aun no está validado el email
                        boolean updated = false;
                        // Each link goes out at most once. It is skipped when the address is
                        // already validated or the link was already sent, and the links are sent
                        // for the account returned by the first save.
                        if (!item.emailValidated() && !item.sentEmailvalidationLink()) {
                            // envía un link para validar el correo electronico
                            EmailSender.sendEmailValidationLink(item);
                            item.sentEmailvalidationLink(true);
                            updated = true;
                        }
                        // si aun no está validado el email de la companía
                        if (!item.companyEmailValidated() && !item.sentCompanyEmailvalidationLink()) {
                            // envía un link para validar el correo electronico de la company
                            EmailSender.sendCompanyEmailValidationLink(item);
                            item.sentCompanyEmailvalidationLink(true);
                            updated = true;
                        }
                        // The second upsert runs only when a flag flipped, and it persists the
                        // sent markers so a later upsert won't send again. If a send throws, the
                        // first save stays but no flag is stored.
                        if (updated) {
                            item = ServiceAccount.instance().upsert(item);
                        }

                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "upsert");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_ITEM);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }


    

    /**
     * Sends the company validation link for the account found by key, ignoring the sent flag, and
     * writes the string EmailSender returns as JSON.
     */
    public void sendCompanyEmailValidationLink(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        final ModelAccount item = ServiceAccount.instance().get(key);
                        final String email = EmailSender.sendCompanyEmailValidationLink(item);
                        super.writeJSON(context, email);
                    } catch (Throwable t) {
                        super.writeError(context, t, "validateCompanyEmail");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    /**
     * Sends the personal email validation link for the account found by key, ignoring the sent
     * flag, and writes the string EmailSender returns.
     */
    public void sendEmailValidationLink(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        final ModelAccount item = ServiceAccount.instance().get(key);
                        final String email = EmailSender.sendEmailValidationLink(item);
                        super.writeJSON(context, email);
                    } catch (Throwable t) {
                        super.writeError(context, t, "sendEmailValidationLink");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    /**
     * The service's validateCompanyEmail takes the key and returns the account. That account picks
     * the language of the confirmation page and is also handed to the template.
     */
    public void validateCompanyEmail(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        final ModelAccount item = ServiceAccount.instance().validateCompanyEmail(key);
                        // Only a non-null account produces the HTML page. With null, this handler
                        // writes no response of its own.
                        if (null != item) {
                            final String lang = item.lang();
                            super.writeHTML(context,
                                    Templates.instance().getTemplateHTML(lang, "html/email_confirmed", item));
                        }
                    } catch (Throwable t) {
                        super.writeError(context, t, "validateCompanyEmail");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

    /**
     * Same flow as validateCompanyEmail but for the personal email, rendering the same
     * html/email_confirmed template in the account's language.
     */
    public void validateEmail(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String key = super.getParam(context, PARAM_KEY);
                if (StringUtils.hasText(key)) {
                    try {
                        final ModelAccount item = ServiceAccount.instance().validateEmail(key);
                        if (null != item) {
                            final String lang = item.lang();
                            super.writeHTML(context,
                                    Templates.instance().getTemplateHTML(lang, "html/email_confirmed", item));
                        }
                    } catch (Throwable t) {
                        super.writeError(context, t, "validateEmail");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_KEY);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }
}
