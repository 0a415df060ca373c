/*
 * Logs a user in and attaches their dashboard, creating one from a bundled JSON template on first
 * login. With a company uid the login goes to that company's team members, otherwise to the global
 * accounts. The chosen branch also fixes the dashboard owner id and which template is used. The
 * logged-in record is returned with is_account and dashboard added, or null when login fails.
 */
package com.sytevik.server.persistence.controllers.user;

import com.sytevik.server.persistence.BaseModel;
import com.sytevik.server.persistence.DBController;
import com.sytevik.server.persistence.global.account.model.ModelAccount;
import com.sytevik.server.persistence.global.account.service.ServiceAccount;
import com.sytevik.server.persistence.storecompany.model.ModelDashboard;
import com.sytevik.server.persistence.storecompany.service.ServiceDashboard;
import com.sytevik.server.persistence.storecompany.service.ServiceTeamMember;

import org.taldaza.commons.util.ClassLoaderUtils;
import org.taldaza.commons.util.StringUtils;

@SuppressWarnings({"Duplicates"})
public class UserHelper {

    public BaseModel authenticate(final String param_company_uid, final String param_username, final String param_password) {
        final BaseModel item = StringUtils.hasText(param_company_uid)
                ? ServiceTeamMember.instance(param_company_uid).login(param_username, param_password)
                : ServiceAccount.instance().login(param_username, param_password);
        if (null != item) {
            final boolean is_account;
            final String company_uid;
            final String dashboard_user_id;
            // find dashboard
            if (StringUtils.hasText(param_company_uid)) {
                // user
                is_account = false;
                company_uid = param_company_uid;
                // Owner id for a team member is '<company database name>:sys_users:<member key>';
                // for an account it is '<global database name>:accounts:<account key>', so the two
                // kinds of owner never share an id.
                dashboard_user_id = DBController.DBNameCom(param_company_uid).concat(":").concat("sys_users").concat(":").concat(item.key());
            } else {
                // account
                is_account = true;
                // If the account record has no company_uid, the ModelAccount constructor assigns a
                // random one here; it is stored with the account's first dashboard below.
                company_uid = new ModelAccount(item).companyUid();
                dashboard_user_id = DBController.DBName().concat(":").concat(ModelAccount.COLLECTION).concat(":").concat(item.key());
            }
            // get dashboard for this user
            ModelDashboard dashboard = ServiceDashboard.instance(company_uid).getByUserId(dashboard_user_id);
            if (null == dashboard) {
                // not found: create one
                dashboard = UserHelper.getDefaultDashboard(is_account);
                dashboard.userId(dashboard_user_id);
                // The object returned by upsert, not the template copy, is what gets attached to
                // the user.
                dashboard = ServiceDashboard.instance(company_uid).upsert(dashboard);
                if (is_account) {
                    // Without this write, a later login on an account lacking company_uid would
                    // wrap the record again, get a different random uid and miss the dashboard
                    // created here.
                    ServiceAccount.instance().updateField(item.key(), ModelAccount.FLD_COMPANY_UID, company_uid);
                }
            }

            // add info to user
            item.put("is_account", is_account);
            item.put("dashboard", dashboard);

            return item;
        }
        return null;
    }

    //region Privates

    private static final String DEFAULT_DASHBOARD_ACCOUNT = ClassLoaderUtils.getResourceAsString(null, UserHelper.class, "dashboard_account.json");
    private static final String DEFAULT_DASHBOARD_USER = ClassLoaderUtils.getResourceAsString(null, UserHelper.class, "dashboard_user.json");

    private static ModelDashboard getDefaultDashboard(boolean is_account) {
        return is_account ? new ModelDashboard(DEFAULT_DASHBOARD_ACCOUNT) : new ModelDashboard(DEFAULT_DASHBOARD_USER);
    }

    //endregion Privates

    //region Singleton

    private static UserHelper __instance;

    private UserHelper() {
    }

    // Creates the single shared instance on first call.
    public static UserHelper instance() {
        if (null == __instance) {
            __instance = new UserHelper();
        }
        return __instance;
    }

    //endregion Singleton

}
