/*
 * Stands in for RongCloud IMKit 2.x (no registry serves it), doing only what the app calls: the
 * module registered by default, whose plugins an app's own module can filter.
 */
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imlib.model.Conversation;

/**
 * Only FilePlugin here; IMKit's also offers ImagePlugin.
 */
public class DefaultExtensionModule implements IExtensionModule {
    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> plugins = new ArrayList<>();
        plugins.add(new FilePlugin());
        return plugins;
    }
}
