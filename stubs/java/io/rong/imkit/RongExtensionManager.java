/*
 * Stands in for RongCloud IMKit 2.x (no registry serves it), doing only what the app calls: the
 * registered chat input modules, a DefaultExtensionModule to begin with.
 */
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RongExtensionManager {
    private static final RongExtensionManager instance = new RongExtensionManager();

    private final List<IExtensionModule> modules = new CopyOnWriteArrayList<>();

    private RongExtensionManager() {
        modules.add(new DefaultExtensionModule());
    }

    public static RongExtensionManager getInstance() {
        return instance;
    }

    public void registerExtensionModule(IExtensionModule module) {
        if (module != null && !modules.contains(module)) modules.add(module);
    }

    public void unregisterExtensionModule(IExtensionModule module) {
        modules.remove(module);
    }

    public List<IExtensionModule> getExtensionModules() {
        return new ArrayList<>(modules);
    }
}
