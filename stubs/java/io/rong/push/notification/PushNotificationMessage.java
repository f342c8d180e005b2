/*
 * Stands in for RongCloud Push 2.x (no registry serves it), doing only what the app calls: a message
 * that arrived for a conversation, as RongIM hands it to the app's PushMessageReceiver.
 */
package io.rong.push.notification;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.Conversation;

/**
 * Only these five fields are carried; the real class also has others, such as the push id, the
 * sender's name and the object name.
 */
public class PushNotificationMessage implements Parcelable {
    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String targetUserName;
    private final String senderId;
    private final String pushContent;

    public PushNotificationMessage(Conversation.ConversationType conversationType, String targetId,
                                   String targetUserName, String senderId, String pushContent) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.targetUserName = targetUserName;
        this.senderId = senderId;
        this.pushContent = pushContent;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    /** The conversation's title: the sender's name, or the group's. */
    public String getTargetUserName() {
        return targetUserName;
    }

    /** The text to show. */
    public String getPushContent() {
        return pushContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conversationType.name());
        dest.writeString(targetId);
        dest.writeString(targetUserName);
        dest.writeString(senderId);
        dest.writeString(pushContent);
    }

    public static final Parcelable.Creator<PushNotificationMessage> CREATOR = new Parcelable.Creator<PushNotificationMessage>() {
        @Override
        public PushNotificationMessage createFromParcel(Parcel source) {
            return new PushNotificationMessage(Conversation.ConversationType.valueOf(source.readString()),
                    source.readString(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public PushNotificationMessage[] newArray(int size) {
            return new PushNotificationMessage[size];
        }
    };
}
