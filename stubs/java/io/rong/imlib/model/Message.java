/*
 * Stands in for RongCloud IMLib 2.x (no registry serves it), doing only what the app calls: a
 * message of a conversation. targetId is the conversation's other side (a user or a group) as the
 * current user sees it.
 */
package io.rong.imlib.model;

public class Message {
    private Conversation.ConversationType conversationType;
    private String targetId;
    private int messageId;
    private String senderUserId;
    private String objectName;
    private MessageContent content;
    private long sentTime;

    public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
        Message message = new Message();
        message.targetId = targetId;
        message.conversationType = type;
        message.content = content;
        return message;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    /** The server's id of the message; 0 until it is sent. */
    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    /** Epoch milliseconds. */
    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }
}
