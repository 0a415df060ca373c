/*
 * Serves one authenticated lookup: the user with user_id within bot bot_id, read through
 * ServiceUser and written in its json() form.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.app.webserver.api.AbstractApi;
import com.sytevik.server.persistence.storebot.model.ModelUser;
import com.sytevik.server.persistence.storebot.service.ServiceUser;

import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpServerContext;

public class ApiBotUser extends AbstractApi {

    private static final String PARAM_BOT_ID = "bot_id";
    private static final String PARAM_USER_ID = "user_id";

    /**
     * Both ids must have text, and either one missing reports both names. If getById returns null,
     * the json() call throws inside the try and the failure is written through writeError with the
     * label get.
     */
    public void get(HttpServerContext context) {
        final String token = super.getParamToken(context);
        super.auth(token, (err, valid) -> {
            if (null == err) {
                final String bot_id = super.getParam(context, PARAM_BOT_ID);
                final String user_id = super.getParam(context, PARAM_USER_ID);
                if (StringUtils.hasText(bot_id) && StringUtils.hasText(user_id)) {
                    try {
                        final ModelUser item = ServiceUser.instance(bot_id).getById(user_id);
                        super.writeJSON(context, item.json());
                    } catch (Throwable t) {
                        super.writeError(context, t, "get");
                    }
                } else {
                    super.writeErroMissingParams(context, PARAM_BOT_ID, PARAM_USER_ID);
                }
            } else {
                super.writeError(context, err);
            }
        });
    }
}
