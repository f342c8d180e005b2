/*
 * Stands in for RongCloud IMKit 2.x (no registry serves it), doing only what the app calls: a plugin
 * of the chat input, as a type that extension modules list and filter.
 */
package io.rong.imkit.plugin;

public interface IPluginModule {
}
