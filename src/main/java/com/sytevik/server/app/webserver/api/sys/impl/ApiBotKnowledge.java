/*
 * Exposes one authenticated endpoint that restarts indexing of a bot's web sources. Once auth
 * passes and bot_id has text, it asks WebSiteManager for that bot's indexer, calls startIndexing
 * and answers true.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.app.webserver.api.AbstractApi;
import com.sytevik.server.bot.engine.ai.learn.sources.web.WebSiteManager;

import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpServerContext;

public class ApiBotKnowledge extends AbstractApi {

	private static final String PARAM_BOT_ID = "bot_id";

	/**
	 * Any exception from the manager or the indexer is written through writeError with the label
	 * indexSites.
	 */
	public void reindex(HttpServerContext context) {
		final String token = super.getParamToken(context);
		super.auth(token, (err, valid) -> {
			if (null == err) {
				final String bot_id = super.getParam(context, PARAM_BOT_ID);
				if (StringUtils.hasText(bot_id)) {
					try {
						// inicia la indexacion
						WebSiteManager.instance().indexer(bot_id).startIndexing();
						super.writeJSON(context, true);
					} catch (Throwable t) {
						super.writeError(context, t, "indexSites");
					}
				} else {
					super.writeErroMissingParams(context, PARAM_BOT_ID);
				}
			} else {
				super.writeError(context, err);
			}
		});
	}

}
