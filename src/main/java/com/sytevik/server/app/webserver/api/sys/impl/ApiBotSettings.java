/*
 * Lets an authenticated caller pause, resume and inspect a bot's chats, all kept by
 * ServiceSettings per bot_id. Pausing adds a chat id to the bot's paused set and resuming removes
 * it. The id * marks a pause of the whole bot and is the default when chat_id is absent. on and
 * off write the value of the updated setting, while isActive, getAllChats, getActive and getPaused
 * read the active and paused sets without changing them.
 */
package com.sytevik.server.app.webserver.api.sys.impl;

import com.sytevik.server.app.webserver.api.AbstractApi;
import com.sytevik.server.persistence.storebot.model.ModelSetting;
import com.sytevik.server.persistence.storebot.service.ServiceSettings;

import java.util.Set;

import org.json.JSONObject;
import org.taldaza.commons.util.StringUtils;
import org.taldaza.ext.netty.server.web.HttpServerContext;

public class ApiBotSettings extends AbstractApi {

	private static final String PARAM_BOT_ID = "bot_id";
	private static final String PARAM_CHAT_ID = "chat_id";

	/**
	 * Resumes chat_id, or * when none is given, and writes the value of the setting returned after
	 * removal.
	 */
	public void on(HttpServerContext context) {
		final String token = super.getParamToken(context);
		super.auth(token, (err, valid) -> {
			if (null == err) {
				final String bot_id = super.getParam(context, PARAM_BOT_ID);
				final String chat_id = super.getParam(context, PARAM_CHAT_ID, "*");
				if (StringUtils.hasText(bot_id)) {
					try {
						// reactiva el chat quitándolo de los pausados
						ModelSetting item = ServiceSettings.instance(bot_id).removePausedChat(chat_id);
						super.writeJSON(context, item.value());
					} catch (Throwable t) {
						super.writeError(context, t, "on");
					}
				} else {
					super.writeErroMissingParams(context, PARAM_BOT_ID);
				}
			} else {
				super.writeError(context, err);
			}
		});
	}

	/**
	 * Pauses chat_id, or * when none is given, and writes the value of the setting returned after
	 * the add.
	 */
	public void off(HttpServerContext context) {
		final String token = super.getParamToken(context);
		super.auth(token, (err, valid) -> {
			if (null == err) {
				final String bot_id = super.getParam(context, PARAM_BOT_ID);
				final String chat_id = super.getParam(context, PARAM_CHAT_ID, "*");
				if (StringUtils.hasText(bot_id)) {
					try {
						// pausa el chat
						ModelSetting item = ServiceSettings.instance(bot_id).addPausedChat(chat_id);
						super.writeJSON(context, item.value());
					} catch (Throwable t) {
						super.writeError(context, t, "off");
					}
				} else {
					super.writeErroMissingParams(context, PARAM_BOT_ID);
				}
			} else {
				super.writeError(context, err);
			}
		});
	}

	/**
	 * chat_id is read here without a default, so the check below decides how an absent id is
	 * treated.
	 */
	public void isActive(HttpServerContext context) {
		final String token = super.getParamToken(context);
		super.auth(token, (err, valid) -> {
			if (null == err) {
				final String bot_id = super.getParam(context, PARAM_BOT_ID);
				final String chat_id = super.getParam(context, PARAM_CHAT_ID);
				if (StringUtils.hasText(bot_id)) {
					try {
						// sin chat_id (o con "*") se comprueba la pausa global
						final Set<String> list = ServiceSettings.instance(bot_id).pausedChats();
						// A specific chat counts as active when its own id is not in the paused
						// set, and * is not consulted in that case. With no chat_id, or with * in
						// any letter case, the answer is whether * is absent. For example, a
						// paused set of {*} gives false with no chat_id but true for chat 42.
						final boolean response = StringUtils.hasText(chat_id) && !chat_id.equalsIgnoreCase("*")
								? !list.contains(chat_id)
								: !list.contains("*");
						super.writeJSON(context, response);
					} catch (Throwable t) {
						super.writeError(context, t, "isActive");
					}
				} else {
					super.writeErroMissingParams(context, PARAM_BOT_ID);
				}
			} else {
				super.writeError(context, err);
			}
		});
	}

	/**
	 * Builds one JSON object that maps each chat id to true when it is active and to false when it
	 * is paused.
	 */
	public void getAllChats(HttpServerContext context) {
		final String token = super.getParamToken(context);
		super.auth(token, (err, valid) -> {
			if (null == err) {
				final String bot_id = super.getParam(context, PARAM_BOT_ID);
				if (StringUtils.hasText(bot_id)) {
					try {
						// lista de respuesta
						final JSONObject response = new JSONObject();
						// obtiene los chats activos y los pausados
						final Set<String> list = ServiceSettings.instance(bot_id).activeChats();
						for (String user_id : list) {
							response.put(user_id, true);
						}
						// Paused entries are written after the active ones, so an id in both sets
						// ends up false. When the whole bot is paused, * itself appears as a key.
						final Set<String> paused_list = ServiceSettings.instance(bot_id).pausedChats();
						if (!paused_list.isEmpty()) {
							for (String user_id : paused_list) {
								response.put(user_id, false);
							}
						}

						super.writeJSON(context, response);
					} catch (Throwable t) {
						super.writeError(context, t, "getAllChats");
					}
				} else {
					super.writeErroMissingParams(context, PARAM_BOT_ID);
				}
			} else {
				super.writeError(context, err);
			}
		});
	}

	/**
	 * Writes the bot's set of active chat ids as JSON.
	 */
	public void getActive(HttpServerContext context) {
		final String token = super.getParamToken(context);
		super.auth(token, (err, valid) -> {
			if (null == err) {
				final String bot_id = super.getParam(context, PARAM_BOT_ID);
				if (StringUtils.hasText(bot_id)) {
					try {
						// obtiene los chats activos
						final Set<String> list = ServiceSettings.instance(bot_id).activeChats();
						super.writeJSON(context, list);
					} catch (Throwable t) {
						super.writeError(context, t, "getActive");
					}
				} else {
					super.writeErroMissingParams(context, PARAM_BOT_ID);
				}
			} else {
				super.writeError(context, err);
			}
		});
	}

	/**
	 * Writes the bot's set of paused chat ids as JSON, including * when the whole bot is paused.
	 */
	public void getPaused(HttpServerContext context) {
		final String token = super.getParamToken(context);
		super.auth(token, (err, valid) -> {
			if (null == err) {
				final String bot_id = super.getParam(context, PARAM_BOT_ID);
				if (StringUtils.hasText(bot_id)) {
					try {
						// obtiene los chats pausados
						final Set<String> list = ServiceSettings.instance(bot_id).pausedChats();
						super.writeJSON(context, list);
					} catch (Throwable t) {
						super.writeError(context, t, "getPaused");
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
