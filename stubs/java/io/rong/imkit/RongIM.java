/*
 * Stands in for RongCloud IMKit 2.x (no registry serves it), doing only what the app calls: the
 * IMKit entry over RongIMClient (which does the server work). It opens the app's chat screens
 * through the implicit intents rong://<package>/conversationlist and
 * rong://<package>/conversation/<type>?targetId=..&title=.., keeps the user info cache (filled by
 * refreshUserInfoCache and by the UserInfoProvider), and while connected checks the conversations
 * every few seconds: it tells the unread count listener when the count changes and hands new
 * messages of conversations that aren't muted or open to the app's PushMessageReceiver. A tap on a
 * message in a chat goes to the ConversationBehaviorListener.
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class RongIM {

    public interface UserInfoProvider {
        /** Called off the main thread; null when the user can't be found. */
        UserInfo getUserInfo(String userId);
    }

    public interface OnReceiveUnreadCountChangedListener {
        void onMessageIncreased(int count);
    }

    public interface ConversationBehaviorListener {
        /** A message tapped in a chat; true when the app has handled it. */
        boolean onMessageClick(Context context, View view, Message message);
    }

    /**
     * Polling on this period is particular to this stub; IMKit hears new messages over its
     * connection as they arrive.
     */
    private static final long SYNC_MILLIS = 5000;
    private static final RongIM instance = new RongIM();
    private static volatile UserInfoProvider userInfoProvider;
    private static volatile ConversationBehaviorListener behaviorListener;

    private final RongIMClient client = RongIMClient.getInstance();
    private final Map<String, UserInfo> userInfoCache = new ConcurrentHashMap<>();
    /** Users asked of the provider since connecting, so a missing one isn't asked again and again. */
    private final Set<String> asked = ConcurrentHashMap.newKeySet();
    private final List<Runnable> userInfoObservers = new CopyOnWriteArrayList<>();
    private final ExecutorService lookups = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RongIM user info");
        t.setDaemon(true);
        return t;
    });
    private Handler main;
    private Context context;
    private OnReceiveUnreadCountChangedListener unreadListener;
    private List<Conversation.ConversationType> unreadTypes;
    private int reportedUnread = -1;
    /** Unread count by "type/targetId" at the last check; null before the first one. */
    private Map<String, Integer> seenUnread;
    /** The conversation a ConversationFragment shows, as "type/targetId". */
    private String openConversation;
    private final Runnable sync = new Runnable() {
        @Override
        public void run() {
            // The loop ends at the first check without a connection and restarts only from
            // connect's onSuccess, whereas IMKit resumes delivery by itself when it reconnects.
            if (client.getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) return;
            refreshUnreadCount();
            mainHandler().postDelayed(this, SYNC_MILLIS);
        }
    };

    public static void init(Context context, String appKey) {
        instance.context = context.getApplicationContext();
        RongIMClient.init(context, appKey);
    }

    public static RongIM getInstance() {
        return instance;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        RongIMClient.registerMessageType(type);
    }

    /** The provider the chat screens ask (off the main thread) for users not in the cache; its answers are kept in the in-memory cache either way. */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        // isCacheUserInfo is ignored here; IMKit uses it to decide whether to keep the provider's
        // answers in its own store.
        userInfoProvider = provider;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        behaviorListener = listener;
    }

    /** Hands a message tapped in a ConversationFragment to the app's listener. */
    public boolean onMessageClick(Context context, View view, Message message) {
        // IMKit's RongIM offers no such public method, and its chat screen calls the listener
        // itself.
        ConversationBehaviorListener listener = behaviorListener;
        return listener != null && listener.onMessageClick(context, view, message);
    }

    public static RongIMClient connect(String token, final RongIMClient.ConnectCallback callback) {
        return RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                callback.onTokenIncorrect();
            }

            @Override
            public void onSuccess(String userId) {
                instance.asked.clear();
                instance.seenUnread = null;
                instance.mainHandler().removeCallbacks(instance.sync);
                instance.sync.run();
                callback.onSuccess(userId);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return client.getCurrentConnectionStatus();
    }

    public void disconnect(boolean isReceivePush) {
        // isReceivePush is ignored; IMKit's disconnect(true) keeps push notifications coming after
        // the disconnect, while false stops them.
        client.disconnect();
        mainHandler().removeCallbacks(sync);
    }

    public void logout() {
        client.logout();
        mainHandler().removeCallbacks(sync);
        seenUnread = null;
        reportedUnread = -1;
    }

    public void sendMessage(Message message, String pushContent, String pushData,
                            IRongCallback.ISendMessageCallback callback) {
        client.sendMessage(message, pushContent, pushData, callback);
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        if (userInfo == null || userInfo.getUserId() == null) return;
        userInfoCache.put(userInfo.getUserId(), userInfo);
        for (Runnable observer : userInfoObservers) mainHandler().post(observer);
    }

    /**
     * The cached user; when there is none, null, and the provider is asked in the background (the
     * observers hear when the answer is in the cache).
     */
    public UserInfo getUserInfo(final String userId) {
        if (userId == null) return null;
        UserInfo cached = userInfoCache.get(userId);
        final UserInfoProvider provider = userInfoProvider;
        if (cached == null && provider != null && asked.add(userId)) {
            lookups.execute(() -> {
                UserInfo found = provider.getUserInfo(userId);
                if (found != null) refreshUserInfoCache(found);
            });
        }
        return cached;
    }

    /** Runs on the main thread whenever a user's info enters the cache. */
    public void addUserInfoObserver(Runnable observer) {
        userInfoObservers.add(observer);
    }

    public void removeUserInfoObserver(Runnable observer) {
        userInfoObservers.remove(observer);
    }

    /** Set by ConversationFragment while it shows a conversation (null type when it stops). */
    public void setOpenConversation(Conversation.ConversationType type, String targetId) {
        openConversation = type == null ? null : type.getName() + "/" + targetId;
    }

    /** Tells the listener of the unread count of its types, calling it when the count has changed. */
    public void setOnReceiveUnreadCountChangedListener(OnReceiveUnreadCountChangedListener listener,
                                                        Conversation.ConversationType... types) {
        unreadListener = listener;
        unreadTypes = Arrays.asList(types);
        reportedUnread = -1;
        refreshUnreadCount();
    }

    /** Checks the conversations: the unread count for the listener, and new messages for the push receiver. */
    public void refreshUnreadCount() {
        if (client.getCurrentUserId() == null) return;
        client.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                int count = 0;
                Map<String, Integer> unread = new HashMap<>();
                for (Conversation c : conversations) {
                    String key = c.getConversationType().getName() + "/" + c.getTargetId();
                    unread.put(key, c.getUnreadMessageCount());
                    if (unreadTypes == null || unreadTypes.isEmpty() || unreadTypes.contains(c.getConversationType()))
                        count += c.getUnreadMessageCount();
                    Integer before = seenUnread == null ? null : seenUnread.get(key);
                    if (seenUnread != null && c.getUnreadMessageCount() > (before == null ? 0 : before)
                            && c.getNotificationStatus() == Conversation.ConversationNotificationStatus.NOTIFY
                            && !key.equals(openConversation))
                        pushArrived(c);
                }
                seenUnread = unread;
                if (unreadListener != null && count != reportedUnread) {
                    reportedUnread = count;
                    unreadListener.onMessageIncreased(count);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    /** Hands a newly arrived message to the app's PushMessageReceiver as a broadcast. */
    private void pushArrived(Conversation c) {
        if (context == null) return;
        String title = conversationTitle(c);
        String summary = getContentSummary(c.getLatestMessage());
        if (c.getConversationType() != Conversation.ConversationType.PRIVATE) {
            summary = userName(c.getSenderUserId()) + ": " + summary;
        }
        PushNotificationMessage message = new PushNotificationMessage(c.getConversationType(), c.getTargetId(),
                title, c.getSenderUserId(), summary);
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE_ARRIVED)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    }

    /** The name a conversation is shown under: the user's name, the group's name, else its id. */
    public String conversationTitle(Conversation c) {
        if (c.getConversationType() == Conversation.ConversationType.PRIVATE) return userName(c.getTargetId());
        return c.getConversationTitle() != null ? c.getConversationTitle() : c.getTargetId();
    }

    /** The user's name from getUserInfo, else their id. */
    public String userName(String userId) {
        UserInfo user = getUserInfo(userId);
        return user != null && user.getName() != null ? user.getName() : userId;
    }

    /** One line for a content: a text's text, else the "title" of its JSON form, else its type. */
    public String getContentSummary(MessageContent content) {
        if (content == null) return "";
        if (content instanceof TextMessage) return ((TextMessage) content).getContent();
        try {
            String title = new JSONObject(new String(content.encode(), StandardCharsets.UTF_8)).optString("title");
            if (!title.isEmpty()) return "[" + title + "]";
        } catch (JSONException ignored) {
        }
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        return "[" + (tag != null ? tag.value() : content.getClass().getSimpleName()) + "]";
    }

    /** Opens the app's conversation list, showing the types that the map names. */
    public void startConversationList(Context context, Map<String, Boolean> supportedConversation) {
        Uri.Builder uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist");
        if (supportedConversation != null)
            for (Map.Entry<String, Boolean> e : supportedConversation.entrySet())
                uri.appendQueryParameter(e.getKey(), String.valueOf(e.getValue()));
        start(context, uri.build());
    }

    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation")
                .appendPath(type.getName())
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title == null ? "" : title)
                .build();
        start(context, uri);
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
    }

    public void startGroupChat(Context context, String targetGroupId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetGroupId, title);
    }

    private static void start(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Hides the conversation's messages so far. */
    public void clearMessages(Conversation.ConversationType type, String targetId) {
        client.clearMessages(type, targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean cleared) {
                refreshUnreadCount();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }

    public void getConversation(Conversation.ConversationType type, String targetId,
                                RongIMClient.ResultCallback<Conversation> callback) {
        client.getConversation(type, targetId, callback);
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop,
                                     RongIMClient.ResultCallback<Boolean> callback) {
        client.setConversationToTop(type, targetId, isTop, callback);
    }

    public void getConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        client.getConversationNotificationStatus(type, targetId, callback);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        client.setConversationNotificationStatus(type, targetId, status, callback);
    }

    private synchronized Handler mainHandler() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }
}
