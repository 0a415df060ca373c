/*
 * Defines one authenticated endpoint that answers with a JSON object holding a single filename
 * field. It reads user_id, base64, user_path and filename after auth passes.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.app.webserver.api.AbstractApi;

import org.taldaza.commons.util.JsonItem;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpServerContext;

public class ApiUpload extends AbstractApi {

	private static final String PARAM_USER_ID = "user_id";
	private static final String PARAM_USER_PATH = "user_path";
	private static final String PARAM_BASE64 = "base64";
	private static final String PARAM_FILENAME = "filename";

	/**
	 * Output key in the JSON response. It is spelled the same as the filename input parameter but
	 * names a field of the answer.
	 */
	private static final String OUT_PARAM_FILENAME = "filename";

	public void userAvatarBase64(HttpServerContext context) {
		final String app_token = super.getParamToken(context);
		super.auth(app_token, (err, valid) -> {
			if (null == err) {
				final String user_id = super.getParam(context, PARAM_USER_ID);
				final String base64 = super.getParam(context, PARAM_BASE64);
				final String user_path = super.getParam(context, PARAM_USER_PATH);
				final String filename = super.getParam(context, PARAM_FILENAME);
				// Only user_id and base64 are required, and either one missing reports both names.
				if (StringUtils.hasText(user_id) && StringUtils.hasText(base64)) {
					try {
						final String response = "";
						super.writeJSON(context, //
								new JsonItem().put(OUT_PARAM_FILENAME, response));
					} catch (Throwable t) {
						super.writeError(context, t, "userAvatarBase64");
					}
				} else {
					super.writeErroMissingParams(context, PARAM_USER_ID, PARAM_BASE64);
				}
			} else {
				super.writeError(context, err);
			}
		});
	}

}
