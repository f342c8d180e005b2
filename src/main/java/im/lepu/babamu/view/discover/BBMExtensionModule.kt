/*
 * Returns the default module's conversation plugins with every FilePlugin removed, whatever the
 * conversation type.
 */
package im.lepu.babamu.view.discover

import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.plugin.IPluginModule
import io.rong.imkit.widget.provider.FilePlugin
import io.rong.imlib.model.Conversation

class BBMExtensionModule : DefaultExtensionModule() {
    override fun getPluginModules(conversationType: Conversation.ConversationType?): MutableList<IPluginModule> {
        val pluginModules = super.getPluginModules(conversationType)
        return pluginModules.filter {!(it is FilePlugin)}.toMutableList()
    }
}
