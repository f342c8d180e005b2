/*
 * Stands in for RongCloud IMLib 2.x (no registry serves it), doing only what the app calls: the IM
 * client. It keeps nothing of its own: connecting, sending, messages, search, conversations, unread
 * counts and the flags all go to the IM routes ("im/...") of the project's stand-in server, whose
 * base URL is the system property "babamu.im" (else "babamu.api"). Calls run on a worker thread and
 * answer on the main thread; each carries the IM token that connect() was given.
 */
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RongIMClient {

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        /** The server knows no user with this IM token. */
        public abstract void onTokenIncorrect();
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            CONNECTED, CONNECTING, DISCONNECTED
        }
    }

    /** Failures; the server answers its failures with these values as returnValue. */
    public enum ErrorCode {
        UNKNOWN(-1, "unknown error"),
        RC_NET_UNAVAILABLE(30001, "the IM server can't be reached"),
        RC_CONN_TOKEN_INCORRECT(31004, "the IM token is incorrect"),
        RC_NOT_CONNECTED(33001, "not connected"),
        PARAMETER_ERROR(33003, "parameter error"),
        NOT_IN_GROUP(22406, "not in the group");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        public static ErrorCode valueOf(int value) {
            for (ErrorCode code : values()) if (code.value == value) return code;
            return UNKNOWN;
        }
    }

    private static final Map<String, Class<? extends MessageContent>> messageTypes = new ConcurrentHashMap<>();
    private static final RongIMClient instance = new RongIMClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    static {
        registerMessageType(TextMessage.class);
    }

    private final OkHttpClient http = new OkHttpClient();
    private final Gson gson = new Gson();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RongIMClient");
        t.setDaemon(true);
        return t;
    });
    private Handler main;
    private volatile String token;
    private volatile String userId;
    private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;

    /** A message as the server sends it. */
    private static final class WireMessage {
        long messageId;
        String type;
        String targetId;
        String senderUserId;
        String objectName;
        String content;
        long sentTime;
    }

    /** A conversation as the server sends it. */
    private static final class WireConversation {
        String type;
        String targetId;
        String title;
        int unreadCount;
        boolean isTop;
        int notificationStatus;
        WireMessage latestMessage;
    }

    private static final class ImException extends Exception {
        final ErrorCode code;

        ImException(ErrorCode code) {
            super(code.getMessage());
            this.code = code;
        }
    }

    private interface Work<T> {
        T run() throws ImException;
    }

    /** Nothing to set up but the main-thread handler: the server is found through the system property. */
    public static void init(Context context, String appKey) {
        instance.mainHandler();
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    /** Makes a MessageContent type readable from the server: it needs @MessageTag and a byte[] constructor. */
    public static void registerMessageType(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        messageTypes.put(tag.value(), type);
    }

    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        instance.status = ConnectionStatusListener.ConnectionStatus.CONNECTING;
        instance.worker.execute(() -> {
            try {
                String userId = instance.call("im/connect", params("token", token)).getAsString();
                instance.token = token;
                instance.userId = userId;
                instance.status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
                instance.post(() -> callback.onSuccess(userId));
            } catch (ImException e) {
                instance.status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
                instance.post(() -> {
                    if (e.code == ErrorCode.RC_CONN_TOKEN_INCORRECT) callback.onTokenIncorrect();
                    else callback.onError(e.code);
                });
            }
        });
        return instance;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    /** The user that the last successful connect() named; null before it and after logout(). */
    public String getCurrentUserId() {
        return userId;
    }

    /** Stops sending; what was fetched can still be read until logout(). */
    public void disconnect() {
        status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    }

    public void logout() {
        status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
        token = null;
        userId = null;
    }

    public void sendMessage(final Message message, final String pushContent, final String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        final MessageContent content = message.getContent();
        final MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
        if (message.getSenderUserId() == null) message.setSenderUserId(userId);
        if (tag != null) message.setObjectName(tag.value());
        message.setSentTime(System.currentTimeMillis());
        if (callback != null) callback.onAttached(message);
        worker.execute(() -> {
            try {
                if (status != ConnectionStatusListener.ConnectionStatus.CONNECTED) throw new ImException(ErrorCode.RC_NOT_CONNECTED);
                if (tag == null || message.getConversationType() == null || message.getTargetId() == null)
                    throw new ImException(ErrorCode.PARAMETER_ERROR);
                WireMessage sent = gson.fromJson(call("im/send", params(
                        "type", message.getConversationType().getName(),
                        "targetId", message.getTargetId(),
                        "objectName", tag.value(),
                        "content", new String(content.encode(), StandardCharsets.UTF_8),
                        "pushContent", pushContent,
                        "pushData", pushData)), WireMessage.class);
                message.setMessageId((int) sent.messageId);
                message.setSenderUserId(sent.senderUserId);
                message.setSentTime(sent.sentTime);
                if (callback != null) post(() -> callback.onSuccess(message));
            } catch (ImException e) {
                if (callback != null) post(() -> callback.onError(message, e.code));
            }
        });
    }

    /** The latest count messages of a conversation, oldest first. */
    public void getLatestMessages(Conversation.ConversationType type, String targetId, int count,
                                  ResultCallback<List<Message>> callback) {
        request(callback, () -> messages(call("im/messages", params(
                "type", type.getName(), "targetId", targetId, "count", count))));
    }

    /** Text messages of a conversation holding keyword, newest first; beginTime 0 means from the latest. */
    public void searchMessages(Conversation.ConversationType type, String targetId, String keyword, int count,
                               long beginTime, ResultCallback<List<Message>> callback) {
        request(callback, () -> messages(call("im/search", params(
                "type", type.getName(), "targetId", targetId, "keyword", keyword,
                "count", count, "beginTime", beginTime))));
    }

    /** The conversations of the given types (all when none is given), pinned first, then the latest first. */
    public void getConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        request(callback, () -> {
            List<WireConversation> wire = gson.fromJson(call("im/conversations", params()),
                    new TypeToken<List<WireConversation>>() {
                    }.getType());
            List<Conversation.ConversationType> wanted = Arrays.asList(types);
            List<Conversation> list = new ArrayList<>();
            for (WireConversation w : wire) {
                Conversation c = conversation(w);
                if (wanted.isEmpty() || wanted.contains(c.getConversationType())) list.add(c);
            }
            return list;
        });
    }

    /** The conversation, or null when it has no message and isn't pinned. */
    public void getConversation(Conversation.ConversationType type, String targetId, ResultCallback<Conversation> callback) {
        request(callback, () -> {
            JsonElement data = call("im/conversation", params("type", type.getName(), "targetId", targetId));
            return data == null || data.isJsonNull() ? null : conversation(gson.fromJson(data, WireConversation.class));
        });
    }

    /** Hides the conversation's messages so far from the current user. */
    public void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        request(callback, () -> call("im/clear", params("type", type.getName(), "targetId", targetId)).getAsBoolean());
    }

    /** Marks the conversation's messages so far as read. */
    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        request(callback, () -> call("im/read", params("type", type.getName(), "targetId", targetId)).getAsBoolean());
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop,
                                     ResultCallback<Boolean> callback) {
        request(callback, () -> call("im/top", params("type", type.getName(), "targetId", targetId, "top", isTop)).getAsBoolean());
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        request(callback, () -> Conversation.ConversationNotificationStatus.valueOf(
                call("im/notification", params("type", type.getName(), "targetId", targetId)).getAsInt()));
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        request(callback, () -> Conversation.ConversationNotificationStatus.valueOf(call("im/notification", params(
                "type", type.getName(), "targetId", targetId, "status", status.getValue())).getAsInt()));
    }

    private <T> void request(final ResultCallback<T> callback, final Work<T> work) {
        worker.execute(() -> {
            try {
                T result = work.run();
                if (callback != null) post(() -> callback.onSuccess(result));
            } catch (ImException e) {
                if (callback != null) post(() -> callback.onError(e.code));
            }
        });
    }

    /** One route of the server; the Result's data, or its returnValue as the failure. */
    private JsonElement call(String route, JsonObject params) throws ImException {
        if (!params.has("token")) {
            String token = this.token;
            if (token == null) throw new ImException(ErrorCode.RC_NOT_CONNECTED);
            params.addProperty("token", token);
        }
        String base = System.getProperty("babamu.im", System.getProperty("babamu.api"));
        if (base == null) throw new ImException(ErrorCode.RC_NET_UNAVAILABLE);
        Request request = new Request.Builder()
                .url(base.endsWith("/") ? base + route : base + "/" + route)
                .post(RequestBody.create(JSON, params.toString()))
                .build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new ImException(ErrorCode.UNKNOWN);
            JsonObject result = new JsonParser().parse(response.body().string()).getAsJsonObject();
            int returnValue = result.get("returnValue").getAsInt();
            if (returnValue != 1) throw new ImException(ErrorCode.valueOf(returnValue));
            return result.get("data");
        } catch (IOException e) {
            throw new ImException(ErrorCode.RC_NET_UNAVAILABLE);
        } catch (RuntimeException e) {
            throw new ImException(ErrorCode.UNKNOWN);
        }
    }

    private static JsonObject params(Object... namesAndValues) {
        JsonObject params = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object value = namesAndValues[i + 1];
            if (value instanceof Number) params.addProperty(name, (Number) value);
            else if (value instanceof Boolean) params.addProperty(name, (Boolean) value);
            else if (value != null) params.addProperty(name, value.toString());
        }
        return params;
    }

    private List<Message> messages(JsonElement data) {
        List<WireMessage> wire = gson.fromJson(data, new TypeToken<List<WireMessage>>() {
        }.getType());
        List<Message> list = new ArrayList<>();
        for (WireMessage w : wire) list.add(message(w));
        return list;
    }

    private static Message message(WireMessage w) {
        Message m = Message.obtain(w.targetId, Conversation.ConversationType.fromName(w.type), decode(w.objectName, w.content));
        m.setMessageId((int) w.messageId);
        m.setSenderUserId(w.senderUserId);
        m.setObjectName(w.objectName);
        m.setSentTime(w.sentTime);
        return m;
    }

    private static Conversation conversation(WireConversation w) {
        Conversation c = new Conversation();
        c.setConversationType(Conversation.ConversationType.fromName(w.type));
        c.setTargetId(w.targetId);
        c.setConversationTitle(w.title);
        c.setUnreadMessageCount(w.unreadCount);
        c.setTop(w.isTop);
        c.setNotificationStatus(Conversation.ConversationNotificationStatus.valueOf(w.notificationStatus));
        if (w.latestMessage != null) {
            c.setLatestMessage(decode(w.latestMessage.objectName, w.latestMessage.content));
            c.setSenderUserId(w.latestMessage.senderUserId);
            c.setSentTime(w.latestMessage.sentTime);
        }
        return c;
    }

    /** The content of a registered type from its encode() form; null for a type not registered. */
    private static MessageContent decode(String objectName, String json) {
        Class<? extends MessageContent> type = messageTypes.get(objectName);
        if (type == null || json == null) return null;
        try {
            return type.getConstructor(byte[].class).newInstance((Object) json.getBytes(StandardCharsets.UTF_8));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private synchronized Handler mainHandler() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    private void post(Runnable r) {
        mainHandler().post(r);
    }
}
