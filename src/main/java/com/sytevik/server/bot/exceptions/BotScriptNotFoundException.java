/*
 * Exception that adds a bot model string under "bot_model" in its JSON data; it is set at
 * construction and can be changed later through the chaining setter.
 */
package com.sytevik.server.bot.exceptions;

public class BotScriptNotFoundException extends BaseException {

    private static final String FLD_BOT_MODEL = "bot_model";

    public BotScriptNotFoundException(String message, String bot_model) {
        super(message);
        setBotModel(bot_model);
    }

    public String getBotModel() {
        return _data.getString(FLD_BOT_MODEL);
    }

    public BotScriptNotFoundException setBotModel(String value) {
        _data.put(FLD_BOT_MODEL, value);
        return this;
    }
}
