/*
 * Stands in for RongCloud IMLib 2.x (no registry serves it), doing only what the app calls: a
 * conversation of the current user, with its unread count, pinned flag and notification status.
 */
package io.rong.imlib.model;

import java.util.Locale;

/**
 * Only four conversation types are defined here; the real RongCloud enum has more, such as
 * CHATROOM and CUSTOMER_SERVICE.
 */
public class Conversation {

    public enum ConversationType {
        PRIVATE, DISCUSSION, GROUP, SYSTEM;

        /** The lower-case name used in the conversation URIs and by the server. */
        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The type of a getName() name (in any case); IllegalArgumentException when there is none. */
        public static ConversationType fromName(String name) {
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    public enum ConversationNotificationStatus {
        DO_NOT_DISTURB(0), NOTIFY(1);

        private final int value;

        ConversationNotificationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ConversationNotificationStatus valueOf(int value) {
            return value == 0 ? DO_NOT_DISTURB : NOTIFY;
        }
    }

    private ConversationType conversationType;
    private String targetId;
    private String conversationTitle;
    private int unreadMessageCount;
    private boolean top;
    private ConversationNotificationStatus notificationStatus = ConversationNotificationStatus.NOTIFY;
    private MessageContent latestMessage;
    private String senderUserId;
    private long sentTime;

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    /** A group's name as the server knows it; null for a private conversation. */
    public String getConversationTitle() {
        return conversationTitle;
    }

    public void setConversationTitle(String conversationTitle) {
        this.conversationTitle = conversationTitle;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public ConversationNotificationStatus getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(ConversationNotificationStatus notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    /** The content of the latest message; null when there is none. */
    public MessageContent getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(MessageContent latestMessage) {
        this.latestMessage = latestMessage;
    }

    /** The sender of the latest message. */
    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    /** When the latest message was sent, epoch milliseconds; 0 when there is none. */
    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }
}
