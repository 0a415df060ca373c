/*
 * Static helpers that do not extend AbstractApi: a liveness ping, a fixed version answer, an MD5
 * of a value for authenticated callers, and a redirect that also records the request. md5 reaches
 * auth and response writing through ApiHelper's static methods instead of inheritance. ping,
 * version and redirect run no auth at all.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.app.webserver.api.ApiHelper;
import com.sytevik.server.bot.engine.analytics.UrlTracker;

import org.taldaza.commons.async.Async;
import org.taldaza.commons.cryptograph.MD5;
import org.taldaza.commons.util.PathUtils;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpServerContext;

public class ApiUtil {

	public static void ping(HttpServerContext context) {
		context.writeJson("true");
	}

	public static void version(HttpServerContext context) {
		context.writeJson("{\"app\":\"1.3.1\"}");
	}

	public static void md5(HttpServerContext context) {
		final String token = ApiHelper.getParamToken(context);
		ApiHelper.auth(token, (err, valid) -> {
			if (null == err) {
				final String value = context.getParam("value");
				if (StringUtils.hasText(value)) {
					try {
						final String md5 = MD5.encode(value);
						ApiHelper.writeJSON(context, md5);
					} catch (Throwable t) {
						ApiHelper.writeError(context, t, "login");
					}
				} else {
					ApiHelper.writeErroMissingParams(context, "value");
				}
			} else {
				ApiHelper.writeError(context, err);
			}
		});
	}

	public static void redirect(HttpServerContext context) {
		final String raw_url = context.getParam("url");
		// Without a url parameter nothing is written.
		if (StringUtils.hasText(raw_url)) {
			// sin protocolo se asume http
			final String url = !PathUtils.hasProtocol(raw_url) && !raw_url.startsWith("http")
					? "http://" + raw_url
					: raw_url;
			// The redirect is written first and tracking runs through Async.invoke, so the client
			// gets its answer without waiting for tracking. Any tracking error is swallowed.
			context.writeRedirect(url);
			Async.invoke((args) -> {
				try {
					// registra el url en las estadísticas
					UrlTracker.instance().track(context.params());
				} catch (Throwable ignored) {
				}
			});
		}
	}

}
