/*
 * Part of the stand-in server (see StandInServer): friends, groups, the points mall and the profile
 * and settings calls (network/FriendService, GroupService, MallService, and the members of
 * UserService and SystemService that go with them). Its seed is social.json: friendships, note
 * names, friend requests, black lists, the class group, commodities, bills, the current app version
 * and the mall's rules page. The commodity pictures are small PNGs drawn at start and served under
 * commodity/. Group membership is handed to the IM routes (ImRoutes.setGroup).
 */
package standin;

import static standin.StandInServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SocialRoutes {
    /** The bucket the app's OSS uploads go to (InformationActivity, FeedBackActivity). */
    private static final String BUCKET = "babamu";

    /** A friend request; status is the app's makingStatus (0 pending, 1 accepted, 4 deleted, 5 black-listed). */
    static final class Request {
        int msgId;
        String fromUserId;
        String toUserId;
        String message;
        int status;
    }

    static final class Group {
        String groupId;
        String name;
        String masterId;
        String headPortrait;
        String notice;
        String noticeTime;
        /** Members in order, each with their nickname in the group (null when not set). */
        LinkedHashMap<String, String> members = new LinkedHashMap<>();
    }

    static final class Commodity {
        int commodityId;
        String name;
        int babaCurrency;
        String detail;
        /** The colour of its pictures, "#rrggbb". */
        String color;
        /** How many detail pictures it has. */
        int pictureCount;
    }

    static final class Bill {
        int babaCurrency;
        /** 1 earned, 2 spent. */
        int costType;
        String billType;
        String createTime;
    }

    /** A feedback as the app sent it; pictures are the URLs of the uploaded files. */
    public static final class Feedback {
        public String userId;
        public String content;
        public List<String> pictures;
        public String time;
    }

    static final class Version {
        int versionNo;
        String version;
        String url;
    }

    /** What social.json holds. */
    static final class Seed {
        List<List<String>> friends = new ArrayList<>();
        Map<String, Map<String, String>> noteNames = new HashMap<>();
        List<Request> requests = new ArrayList<>();
        Map<String, List<String>> blackLists = new HashMap<>();
        List<Group> groups = new ArrayList<>();
        List<Commodity> commodities = new ArrayList<>();
        Map<String, List<Bill>> bills = new HashMap<>();
        Version currentVersion;
        String serviceTerms;
    }

    private static final Map<StandInServer, SocialRoutes> byServer = new HashMap<>();

    private final StandInServer s;
    private final Store db;
    /** Each user's friends. */
    private final Map<String, Set<String>> friends = new HashMap<>();
    /** The note names each user gave others. */
    private final Map<String, Map<String, String>> noteNames = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    /** The users each user has black-listed. */
    private final Map<String, Set<String>> blackLists = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Commodity> commodities = new ArrayList<>();
    private final Map<String, List<Bill>> bills = new HashMap<>();
    /** The feedback received, oldest first. */
    public final List<Feedback> feedback = new ArrayList<>();
    private Version currentVersion;
    private String serviceTerms;

    SocialRoutes(StandInServer s) {
        this.s = s;
        this.db = s.store;
        synchronized (byServer) {
            byServer.put(s, this);
        }
    }

    /** The social state of a server, for tests to read what the app sent (feedback). */
    public static SocialRoutes of(StandInServer s) {
        synchronized (byServer) {
            return byServer.get(s);
        }
    }

    void register() {
        s.onReset(this::reset);
        for (Commodity c : commodities)
            for (int i = 0; i <= c.pictureCount; i++) s.files.put(picture(c, i), png(c.color, i));
        registerProfile();
        registerFriends();
        registerGroups();
        registerMall();
    }

    // ---- user/ and system/: own profile, password, logout, other users, settings

    private void registerProfile() {
        s.route("user/modifyUserInfo", r -> {
            Store.User u = r.user();
            String avatar = r.param("avatar");
            String nickname = r.param("nickname");
            if (nickname != null && nickname.trim().isEmpty()) throw new StandInServer.ApiError("昵称不能为空");
            // the app sends the key of the picture it has just uploaded to the bucket
            if (avatar != null) u.avatar = avatar.contains("://") ? avatar : s.fileUrl(BUCKET + "/" + avatar);
            if (nickname != null) u.nickname = nickname;
            if (r.param("signature") != null) u.signature = r.param("signature");
            if (r.param("area") != null) u.area = r.param("area");
            if (r.param("gender") != null) u.gender = r.needInt("gender");
            return null;
        });
        s.route("user/modifyPassword", r -> {
            Store.User u = r.user();
            if (!r.need("oldPassword").equals(db.passwords.get(u.userId)))
                throw new StandInServer.ApiError("原密码错误");
            db.passwords.put(u.userId, r.need("newPassword"));
            return null;
        });
        s.route("user/logout", r -> {
            Store.User u = db.userById(r.need("userId"));
            if (u == null) throw new StandInServer.ApiError("用户不存在或账号被封停");
            u.token = null;
            return null;
        });
        s.route("user/getOtherUserInfo", r -> {
            Store.User me = r.user();
            Store.User u = target(r.need("userId"));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("birthday", u.birthday);
            data.put("area", u.area);
            data.put("role", u.role);
            data.put("isAddBlackUser", flag(isBlack(me.userId, u.userId)));
            data.put("gender", u.gender);
            data.put("signature", u.signature);
            data.put("level", u.level);
            data.put("noteName", noteName(me.userId, u.userId));
            data.put("avatar", text(u.avatar));
            data.put("realname", u.realname);
            data.put("mobilePhone", u.mobilePhone);
            // another user's IM token is theirs alone
            data.put("imToken", null);
            data.put("nickname", u.nickname);
            data.put("friendRelation", relation(me, u));
            data.put("class", u.classNo);
            data.put("isMyFriend", flag(isFriend(me.userId, u.userId)));
            data.put("needVerity", u.needVerify);
            return data;
        });
        s.route("system/feedback", r -> {
            Store.User u = r.user();
            String content = r.param("content");
            if (content == null || content.trim().isEmpty()) throw new StandInServer.ApiError("意见不能为空");
            Feedback f = new Feedback();
            f.userId = u.userId;
            f.content = content;
            f.pictures = new ArrayList<>();
            JsonElement pictures = r.body == null ? null : r.body.get("pictures");
            if (pictures != null && pictures.isJsonArray())
                for (JsonElement p : pictures.getAsJsonArray()) {
                    String key = p.getAsString();
                    f.pictures.add(key.contains("://") ? key : s.fileUrl(BUCKET + "/" + key));
                }
            f.time = now();
            feedback.add(f);
            StandInServer.log("feedback from " + u.userId + ": " + content + " " + f.pictures);
            return null;
        });
        s.route("system/checkForUpdate", r -> {
            if (r.needInt("versionNo") >= currentVersion.versionNo) throw new StandInServer.ApiError("已是最新版本");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("url", currentVersion.url);
            data.put("newVersionNo", currentVersion.versionNo);
            data.put("version", currentVersion.version);
            return data;
        });
        s.route("system/serviceTerms", r -> serviceTerms);
    }

    // ---- friend/

    private void registerFriends() {
        s.route("friend/getAddressList", r -> {
            Store.User me = r.user();
            List<Object> teachers = new ArrayList<>();
            for (Store.User u : db.users)
                if (!u.userId.equals(me.userId) && u.role == 0 && sameClass(me, u)) teachers.add(contact(me, u));
            List<Object> friendList = new ArrayList<>();
            for (String id : friendsOf(me.userId)) {
                Store.User u = db.userById(id);
                // the class's teachers are listed above already
                if (u != null && !(u.role == 0 && sameClass(me, u))) friendList.add(contact(me, u));
            }
            List<Object> groupList = new ArrayList<>();
            for (Group g : groups.values()) {
                if (!g.members.containsKey(me.userId)) continue;
                Map<String, Object> group = new LinkedHashMap<>();
                group.put("groupId", Integer.parseInt(g.groupId));
                group.put("name", g.name);
                group.put("headProtrait", text(g.headPortrait));
                groupList.add(group);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("teachers", teachers);
            data.put("friends", friendList);
            data.put("groups", groupList);
            return data;
        });
        s.route("friend/isHaveNewFriend", r -> {
            Store.User me = r.user();
            for (Request q : requests) if (q.status == 0 && q.toUserId.equals(me.userId)) return 1;
            return 0;
        });
        s.route("friend/getNewFriendList", r -> {
            Store.User me = r.user();
            List<Object> list = new ArrayList<>();
            // newest first
            for (int i = requests.size() - 1; i >= 0; i--) {
                Request q = requests.get(i);
                boolean sent = q.fromUserId.equals(me.userId);
                if (!sent && !q.toUserId.equals(me.userId)) continue;
                Store.User other = db.userById(sent ? q.toUserId : q.fromUserId);
                if (other == null) continue;
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("area", other.area);
                info.put("gender", other.gender);
                info.put("signature", other.signature);
                info.put("noteName", noteName(me.userId, other.userId));
                info.put("nickName", other.nickname);
                info.put("headPortrait", text(other.avatar));
                info.put("userId", other.userId);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("isSender", flag(sent));
                item.put("makingStatus", q.status);
                item.put("msgId", q.msgId);
                item.put("friendInfo", info);
                item.put("message", q.message);
                list.add(item);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("newFriends", list);
            return data;
        });
        s.route("friend/makeFriend", r -> {
            Store.User me = r.user();
            Store.User u = target(r.need("toUserId"));
            if (u.userId.equals(me.userId)) throw new StandInServer.ApiError("不能添加自己为好友");
            if (isFriend(me.userId, u.userId)) throw new StandInServer.ApiError("已经是好友");
            if (isBlack(me.userId, u.userId)) throw new StandInServer.ApiError("请先将对方移出黑名单");
            if (isBlack(u.userId, me.userId)) throw new StandInServer.ApiError("对方拒绝添加你为好友");
            // the note name the asker gives is theirs at once
            setNote(me.userId, u.userId, r.param("noteName"));
            Request theirs = pending(u.userId, me.userId);
            Request q = pending(me.userId, u.userId);
            if (q != null) requests.remove(q);
            else q = new Request();
            q.msgId = nextMsgId();
            q.fromUserId = me.userId;
            q.toUserId = u.userId;
            q.message = r.param("applyMessage");
            q.status = 0;
            requests.add(q);
            // no verification wanted, or they have asked too: friends at once
            if (u.needVerify != 1 || theirs != null) befriend(me.userId, u.userId);
            return null;
        });
        s.route("friend/acceptFriend", r -> {
            Store.User me = r.user();
            int msgId = r.needInt("msgId");
            Request q = null;
            for (Request each : requests) if (each.msgId == msgId && each.toUserId.equals(me.userId)) q = each;
            // AcceptSetNoteNameActivity reads code 2 as "already friends", so its other failures are 3
            if (q == null) throw new StandInServer.ApiError(3, "好友申请不存在");
            if (isFriend(me.userId, q.fromUserId)) {
                q.status = 1;
                throw new StandInServer.ApiError(2, "已经是好友");
            }
            if (q.status != 0) throw new StandInServer.ApiError(3, "该申请已处理");
            if (db.userById(q.fromUserId) == null) throw new StandInServer.ApiError(3, "该用户不存在");
            setNote(me.userId, q.fromUserId, r.param("noteName"));
            befriend(me.userId, q.fromUserId);
            return null;
        });
        s.route("friend/removeFriend", r -> {
            Store.User me = r.user();
            String id = r.need("friendUserId");
            if (!isFriend(me.userId, id)) throw new StandInServer.ApiError("对方不是你的好友");
            friendsOf(me.userId).remove(id);
            friendsOf(id).remove(me.userId);
            for (Request q : requests) if (q.status == 1 && between(q, me.userId, id)) q.status = 4;
            return null;
        });
        s.route("friend/setNoteName", r -> {
            Store.User me = r.user();
            Store.User u = target(r.need("toUserId"));
            String note = r.param("noteName");
            setNote(me.userId, u.userId, note == null ? "" : note);
            return null;
        });
        s.route("friend/checkFriendByMobilePhone", r -> {
            Store.User me = r.user();
            Store.User u = db.userByPhone(r.need("mobilePhone"));
            if (u == null) throw new StandInServer.ApiError("该手机号未注册巴巴姆");
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("area", u.area);
            info.put("isAddBlackUser", flag(isBlack(me.userId, u.userId)));
            info.put("gender", u.gender);
            info.put("signature", u.signature);
            info.put("noteName", noteName(me.userId, u.userId));
            info.put("nickName", u.nickname);
            info.put("needVerify", u.needVerify);
            info.put("headPortrait", text(u.avatar));
            info.put("userId", u.userId);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("isMyFriend", flag(isFriend(me.userId, u.userId)));
            data.put("friendInfo", info);
            return data;
        });
        s.route("friend/checkFriends", r -> {
            Store.User me = r.user();
            JsonElement phones = r.body == null ? null : r.body.get("mobilePhones");
            if (phones == null || !phones.isJsonArray()) throw new StandInServer.ApiError("缺少参数mobilePhones");
            List<Object> list = new ArrayList<>();
            // in the order asked: the app matches the answers to its contacts by position
            for (JsonElement p : (JsonArray) phones) {
                String phone = p.getAsString();
                Store.User u = db.userByPhone(phone);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("mobilePhone", phone);
                info.put("gender", u == null ? null : u.gender);
                info.put("name", u == null ? null : u.nickname);
                info.put("headPortrait", u == null ? null : text(u.avatar));
                info.put("userId", u == null ? null : u.userId);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("isMyFriend", flag(u != null && isFriend(me.userId, u.userId)));
                item.put("needVerify", u == null ? -1 : u.needVerify);
                item.put("friendInfo", info);
                item.put("hasRegistered", flag(u != null));
                list.add(item);
            }
            return list;
        });
        s.route("friend/setNeedVerifyWhenAddMe", r -> {
            Store.User me = r.user();
            int value = r.needInt("needVerifyWhenAddMe");
            if (value != 0 && value != 1) throw new StandInServer.ApiError("参数错误needVerifyWhenAddMe");
            me.needVerify = value;
            return null;
        });
        s.route("friend/addBlackUser", r -> {
            Store.User me = r.user();
            Store.User u = target(r.need("toUserId"));
            if (u.userId.equals(me.userId)) throw new StandInServer.ApiError("不能把自己加入黑名单");
            blackListOf(me.userId).add(u.userId);
            // requests still waiting between the two are closed
            for (Request q : requests) if (q.status == 0 && between(q, me.userId, u.userId)) q.status = 5;
            return null;
        });
        s.route("friend/removeBlackUser", r -> {
            Store.User me = r.user();
            if (!blackListOf(me.userId).remove(r.need("toUserId")))
                throw new StandInServer.ApiError("对方不在黑名单中");
            return null;
        });
        s.route("friend/getBlackUserList", r -> {
            Store.User me = r.user();
            List<Object> list = new ArrayList<>();
            for (String id : blackListOf(me.userId)) {
                Store.User u = db.userById(id);
                if (u == null) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("userId", Integer.parseInt(u.userId));
                item.put("headPortrait", text(u.avatar));
                item.put("noteName", noteName(me.userId, u.userId));
                item.put("nickName", u.nickname == null ? text(u.mobilePhone) : u.nickname);
                item.put("gender", u.gender);
                item.put("area", text(u.area));
                item.put("signature", text(u.signature));
                list.add(item);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("blackUsers", list);
            return data;
        });
    }

    // ---- group/

    private void registerGroups() {
        s.route("group/getGroupDetail", r -> {
            Store.User me = r.user();
            Group g = groupOf(me, r.need("groupId"));
            Store.User master = db.userById(g.masterId);
            List<Object> members = new ArrayList<>();
            for (Map.Entry<String, String> e : g.members.entrySet()) {
                Store.User u = db.userById(e.getKey());
                if (u == null) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("userId", u.userId);
                m.put("headPortrait", text(u.avatar));
                m.put("noteName", noteName(me.userId, u.userId));
                m.put("nickNameInGroup", e.getValue());
                m.put("nickName", u.nickname);
                m.put("isAddBlackUser", flag(isBlack(me.userId, u.userId)));
                members.add(m);
            }
            String mine = g.members.get(me.userId);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("groupId", g.groupId);
            data.put("groupName", g.name);
            data.put("groupNotice", g.notice);
            data.put("groupNoticeTime", text(g.noticeTime));
            data.put("groupHeadPortrait", text(g.headPortrait));
            data.put("groupMasterAvatar", master == null ? null : text(master.avatar));
            data.put("groupMasterName", master == null ? null
                    : g.members.get(master.userId) != null ? g.members.get(master.userId) : master.nickname);
            data.put("amIMaster", flag(me.userId.equals(g.masterId)));
            data.put("myNickNameInGroup", mine != null ? mine : text(me.nickname));
            data.put("memberQuantity", members.size());
            data.put("members", members);
            return data;
        });
        s.route("group/sendGroupNotice", r -> {
            Store.User me = r.user();
            Group g = groupOf(me, r.need("groupId"));
            if (!me.userId.equals(g.masterId)) throw new StandInServer.ApiError("只有群主可以编辑公告");
            String notice = r.param("groupNotice");
            boolean none = notice == null || notice.trim().isEmpty();
            g.notice = none ? null : notice;
            g.noticeTime = none ? null : now();
            return null;
        });
        s.route("group/setMyNickNameInGroup", r -> {
            Store.User me = r.user();
            Group g = groupOf(me, r.need("groupId"));
            g.members.put(me.userId, r.need("nickName").trim());
            return null;
        });
    }

    // ---- mall/

    private void registerMall() {
        s.route("mall/getCommodities", r -> {
            Store.User me = r.user();
            List<Object> list = new ArrayList<>();
            for (Commodity c : commodities) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("commodityId", c.commodityId);
                item.put("name", c.name);
                // the list loads the picture as it comes (CommodityListAdapter)
                item.put("picture", s.fileUrl(picture(c, 0)));
                item.put("babaCurrency", c.babaCurrency);
                list.add(item);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("babaCurrencyBalance", (long) me.babaCurrency);
            data.put("commodities", list);
            return data;
        });
        s.route("mall/getCommodityDetail", r -> {
            r.user();
            int id = r.needInt("commodityId");
            Commodity c = null;
            for (Commodity each : commodities) if (each.commodityId == id) c = each;
            if (c == null) throw new StandInServer.ApiError("商品不存在");
            // the detail screen puts its media host before these paths
            List<String> pictures = new ArrayList<>();
            for (int i = 1; i <= c.pictureCount; i++) pictures.add(picture(c, i));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("commodityId", c.commodityId);
            data.put("name", c.name);
            data.put("picture", picture(c, 0));
            data.put("babaCurrency", c.babaCurrency);
            data.put("detail", c.detail);
            data.put("pictures", pictures);
            return data;
        });
        s.route("mall/getBills", r -> {
            Store.User me = r.user();
            List<Bill> mine = bills.get(me.userId);
            if (mine == null || mine.isEmpty()) throw new StandInServer.ApiError(7, "无数据");
            List<Bill> list = new ArrayList<>(mine);
            // newest first
            Collections.reverse(list);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("userBabaCurrency", me.babaCurrency);
            data.put("bills", list);
            return data;
        });
    }

    /** The bill of the coins a reading reward gave (ReadingRoutes), by the reward's kind. */
    void earned(String userId, int coins, String kind) {
        Bill b = new Bill();
        b.babaCurrency = coins;
        b.costType = 1;
        b.billType = kind.equals("read") ? "阅读绘本奖励" : kind.equals("followRead") ? "跟读绘本奖励"
                : kind.equals("ranking") ? "作品上榜奖励" : "完成作业奖励";
        b.createTime = now();
        bills.computeIfAbsent(userId, k -> new ArrayList<>()).add(b);
    }

    // ---- state

    private void reset() {
        synchronized (db) {
            Seed seed = StandInServer.seed("social.json", Seed.class);
            friends.clear();
            for (List<String> pair : seed.friends) befriendOnly(pair.get(0), pair.get(1));
            noteNames.clear();
            for (Map.Entry<String, Map<String, String>> e : seed.noteNames.entrySet())
                noteNames.put(e.getKey(), new HashMap<>(e.getValue()));
            requests.clear();
            requests.addAll(seed.requests);
            blackLists.clear();
            for (Map.Entry<String, List<String>> e : seed.blackLists.entrySet())
                blackLists.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
            groups.clear();
            ImRoutes im = ImRoutes.of(s);
            for (Group g : seed.groups) {
                groups.put(g.groupId, g);
                if (im != null) im.setGroup(g.groupId, g.name, g.members.keySet());
            }
            commodities.clear();
            commodities.addAll(seed.commodities);
            bills.clear();
            bills.putAll(seed.bills);
            feedback.clear();
            currentVersion = seed.currentVersion;
            serviceTerms = seed.serviceTerms;
        }
    }

    private Store.User target(String userId) {
        Store.User u = db.userById(userId);
        if (u == null) throw new StandInServer.ApiError("该用户不存在");
        return u;
    }

    private Group groupOf(Store.User me, String groupId) {
        Group g = groups.get(groupId);
        if (g == null) throw new StandInServer.ApiError("群不存在");
        if (!g.members.containsKey(me.userId)) throw new StandInServer.ApiError("你不在该群中");
        return g;
    }

    private Set<String> friendsOf(String userId) {
        return friends.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    private Set<String> blackListOf(String userId) {
        return blackLists.computeIfAbsent(userId, k -> new LinkedHashSet<>());
    }

    private boolean isFriend(String a, String b) {
        return friendsOf(a).contains(b);
    }

    private boolean isBlack(String owner, String other) {
        return blackListOf(owner).contains(other);
    }

    private void befriendOnly(String a, String b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
    }

    /** Makes the two friends; the requests waiting between them are accepted. */
    private void befriend(String a, String b) {
        befriendOnly(a, b);
        for (Request q : requests) if (q.status == 0 && between(q, a, b)) q.status = 1;
    }

    private static boolean between(Request q, String a, String b) {
        return q.fromUserId.equals(a) && q.toUserId.equals(b) || q.fromUserId.equals(b) && q.toUserId.equals(a);
    }

    private Request pending(String from, String to) {
        for (Request q : requests) if (q.status == 0 && q.fromUserId.equals(from) && q.toUserId.equals(to)) return q;
        return null;
    }

    private int nextMsgId() {
        int max = 0;
        for (Request q : requests) max = Math.max(max, q.msgId);
        return max + 1;
    }

    private String noteName(String owner, String other) {
        Map<String, String> notes = noteNames.get(owner);
        return notes == null ? null : notes.get(other);
    }

    /** A blank note name (the app sends "" for none) removes it; null leaves it as it is. */
    private void setNote(String owner, String other, String note) {
        if (note == null) return;
        Map<String, String> notes = noteNames.computeIfAbsent(owner, k -> new HashMap<>());
        if (note.trim().isEmpty()) notes.remove(other);
        else notes.put(other, note);
    }

    private static boolean sameClass(Store.User a, Store.User b) {
        return a.classNo != null && !a.classNo.equals("未分配") && a.classNo.equals(b.classNo);
    }

    /** What the other user is to this one through their class: "老师", "学生", or "" for none. */
    private static String relation(Store.User me, Store.User u) {
        if (!sameClass(me, u)) return "";
        if (u.role == 0) return "老师";
        return me.role == 0 ? "学生" : "";
    }

    private Map<String, Object> contact(Store.User me, Store.User u) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("area", u.area);
        c.put("avatar", text(u.avatar));
        c.put("friendRelation", relation(me, u));
        c.put("gender", u.gender);
        c.put("isAddBlackUser", flag(isBlack(me.userId, u.userId)));
        c.put("nickname", u.nickname);
        c.put("noteName", noteName(me.userId, u.userId));
        c.put("signature", u.signature);
        c.put("userId", u.userId);
        return c;
    }

    private static String picture(Commodity c, int index) {
        return "commodity/" + c.commodityId + (index == 0 ? "" : "-" + index) + ".png";
    }

    /** A small picture in the commodity's colour: a plain square, with a light disc on the detail pictures. */
    private static byte[] png(String color, int index) {
        int size = 96;
        int rgb = Integer.parseInt(color.substring(1), 16);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int dx = x - size / 2, dy = y - size / 2;
                boolean disc = index > 0 && dx * dx + dy * dy < (size / 4 + index * 4) * (size / 4 + index * 4);
                image.setRGB(x, y, disc ? 0xF0F0F0 : rgb);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static int flag(boolean b) {
        return b ? 1 : 0;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
