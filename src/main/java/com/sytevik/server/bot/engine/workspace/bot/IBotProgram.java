package com.sytevik.server.bot.engine.workspace.bot;

import java.util.Map;

/**
 * Lets callers query and invoke functions of a bot's script object and read the context map that
 * script runs with.
 */
public interface IBotProgram {

    /**
     * check if the program has a specific member
     *
     * @param memberName member name
     * @return true when the program has that member; false otherwise
     */
    boolean hasMember(String memberName);

    /**
     * call for a member
     *
     * @param scriptName function name
     * @param args       optional arguments
     * @return function result
     */
    Object callMember(String scriptName, Object... args);

    /**
     * get an object from the program context
     *
     * @param key object key-name
     * @return object requested or null
     */
    Object getContextObject(final String key);

    /**
     * get the program context
     *
     * @return context's map
     */
    Map<String, Object> getContextMap();

}
