/*
 * Stands in for RongCloud IMKit 2.x (no registry serves it), doing only what the app calls: the
 * file plugin of DefaultExtensionModule, which the app's own module leaves out.
 */
package io.rong.imkit.widget.provider;

import io.rong.imkit.plugin.IPluginModule;

public class FilePlugin implements IPluginModule {
}
