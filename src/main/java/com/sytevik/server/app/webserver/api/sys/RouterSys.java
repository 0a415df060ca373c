/*
 * Registers the system REST routes under /api on a routing handler. Each path maps to a method of
 * one of five API objects or to a static ApiUtil method. The constructor creates the API objects
 * and only then calls init, because every instance route binds a method reference to a field.
 * Utility routes accept several verbs, the two email-validation links are GET routes with path
 * parameters, and everything else is POST. create is the public factory, while the constructor is
 * protected.
 */
package com.sytevik.server.app.webserver.api.sys;

import com.sytevik.server.app.webserver.api.sys.impl.ApiAccount;
import com.sytevik.server.app.webserver.api.sys.impl.ApiBotKnowledge;
import com.sytevik.server.app.webserver.api.sys.impl.ApiBotSettings;
import com.sytevik.server.app.webserver.api.sys.impl.ApiBotUser;
import com.sytevik.server.app.webserver.api.sys.impl.ApiBuilder;
import com.sytevik.server.app.webserver.api.sys.impl.ApiUtil;

import org.taldaza.ext.netty.server.web.HttpServerConfig;
import org.taldaza.ext.netty.server.web.handlers.impl.RoutingHandler;

public class RouterSys extends RoutingHandler {

    // -------------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------------

