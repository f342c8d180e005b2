/*
 * Stands in for RongCloud IMKit 2.x (no registry serves it), doing only what the app calls: a module
 * of the chat input, registered with RongExtensionManager.
 */
package io.rong.imkit;

import java.util.List;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

/**
 * IMKit's interface declares more methods than this one.
 */
public interface IExtensionModule {
    /** The plugins of the chat input for a conversation type. */
    List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType);
}
