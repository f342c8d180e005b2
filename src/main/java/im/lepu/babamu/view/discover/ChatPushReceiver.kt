/*
 * Receives push notification callbacks but only logs when a notification arrives or is clicked.
 */
package im.lepu.babamu.view.discover

import android.content.Context
import im.lepu.babamu.util.logE
import io.rong.push.notification.PushMessageReceiver
import io.rong.push.notification.PushNotificationMessage

class ChatPushReceiver : PushMessageReceiver() {
    override fun onNotificationMessageArrived(context: Context?, message: PushNotificationMessage?): Boolean {
        logE("Arrived")
        // Neither handler reads its context or message, and each returns false after logging.
        return false
    }

    override fun onNotificationMessageClicked(context: Context, message: PushNotificationMessage): Boolean {
        logE("Click")
        return false
    }
}
