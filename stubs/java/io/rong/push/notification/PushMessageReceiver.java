/*
 * Stands in for RongCloud Push 2.x (no registry serves it), doing only what the app calls: the
 * receiver of the messages that RongIM finds arriving in conversations that aren't muted or open.
 * The app's subclass is registered in its manifest for the two actions below. When the subclass
 * doesn't take a message (returns false), an arrived one is shown as a notification, and a clicked
 * notification opens its conversation.
 */
package io.rong.push.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.rong.imkit.RongIM;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_MESSAGE_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";
    public static final String EXTRA_MESSAGE = "message";
    private static final String CHANNEL = "rong_im";

    /** @return true when the app has handled the message itself. */
    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    /** @return true when the app has handled the click itself. */
    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);

    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationMessage message = intent.getParcelableExtra(EXTRA_MESSAGE);
        if (message == null) return;
        if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) {
            if (!onNotificationMessageArrived(context, message)) showNotification(context, message);
        } else if (ACTION_MESSAGE_CLICKED.equals(intent.getAction())) {
            if (!onNotificationMessageClicked(context, message))
                RongIM.getInstance().startConversation(context, message.getConversationType(),
                        message.getTargetId(), message.getTargetUserName());
        }
    }

    private static void showNotification(Context context, PushNotificationMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        int id = (message.getConversationType().getName() + "/" + message.getTargetId()).hashCode();
        Intent click = new Intent(ACTION_MESSAGE_CLICKED).setPackage(context.getPackageName()).putExtra(EXTRA_MESSAGE, message);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getTargetUserName())
                .setContentText(message.getPushContent())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, click, flags));
        manager.notify(id, builder.build());
    }
}
