/*
 * Internal event named "event_session_close" that carries the bot uuid plus a session id and
 * content. These are filled through setters after construction and stay null until set.
 */
package com.sytevik.server.bot.engine.workspace.bot.events;

import com.sytevik.server.bot.engine.workspace.bot.Bot;

public class BotEventSessionClose extends AbstractBotReservedEvent {

    /**
     * NAME is read when each instance is built.
     */
    public static String NAME = "event_session_close";
    private String _session_id;
    private String _session_content;

    public BotEventSessionClose(Bot bot) {
        super(bot.uuid());
        super.setName(NAME);
    }

    public void setSessionId(String value){
        _session_id = value;
    }

    public String getSessionId(){
        return _session_id;
    }

    public void setSessionContent(String value) {
        _session_content = value;
    }

    public String getSessionContent() {
        return _session_content;
    }
}
