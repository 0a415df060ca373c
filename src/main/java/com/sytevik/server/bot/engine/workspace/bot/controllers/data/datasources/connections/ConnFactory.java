/*
 * Maps connection type names to driver classes and builds a driver for a datasource on request.
 * The single instance is created on the first call to instance() and registers the five built-in
 * types. register and unregister change that mapping for every later caller. driver() creates the
 * mapped class reflectively, passing the datasource and session as constructor arguments.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.connections;

import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDataSession;
import com.sytevik.server.bot.engine.workspace.bot.controllers.data.datasources.BotDatasource;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.logging.AbstractLogEmitter;
import org.taldaza.commons.util.ClassLoaderUtils;

public class ConnFactory extends AbstractLogEmitter {

    // ------------------------------------------------------------------------
    // f i e l d s
    // ------------------------------------------------------------------------

    private final Map<String, Class<? extends IConnDriver>> _data;

    // ------------------------------------------------------------------------
    // c o n s t r u c t o r
    // ------------------------------------------------------------------------

    private ConnFactory() {
        _data = new HashMap<>();
        init();
    }

    // ------------------------------------------------------------------------
    // p u b l i c
    // ------------------------------------------------------------------------

    public void register(final String key, Class<? extends IConnDriver> aclass) {
        // Registering an existing key replaces its class.
        _data.put(key, aclass);
    }

    public void unregister(final String key) {
        _data.remove(key);
    }

    public IConnDriver driver(
            final String type,
            BotDatasource ds,
            BotDataSession session_field) {
        // An unknown type, or a construction that throws, falls back to the internal driver over
        // the datasource's own rows. A throw is logged before the fallback.
        if (_data.containsKey(type)) {
            try {
                final Class<? extends IConnDriver> aclass = _data.get(type);
                // The class needs a constructor that takes the datasource and the session in that
                // order, as each built-in driver has.
                return (IConnDriver) ClassLoaderUtils.newInstance(aclass, new Object[]{ds, session_field});
            } catch (Throwable t) {
                super.error("driver", t);
            }
        }
        // default return
        return new ConnDriverInternal(ds, session_field);
    }

    // ------------------------------------------------------------------------
    // p r i v a t e
    // ------------------------------------------------------------------------

    private void init() {
        register(ConnDriverInternal.TYPE, ConnDriverInternal.class);
        register(ConnDriverCart.TYPE, ConnDriverCart.class);
        register(ConnDriverFile.TYPE, ConnDriverFile.class);
        register(ConnDriverAirtable.TYPE, ConnDriverAirtable.class);
        register(ConnDriverArango.TYPE, ConnDriverArango.class);
    }

    // ------------------------------------------------------------------------
    // s t a t i c
    // ------------------------------------------------------------------------

    private static ConnFactory __instance;

    public static ConnFactory instance() {
        if (null == __instance)
            __instance = new ConnFactory();
        return __instance;
    }

}
