/*
 * Normalizes a raw keyword with RegExpUtils.replaceNotChars, then lowercases the result.
 */
package com.sytevik.server.bot.engine.ai.utils;

import org.taldaza.commons.util.RegExpUtils;

public class AiUtils {

    public static String clearKeyword(String raw) {
        return RegExpUtils.replaceNotChars(raw).toLowerCase();
    }
}