    private static final String PATH_API = "/api";
    /**
     * Each group prefix is "/api" plus a segment. For example, PATH_API_SETTINGS is
     * "/api/bot_settings", so the on route becomes "/api/bot_settings/on".
     */
    private static final String PATH_API_UTIL = PATH_API.concat("/util");
    private static final String PATH_API_ACCOUNT = PATH_API.concat("/account");
    private static final String PATH_API_SETTINGS = PATH_API.concat("/bot_settings");
    private static final String PATH_API_USER = PATH_API.concat("/bot_user");
    private static final String PATH_API_BUILDER = PATH_API.concat("/builder");
    private static final String PATH_API_KNOWLEDGE = PATH_API.concat("/knowledge");

    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private final ApiAccount _api_account;
    private final ApiBotSettings _api_settings;
    private final ApiBotUser _api_user;
    private final ApiBuilder _api_builder;
    private final ApiBotKnowledge _api_knowledge;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    protected RouterSys(HttpServerConfig config) {
        super(config);
        // All five API objects must be assigned before init, because a method reference such as
        // _api_account::get throws NullPointerException as soon as init evaluates it on a null
        // field.
        _api_account = new ApiAccount();
        _api_settings = new ApiBotSettings();
        _api_user = new ApiBotUser();
        _api_builder = new ApiBuilder();
        _api_knowledge = new ApiBotKnowledge();
        init();
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private void init() {
        // ----------------------------------------------------------
        // A P I :
        // ----------------------------------------------------------
        super.all(PATH_API
                .concat("/version"))
                .handler(ApiUtil::version);

        // The version handler is registered twice, at /api/version and at /api/util/version, so
        // both paths reach the same static ApiUtil.version.
        super.all(PATH_API_UTIL
                .concat("/version"))
                .handler(ApiUtil::version);
        // ping is registered with all, so it answers whichever HTTP method is used.
        super.all(PATH_API_UTIL
                .concat("/ping"))
                .handler(ApiUtil::ping);
        // redirect is registered with get and md5 with post, so each path answers only its one
        // verb through these routes.
        super.get(PATH_API_UTIL
                .concat("/redirect"))
                .handler(ApiUtil::redirect);
        super.post(PATH_API_UTIL
                .concat("/md5"))
                .handler(ApiUtil::md5);

        // ACCOUNT:
        super.post(PATH_API_ACCOUNT
                .concat("/get"))
                .handler(_api_account::get);
        // A single ApiAccount instance serves every account route, so get, upsert, login, register
        // and the validation calls all run on the same object.
        super.post(PATH_API_ACCOUNT
                .concat("/upsert"))
                .handler(_api_account::upsert);
        // An account can be looked up by three different keys, each on its own route: get,
        // get_by_facebook_id and get_by_legacy_id.
        super.post(PATH_API_ACCOUNT
                .concat("/get_by_facebook_id"))
                .handler(_api_account::getByFacebookId);
        super.post(PATH_API_ACCOUNT
                .concat("/get_by_legacy_id"))
                .handler(_api_account::getByLegacyId);
        super.post(PATH_API_ACCOUNT
                .concat("/login"))
                .handler(_api_account::login);
        super.post(PATH_API_ACCOUNT
                .concat("/register"))
                .handler(_api_account::register);
        // The two validation routes are GET with the named segments :app_token and :key, so a
        // plain link can carry the values. For example, /api/account/validate_email/abc/123 yields
        // app_token abc and key 123.
        super.get(PATH_API_ACCOUNT
                .concat("/validate_company_email/:app_token/:key"))
                .handler(_api_account::validateCompanyEmail);
        // validate_email has the same two path parameters as validate_company_email but is bound
        // to a different ApiAccount method.
        super.get(PATH_API_ACCOUNT.
                concat("/validate_email/:app_token/:key"))
                .handler(_api_account::validateEmail);
        super.post(PATH_API_ACCOUNT
                .concat("/send_email_validation"))
                .handler(_api_account::sendEmailValidationLink);
        // The two send routes are POST and pair by name with the two GET validate routes above:
        // send_email_validation with validate_email, and send_company_email_validation with
        // validate_company_email.
        super.post(PATH_API_ACCOUNT
                .concat("/send_company_email_validation"))
                .handler(_api_account::sendCompanyEmailValidationLink);


        // USER:
        super.post(PATH_API_USER
                .concat("/get"))
                .handler(_api_user::get);
        // SETTINGS:
        super.post(PATH_API_SETTINGS
                .concat("/on"))
                .handler(_api_settings::on);
        // on, off and is_active are separate POST routes on the one ApiBotSettings instance.
        super.post(PATH_API_SETTINGS
                .concat("/off"))
                .handler(_api_settings::off);
        super.post(PATH_API_SETTINGS
                .concat("/is_active"))
                .handler(_api_settings::isActive);
        // Path names and handler names differ here: get_chats maps to getAllChats, get_actives to
        // getActive and get_paused to getPaused, so search by both when renaming either.
        super.post(PATH_API_SETTINGS
                .concat("/get_chats"))
                .handler(_api_settings::getAllChats);
        super.post(PATH_API_SETTINGS
                .concat("/get_actives"))
                .handler(_api_settings::getActive);
        super.post(PATH_API_SETTINGS
                .concat("/get_paused"))
                .handler(_api_settings::getPaused);
        // KNOWLEDGE
        super.post(PATH_API_KNOWLEDGE
                .concat("/reindex"))
                .handler(_api_knowledge::reindex);
        // ----------------------------------------------------------
        // B U I L D E R
        // ----------------------------------------------------------
        super.post(PATH_API_BUILDER
                .concat("/create_bot"))
                .handler(_api_builder::createBot);
        // Every builder route is POST on the single ApiBuilder instance, grouped below by the kind
        // of bot data the handler names refer to.
        super.post(PATH_API_BUILDER
                .concat("/get_bot"))
                .handler(_api_builder::getBot);
        super.post(PATH_API_BUILDER
                .concat("/template_bot_once"))
                .handler(_api_builder::templateBotOnce);
        super.post(PATH_API_BUILDER
                .concat("/upsert_bot"))
                .handler(_api_builder::upsertBot);
        // Channel updates are split over three routes: update_bot_channel maps to
        // updateBotChannelInfo, and the uid and token variants map to updateBotChannelUid and
        // updateBotChannelToken.
        super.post(PATH_API_BUILDER
                .concat("/update_bot_channel"))
                .handler(_api_builder::updateBotChannelInfo);
        super.post(PATH_API_BUILDER
                .concat("/update_bot_channel_uid"))
                .handler(_api_builder::updateBotChannelUid);
        super.post(PATH_API_BUILDER
                .concat("/update_bot_channel_token"))
                .handler(_api_builder::updateBotChannelToken);
        super.post(PATH_API_BUILDER
                .concat("/remove_bot"))
                .handler(_api_builder::removeBot);
        // find_bot_by_owner maps to findByOwnerId and find_bot_by_user to findAuthorizedByUserId,
        // so these paths do not mirror their handler names.
        super.post(PATH_API_BUILDER
                .concat("/find_bot_by_owner"))
                .handler(_api_builder::findByOwnerId);
        super.post(PATH_API_BUILDER
                .concat("/find_bot_by_user"))
                .handler(_api_builder::findAuthorizedByUserId);
        super.post(PATH_API_BUILDER
                .concat("/find_templates"))
                .handler(_api_builder::findTemplates);
        // publish_bot maps to publishBot, the last bot-level route before the per-language and
        // per-item groups.
        super.post(PATH_API_BUILDER
                .concat("/publish_bot"))
                .handler(_api_builder::publishBot);

        // bot_lang:
        super.post(PATH_API_BUILDER
                .concat("/get_bot_languages"))
                .handler(_api_builder::getBotLanguages);

        // bot_i18n:
        super.post(PATH_API_BUILDER
                .concat("/get_bot_i18n"))
                .handler(_api_builder::getBotI18n);
        // The i18n group has separate routes for the whole entry (get, upsert, remove, update,
        // rename), for its language (upsert_bot_i18n_language) and for its position
        // (update_bot_i18n_pos).
        super.post(PATH_API_BUILDER
                .concat("/upsert_bot_i18n"))
                .handler(_api_builder::upsertBotI18n);
        super.post(PATH_API_BUILDER
                .concat("/upsert_bot_i18n_language"))
                .handler(_api_builder::upsertBotI18nLanguage);
        super.post(PATH_API_BUILDER
                .concat("/remove_bot_i18n"))
                .handler(_api_builder::removeBotI18n);
        super.post(PATH_API_BUILDER
                .concat("/update_bot_i18n"))
                .handler(_api_builder::updateBotI18n);
        super.post(PATH_API_BUILDER
                .concat("/rename_bot_i18n"))
                .handler(_api_builder::renameBotI18n);
        super.post(PATH_API_BUILDER
                .concat("/update_bot_i18n_pos"))
                .handler(_api_builder::updateBotI18nPos);
        // Here the path says create while the handler says new: create_bot_i18n_language maps to
        // newLanguageBotI18n and create_bot_i18n_label to newLabelBotI18n.
        super.post(PATH_API_BUILDER
                .concat("/create_bot_i18n_language"))
                .handler(_api_builder::newLanguageBotI18n);
        super.post(PATH_API_BUILDER
                .concat("/create_bot_i18n_label"))
                .handler(_api_builder::newLabelBotI18n);
        super.post(PATH_API_BUILDER
                .concat("/remove_bot_i18n_language"))
                .handler(_api_builder::removeBotI18nLanguage);
        super.post(PATH_API_BUILDER
                .concat("/remove_bot_i18n_label"))
                .handler(_api_builder::removeBotI18nLabel);
        // The synonym routes follow the usual get/upsert/remove pattern under the i18n prefix,
        // each bound to its own ApiBuilder method.
        super.post(PATH_API_BUILDER
                .concat("/get_bot_i18n_synonyms"))
                .handler(_api_builder::getBotI18nSynonyms);
        super.post(PATH_API_BUILDER
                .concat("/upsert_bot_i18n_synonyms"))
                .handler(_api_builder::upsertBotI18nSynonyms);
        super.post(PATH_API_BUILDER
                .concat("/remove_bot_i18n_synonyms"))
                .handler(_api_builder::removeBotI18nSynonyms);

        // bot_keyword:
        super.post(PATH_API_BUILDER
                .concat("/get_bot_keywords"))
                .handler(_api_builder::getBotKeywords);
        // Keyword routes use the new/upsert/remove naming, plus update_bot_keyword_pos for
        // ordering.
        super.post(PATH_API_BUILDER
                .concat("/new_bot_keyword"))
                .handler(_api_builder::newBotKeyword);
        super.post(PATH_API_BUILDER
                .concat("/upsert_bot_keyword"))
                .handler(_api_builder::upsertBotKeyword);
        super.post(PATH_API_BUILDER
                .concat("/remove_bot_keyword"))
                .handler(_api_builder::removeBotKeyword);
        super.post(PATH_API_BUILDER
                .concat("/update_bot_keyword_pos"))
                .handler(_api_builder::updateBotKeywordPos);

        // bot_domain:
        super.post(PATH_API_BUILDER
                .concat("/get_bot_domains"))
                .handler(_api_builder::getBotDomains);
        // Domain routes follow the same get/new/upsert naming as keywords.
        super.post(PATH_API_BUILDER
                .concat("/new_bot_domain"))
                .handler(_api_builder::newBotDomain);
        super.post(PATH_API_BUILDER
                .concat("/upsert_bot_domain"))
                .handler(_api_builder::upsertBotDomain);

        // bot_block_group:
        super.post(PATH_API_BUILDER
                .concat("/get_bot_block_group"))
                .handler(_api_builder::getBotBlockGroup);
        super.post(PATH_API_BUILDER
                .concat("/rename_bot_block_group"))
                .handler(_api_builder::renameBotBlockGroup);
        super.post(PATH_API_BUILDER
                .concat("/remove_bot_block_group"))
                .handler(_api_builder::removeBotBlockGroup);
        super.post(PATH_API_BUILDER
                .concat("/new_bot_block_group"))
                .handler(_api_builder::newBotBlockGroup);
        super.post(PATH_API_BUILDER
                .concat("/get_bot_block_groups"))
                .handler(_api_builder::getBotBlockGroups);
        // Keywords, block groups, blocks and i18n entries each have their own update_..._pos route
        // for ordering.
        super.post(PATH_API_BUILDER
                .concat("/update_bot_block_group_pos"))
                .handler(_api_builder::updateBotBlockGroupPos);

        // bot_block:
        super.post(PATH_API_BUILDER
                .concat("/get_bot_block"))
                .handler(_api_builder::getBotBlock);
        // Block routes mirror the block-group routes (get, rename, remove, new, list, position)
        // and add upsert_bot_block.
        super.post(PATH_API_BUILDER
                .concat("/rename_bot_block"))
                .handler(_api_builder::renameBotBlock);
        super.post(PATH_API_BUILDER
                .concat("/remove_bot_block"))
                .handler(_api_builder::removeBotBlock);
        super.post(PATH_API_BUILDER
                .concat("/new_bot_block"))
                .handler(_api_builder::newBotBlock);
        super.post(PATH_API_BUILDER
                .concat("/get_bot_blocks"))
                .handler(_api_builder::getBotBlocks);
        super.post(PATH_API_BUILDER
                .concat("/upsert_bot_block"))
                .handler(_api_builder::upsertBotBlock);
        super.post(PATH_API_BUILDER
                .concat("/update_bot_block_pos"))
                .handler(_api_builder::updateBotBlockPos);

        // bot_block_entity:
        super.post(PATH_API_BUILDER
                .concat("/new_bot_block_entity"))
                .handler(_api_builder::newBotBlockEntity);

    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public static RouterSys create(HttpServerConfig config) {
        // Every call builds a new router with fresh API objects, so two routers created this way
        // share no handler instances.
        return new RouterSys(config);
    }

}
