/*
 * Keeps one shared registry that maps plugin names to either a plugin class or a ready-made plugin
 * instance. A name may appear in only one of the two maps. The registry is built lazily by
 * instance(), and its constructor registers PluginMongoDB.class under PluginMongoDB.NAME.
 * get(name, program) checks the class map first and, on a hit, builds a new plugin with program as
 * the sole constructor argument. Otherwise it returns whatever instance is stored under that name.
 */
package com.sytevik.server.bot.engine.workspace.plugins;

import com.sytevik.server.bot.engine.workspace.plugins.db.AbstractPlugin;
import com.sytevik.server.bot.engine.workspace.plugins.db.mongo.PluginMongoDB;
import com.sytevik.server.bot.logging.BotPlatformLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.taldaza.commons.util.ClassLoaderUtils;
import org.taldaza.commons.util.FormatUtils;

public class BotPluginController extends BotPlatformLogger {

    // region fields
    private final Map<String, Class<? extends AbstractPlugin>> _reg_classes = new HashMap<>();
    private final Map<String, AbstractPlugin> _reg_instances = new HashMap<>();
    // endregion

    // region singleton
    private static BotPluginController __instance;
    // endregion

    // region ctor
    private BotPluginController() {
        // init
        init();
    }
    // endregion

    // region public methods
    public int count() {
        // Counts class registrations only, so after instances are registered this is smaller than
        // names().size().
        return _reg_classes.size();
    }

    public Set<String> names() {
        // A fresh set built from both maps, so callers can change it without touching the
        // registry.
        Set<String> result = new HashSet<>(_reg_classes.keySet());
        result.addAll(_reg_instances.keySet());
        return result;
    }

    public void register(String name, Class<? extends AbstractPlugin> aclass) throws Exception {
        // Checking names() rather than one map stops a name from being used as both class and
        // instance; a duplicate throws instead of replacing.
        if (!names().contains(name)) {
            _reg_classes.put(name, aclass);
        } else {
            throw new Exception(FormatUtils.format("Plugin already registered: '%s'", name));
        }
    }

    public void register(String name, AbstractPlugin instance) throws Exception {
        if (!names().contains(name)) {
            _reg_instances.put(name, instance);
        } else {
            throw new Exception(FormatUtils.format("Plugin already registered: '%s'", name));
        }
    }

    /**
     * Removes from both maps; an unknown name changes nothing.
     */
    public void unregister(String name) {
        _reg_classes.remove(name);
        _reg_instances.remove(name);
    }

    public Class<? extends AbstractPlugin> get(String name) {
        return _reg_classes.get(name);
    }

    public AbstractPlugin get(String name, Object program) {
        try {
            // Because names are unique across both maps, at most one lookup finds an entry; an
            // unknown name ends with null.
            Class<? extends AbstractPlugin> aclass = get(name);
            if (null != aclass) {
                return (AbstractPlugin) ClassLoaderUtils.newInstance(aclass, new Object[]{program});
            } else {
                return _reg_instances.get(name);
            }
        } catch (Throwable t) {
            // Construction failures are logged and the method returns null rather than throwing.
            super.error("get", t);
        }
        return null;
    }
    // endregion

    // region private methods
    private void init() {
        try {

            // mongodb
            register(PluginMongoDB.NAME, PluginMongoDB.class);

        } catch (Throwable t) {
            // A failed registration here is logged and the registry continues without that plugin.
            super.error("init", t);
        }
    }
    // endregion

    // region static
    public static BotPluginController instance() {
        // The registry is created on the first call and reused after that.
        if (null == __instance) {
            __instance = new BotPluginController();
        }
        return __instance;
    }
    // endregion

}
