/*
 * Serves one authenticated lookup: the dashboard model that ServiceDashboard, scoped by
 * company_uid, holds for user_id, written as JSON.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.app.webserver.api.AbstractApi;
import com.sytevik.server.persistence.BaseModel;
import com.sytevik.server.persistence.storecompany.service.ServiceDashboard;

import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpServerContext;

public class ApiCompanyDashboard extends AbstractApi {

    private static final String PARAM_COMPANY_UID = "company_uid";
    private static final String PARAM_USER_ID = "user_id";

    /**
     * company_uid and user_id must both have text, and either one missing reports both names.
     * Exceptions from the service are written with the label get_by_user.
     */
    public void get_by_user(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String company_uid = super.getParam(context, PARAM_COMPANY_UID);
                final String user_id = super.getParam(context, PARAM_USER_ID);
                if (StringUtils.hasText(company_uid) && StringUtils.hasText(user_id)) {
                    try {
                        final BaseModel item = ServiceDashboard.instance(company_uid).getByUserId(user_id);
                        super.writeJSON(context, item);
                    } catch (Throwable t) {
                        super.writeError(context, t, "get_by_user");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_COMPANY_UID, PARAM_USER_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }

}
