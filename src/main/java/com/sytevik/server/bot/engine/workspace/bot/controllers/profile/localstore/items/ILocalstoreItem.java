/*
 * Names the localstore key under which an item is saved.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.profile.localstore.items;

public interface ILocalstoreItem {
    String key();
}
