/*
 * Part of the stand-in server (see StandInServer): the IM service that the RongCloud stand-in of
 * stubs/java/io/rong talks to (RongCloud's own servers can't be had). It keeps the messages, each
 * user's read and clear marks, pinned and do-not-disturb flags, and which users belong to which
 * group. Every call carries the caller's IM token as "token". The groups are those that the group
 * routes hand over through ImRoutes.of(server).setGroup(...) (SocialRoutes, from social.json, on reset).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImRoutes {
    /** returnValue codes the IM client tells apart (its RongIMClient.ErrorCode values). */
    static final int TOKEN_INCORRECT = 31004;
    static final int NOT_IN_GROUP = 22406;
    static final int PARAMETER_ERROR = 33003;

    /** A stored message; targetId is the receiver as the sender named it (a user or a group). */
    static final class Msg {
        long messageId;
        String type;
        String targetId;
        String senderUserId;
        String objectName;
        /** The content's own JSON form (MessageContent.encode()). */
        String content;
        long sentTime;
        String pushContent;
        String pushData;
    }

    /** A conversation as one user sees it. */
    static final class Conv {
        String type;
        String targetId;
        String title;
        int unreadCount;
        boolean isTop;
        int notificationStatus;
        Msg latestMessage;
    }

    /** One user's marks on one conversation. */
    static final class Mark {
        long read;
        long cleared;
        boolean top;
        /** 0 do not disturb, 1 notify. */
        int notificationStatus = 1;
    }

    static final class Group {
        String groupId;
        String name;
        Set<String> members = new LinkedHashSet<>();
    }

    private static final Map<StandInServer, ImRoutes> byServer = new HashMap<>();

    private final StandInServer s;
    private final Store db;
    private final List<Msg> messages = new ArrayList<>();
    /** By "userId/type/targetId". */
    private final Map<String, Mark> marks = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();

    ImRoutes(StandInServer s) {
        this.s = s;
        this.db = s.store;
        synchronized (byServer) {
            byServer.put(s, this);
        }
    }

    /** The IM state of a server, for routes that change group membership. */
    public static ImRoutes of(StandInServer s) {
        synchronized (byServer) {
            return byServer.get(s);
        }
    }

    /** Sets a group's name and members (as the app's server tells RongCloud of its groups). */
    public void setGroup(String groupId, String name, Collection<String> members) {
        synchronized (db) {
            Group g = new Group();
            g.groupId = groupId;
            g.name = name;
            g.members.addAll(members);
            groups.put(groupId, g);
        }
    }

    void register() {
        // before the group routes' reset, which hands the groups over again
        s.onReset(() -> {
            synchronized (db) {
                messages.clear();
                marks.clear();
                groups.clear();
            }
        });
        s.route("im/connect", r -> {
            Store.User u = db.userByImToken(r.param("token"));
            if (u == null) throw new StandInServer.ApiError(TOKEN_INCORRECT, "token incorrect");
            return u.userId;
        });
        s.route("im/send", r -> {
            Store.User u = caller(r);
            String type = type(r);
            String targetId = r.need("targetId");
            if (type.equals("private") && db.userById(targetId) == null)
                throw new StandInServer.ApiError(PARAMETER_ERROR, "no such user " + targetId);
            if (type.equals("group") && !inGroup(u.userId, targetId))
                throw new StandInServer.ApiError(NOT_IN_GROUP, "not in group " + targetId);
            Msg m = new Msg();
            // Ids count up from 1 across the whole server, so the sender and every receiver see
            // the same id for one message. In RongCloud, a message's id is its row in each
            // device's own store.
            m.messageId = messages.size() + 1;
            m.type = type;
            m.targetId = targetId;
            m.senderUserId = u.userId;
            m.objectName = r.need("objectName");
            m.content = r.need("content");
            m.sentTime = Math.max(System.currentTimeMillis(),
                    messages.isEmpty() ? 0 : messages.get(messages.size() - 1).sentTime + 1);
            m.pushContent = r.param("pushContent");
            m.pushData = r.param("pushData");
            messages.add(m);
            // the sender has read what they sent
            mark(u.userId, type, targetId).read = m.messageId;
            return m;
        });
        s.route("im/messages", r -> {
            Store.User u = caller(r);
            List<Msg> list = visible(u.userId, type(r), r.need("targetId"));
            int count = r.param("count") == null ? 20 : r.needInt("count");
            return list.subList(Math.max(0, list.size() - count), list.size());
        });
        s.route("im/search", r -> {
            Store.User u = caller(r);
            String keyword = r.need("keyword");
            int count = r.param("count") == null ? 20 : r.needInt("count");
            long beginTime = r.param("beginTime") == null ? 0 : Long.parseLong(r.need("beginTime"));
            List<Msg> list = visible(u.userId, type(r), r.need("targetId"));
            List<Msg> found = new ArrayList<>();
            // newest first, older than beginTime when one is given; text messages only
            for (int i = list.size() - 1; i >= 0 && found.size() < count; i--) {
                Msg m = list.get(i);
                if (beginTime > 0 && m.sentTime >= beginTime) continue;
                if (!m.objectName.equals("RC:TxtMsg")) continue;
                JsonElement text = new JsonParser().parse(m.content).getAsJsonObject().get("content");
                if (text != null && text.getAsString().contains(keyword)) found.add(m);
            }
            return found;
        });
        s.route("im/conversations", r -> {
            Store.User u = caller(r);
            Map<String, Conv> convs = new HashMap<>();
            for (Msg m : messages) {
                String target = targetFor(u.userId, m);
                if (target == null) continue;
                convs.put(m.type + "/" + target, null);
            }
            for (Map.Entry<String, Mark> e : marks.entrySet())
                if (e.getValue().top && e.getKey().startsWith(u.userId + "/"))
                    convs.put(e.getKey().substring(u.userId.length() + 1), null);
            List<Conv> list = new ArrayList<>();
            for (String key : convs.keySet()) {
                int slash = key.indexOf('/');
                list.add(conversation(u.userId, key.substring(0, slash), key.substring(slash + 1)));
            }
            // pinned first, then the latest message first
            Collections.sort(list, (a, b) -> a.isTop != b.isTop ? (a.isTop ? -1 : 1)
                    : Long.compare(time(b), time(a)));
            return list;
        });
        s.route("im/conversation", r -> {
            Store.User u = caller(r);
            String type = type(r);
            String targetId = r.need("targetId");
            Conv c = conversation(u.userId, type, targetId);
            // message ids start at 1
            return c.isTop || latestId(u.userId, type, targetId) > 0 ? c : null;
        });
        s.route("im/read", r -> {
            Store.User u = caller(r);
            String type = type(r);
            String targetId = r.need("targetId");
            mark(u.userId, type, targetId).read = latestId(u.userId, type, targetId);
            return true;
        });
        s.route("im/clear", r -> {
            Store.User u = caller(r);
            String type = type(r);
            String targetId = r.need("targetId");
            Mark mark = mark(u.userId, type, targetId);
            mark.cleared = latestId(u.userId, type, targetId);
            mark.read = Math.max(mark.read, mark.cleared);
            return true;
        });
        s.route("im/top", r -> {
            Store.User u = caller(r);
            mark(u.userId, type(r), r.need("targetId")).top = Boolean.parseBoolean(r.need("top"));
            return true;
        });
        s.route("im/notification", r -> {
            Store.User u = caller(r);
            Mark mark = mark(u.userId, type(r), r.need("targetId"));
            if (r.param("status") != null) {
                int status = r.needInt("status");
                if (status != 0 && status != 1) throw new StandInServer.ApiError(PARAMETER_ERROR, "status is 0 or 1");
                mark.notificationStatus = status;
            }
            return mark.notificationStatus;
        });
    }

    /** The user whose IM token the call carries. */
    private Store.User caller(StandInServer.Req r) {
        Store.User u = db.userByImToken(r.param("token"));
        if (u == null) throw new StandInServer.ApiError(TOKEN_INCORRECT, "token incorrect");
        return u;
    }

    private static String type(StandInServer.Req r) {
        String type = r.need("type");
        // Only private and group conversations are served, and any other type gets
        // PARAMETER_ERROR. RongCloud's conversation types also include discussions, chat rooms,
        // customer service and system conversations.
        if (!type.equals("private") && !type.equals("group"))
            throw new StandInServer.ApiError(PARAMETER_ERROR, "conversation type " + type + " is not served");
        return type;
    }

    /** The conversation a message belongs to for this user, or null when it isn't theirs. */
    private String targetFor(String userId, Msg m) {
        if (m.type.equals("group")) return inGroup(userId, m.targetId) || userId.equals(m.senderUserId) ? m.targetId : null;
        if (userId.equals(m.senderUserId)) return m.targetId;
        return userId.equals(m.targetId) ? m.senderUserId : null;
    }

    /** The message as this user sees it: a private message's target is the other user. */
    private Msg view(String userId, Msg m) {
        if (m.type.equals("group") || userId.equals(m.senderUserId)) return m;
        Msg v = new Msg();
        v.messageId = m.messageId;
        v.type = m.type;
        v.targetId = m.senderUserId;
        v.senderUserId = m.senderUserId;
        v.objectName = m.objectName;
        v.content = m.content;
        v.sentTime = m.sentTime;
        v.pushContent = m.pushContent;
        v.pushData = m.pushData;
        return v;
    }

    /** The conversation's messages not cleared by this user, oldest first. */
    private List<Msg> visible(String userId, String type, String targetId) {
        Mark mark = marks.get(userId + "/" + type + "/" + targetId);
        long cleared = mark == null ? 0 : mark.cleared;
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages)
            if (m.messageId > cleared && m.type.equals(type) && targetId.equals(targetFor(userId, m)))
                list.add(view(userId, m));
        return list;
    }

    private long latestId(String userId, String type, String targetId) {
        long id = 0;
        for (Msg m : messages) if (m.type.equals(type) && targetId.equals(targetFor(userId, m))) id = m.messageId;
        return id;
    }

    private Conv conversation(String userId, String type, String targetId) {
        Mark mark = mark(userId, type, targetId);
        Conv c = new Conv();
        c.type = type;
        c.targetId = targetId;
        Group g = type.equals("group") ? groups.get(targetId) : null;
        c.title = g != null ? g.name : null;
        c.isTop = mark.top;
        c.notificationStatus = mark.notificationStatus;
        for (Msg m : visible(userId, type, targetId)) {
            c.latestMessage = m;
            if (m.messageId > mark.read && !userId.equals(m.senderUserId)) c.unreadCount++;
        }
        return c;
    }

    private static long time(Conv c) {
        return c.latestMessage == null ? 0 : c.latestMessage.sentTime;
    }

    private Mark mark(String userId, String type, String targetId) {
        return marks.computeIfAbsent(userId + "/" + type + "/" + targetId, k -> new Mark());
    }

    private boolean inGroup(String userId, String groupId) {
        Group g = groups.get(groupId);
        return g != null && g.members.contains(userId);
    }
}
