/*
 * Sets up process-wide state when the app starts: the Application is kept in a static, Logger gets
 * an adapter, and RongIM chat is configured. The RongIM steps run in a set order. init comes
 * first. Then the share-card message type is registered and the user-info provider and click
 * listener are set. Last, the default input extension is swapped for BBMExtensionModule.
 */
package im.lepu.babamu

import android.app.Application
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import im.lepu.babamu.network.ServiceManager
import im.lepu.babamu.util.PreferenceUtil
import im.lepu.babamu.util.getMoErDuoDir
import im.lepu.babamu.util.refreshToRongCache
import im.lepu.babamu.view.discover.BBMExtensionModule
import im.lepu.babamu.view.discover.ShareUrlMessage
import im.lepu.babamu.view.discover.WebViewActivity
import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.RongExtensionManager
import io.rong.imkit.RongIM
import org.jetbrains.anko.startActivity
import java.io.File

class App : Application() {
    companion object {
        lateinit var INSTANCE: App
    }

    /** Where MoErDuo's downloads go: the same folder as Context.getMoErDuoDir(). */
    val moErDuoDir: File
        get() = getMoErDuoDir()

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so that code reached later, such as OssManager's lazy
        // client, can use App.INSTANCE; reading it before this point throws.
        INSTANCE = this
        // ServiceManager logs JSON bodies through Logger (in a debuggable build)
        Logger.addLogAdapter(AndroidLogAdapter())
        initRongIM()
    }

    private fun initRongIM() {
        RongIM.init(this, "babamu")
        RongIM.registerMessageType(ShareUrlMessage::class.java)
        // Chats show other users by their note name, nickname or phone, looked up on the server
        // off the main thread; the answer goes to the cache, as refreshToRongCache does elsewhere
        RongIM.setUserInfoProvider({ userId ->
            ServiceManager.userService.getOtherUserInfoReturnCall(PreferenceUtil.userInfo?.token ?: "", userId)
                    .execute().body()?.data.refreshToRongCache(userId)
            // Null tells RongIM there is no answer yet; the user's name shows once the cache has
            // been filled.
            null
        }, true)
        // a shared card opens its page when tapped in a chat
        RongIM.setConversationBehaviorListener { context, _, message ->
            val card = message.content as? ShareUrlMessage
            card?.let { context.startActivity<WebViewActivity>("URL" to it.url, "Title" to it.title) }
            // True only for share cards, so every other message keeps RongIM's default click
            // handling.
            card != null
        }
        val extensionManager = RongExtensionManager.getInstance()
        // The swap happens only if a DefaultExtensionModule is registered; when none is found,
        // BBMExtensionModule is never added.
        extensionManager.extensionModules.firstOrNull { it is DefaultExtensionModule }?.let {
            extensionManager.unregisterExtensionModule(it)
            extensionManager.registerExtensionModule(BBMExtensionModule())
        }
    }
}
