/*
 * Contract for connection drivers: fetch a page, count records, report whether more follow.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataList;

public interface IConnDriver {

    BotDataList getData();

    int count();

    boolean hasNextData();


}
