/*
 * Wraps the bot's database service for one collection, forwarding index, CRUD, query, iteration
 * and geographic calls. Each call passes the prefix flag and collection name, read from the shared
 * settings at that moment. Because those values are read live, a later change to the settings
 * object redirects this service as well. Script callbacks passed to forEach run once per item, and
 * each return value is converted to a boolean that is handed back to the underlying iteration.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.db;

import com.sytevik.server.bot.engine.workspace.bot.controllers.BotDBService;

import org.openjdk.nashorn.api.scripting.JSObject;

import org.taldaza.commons.util.ConversionUtils;

public class DBService implements IDBService {

    //----------------------------------------------------------------------------------------------
    //  f i e l d s
    //----------------------------------------------------------------------------------------------

    private final DBPlugin.DBPluginSettings _settings;
    /**
     * Taken from the settings' bot once at construction; every operation goes through it.
     */
    private final BotDBService _service;

    //----------------------------------------------------------------------------------------------
    //  c o n s t r u c t o r
    //----------------------------------------------------------------------------------------------


    public DBService(final DBPlugin.DBPluginSettings settings) {
        super();
        _settings = settings;
        _service = settings.bot().db();
    }

    //----------------------------------------------------------------------------------------------
    //  i n d i c e s
    //----------------------------------------------------------------------------------------------

    @Override
    public void createIndex(final Object fields_array, final Object is_unique) {
        // Arguments pass through untyped, and the bot's database service decides how to read the
        // field list and unique flag.
        _service.createIndex(this.usePrefix(), this.collection(), fields_array, is_unique);
    }

    @Override
    public void createGeoIndex(Object fields_array) {
        _service.createGeoIndex(this.usePrefix(), this.collection(), fields_array);
    }

    @Override
    public void removeIndex(final Object fields_array) {
        _service.removeIndex(this.usePrefix(), this.collection(), fields_array);
    }

    //----------------------------------------------------------------------------------------------
    //  C R U D
    //----------------------------------------------------------------------------------------------

    @Override
    public String upsert(final Object entity) {
        return _service.upsert(this.usePrefix(), this.collection(), entity);
    }

    @Override
    public boolean remove(final String key) {
        return _service.remove(this.usePrefix(), this.collection(), key);
    }

    @Override
    public String removeEqual(final Object argsMap) {
        return _service.removeEqual(this.usePrefix(), this.collection(), argsMap);
    }

    @Override
    public String findOne(final String key) {
        return _service.findOne(this.usePrefix(), this.collection(), key);
    }

    @Override
    public String findEqual(final Object argsMap) {
        return _service.findEqual(this.usePrefix(), this.collection(), argsMap);
    }

    /**
     * Not part of IDBService, so it is reachable only through this class; the query text and bound
     * arguments are forwarded as given.
     */
    public String find(final String query, final Object argsMap) {
        return _service.find(this.usePrefix(), this.collection(), query, argsMap);
    }

    public void forEach(final JSObject func) {
        // Shortcuts for the full forEach with an empty query and, in this first form, no bound
        // arguments.
        this.forEach(func, "", null);
    }

    public void forEach(final JSObject func, final Object bindArgs) {
        this.forEach(func, "", bindArgs);
    }

    public void forEach(final JSObject func, final String query, final Object bindArgs) {
        // A null or non-function argument makes the call a silent no-op rather than an error.
        if (null != func && func.isFunction()) {
            _service.forEach(this.usePrefix(), this.collection(), (item) -> {
                // The function is invoked with itself as this and the current item as its only
                // argument. A result that cannot be read as a boolean falls back to false, and the
                // bot's database service decides what true or false means for the iteration.
                final Object response = func.call(func, item);
                // return boolean
                return ConversionUtils.toBoolean(response, false);
            }, query, bindArgs);
        }
    }

    //----------------------------------------------------------------------------------------------
    //  G E O
    //----------------------------------------------------------------------------------------------

    @Override
    public String within(final Object raw_lat, final Object raw_lon, final Object raw_radius_mt) {
        return _service.within(this.usePrefix(), this.collection(), raw_lat, raw_lon, raw_radius_mt);
    }

    //----------------------------------------------------------------------------------------------
    //  p r i v a t e
    //----------------------------------------------------------------------------------------------

    private boolean usePrefix() {
        // Read on every call rather than cached, so changes to the settings take effect
        // immediately.
        return _settings.getUsePrefix();
    }

    private String collection() {
        return _settings.getCollectionName();
    }

}
