/*
 * File cache rooted at the given directory and built with BotRepositoryController.ONE_HOUR.
 */
package com.sytevik.server.bot.engine.workspace.repository;

import org.taldaza.commons.io.filecache.CacheFiles;

public class BotRepositoryCache extends CacheFiles {

    BotRepositoryCache(String root) {
        super(root, BotRepositoryController.ONE_HOUR);
    }
}
