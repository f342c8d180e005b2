/*
 * Part of the stand-in server (see StandInServer): the reading domain, the calls of
 * network/PictureBookService, ProductService, HomeworkService, TeacherService, the new-word calls
 * of UserService and system/getBannerAd. Classes, levels, books (pages, bubbles), class books,
 * homework and a product come from reading.json; the pictures and sounds they name are made at
 * start by ReadingMedia and kept in the server's files.
 *
 * Rules:
 *  - Locks: for a student the first book of a level is open, and each next book of the level opens
 *    once the one before it has been finished (read to the end, or follow-read in full). Teachers
 *    see every book open. lockStatus / unLockStatus: 1 open, 0 locked.
 *  - Rewards (baba coins, students only, added to Store.User.babaCurrency): 5 for the first reading
 *    of a book each day, 10 for the first full follow-read of a book each day, 5 when a product
 *    first enters the ranking, 5 when a homework is first handed in; each goes on the user's bills.
 *  - Takes: a product is a take of a follow-read. createProduct gives the user's open (unfinished)
 *    take of the book, or a new one. The app reports no recording by itself: after each upload to
 *    OSS (kept as babamu/audio/<millis>.mp3) it calls getFollowReadScore with the bubble's source
 *    audio and the recording's URL, and only when the book's scoreStatus is 1, which every book
 *    has here. That call files the recording under the bubble (found by its source file) in the
 *    user's open take of the bubble's book (made there for the task flow, which creates no
 *    product). A take is finished when doneFollowRead / doneTaskFollowRead find every bubble
 *    recorded, or when it is handed in as homework; only finished takes are listed as works.
 *  - Stars: see ReadingMedia.
 */
package standin;

import static standin.StandInServer.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Serves the reading routes from in-memory state rebuilt by reset(), which reloads reading.json
 * into seed, indexes books, pages and bubbles (including bubble ids by source-file path, which is
 * how getFollowReadScore finds a recording's bubble), turns the seed's daysAgo and daysFromToday
 * fields into times and dates, marks the seeded rewards as already given, and sets nextId above
 * every seeded id. Every new product, comment, homework and completion takes its id from that one
 * counter. Rewards are deduplicated only by their string keys in rewarded, so a key's shape
 * decides how often it can pay out: keys ending in today's date pay once a day, and the others pay
 * once. The routes, makeMedia() and the lookup helpers read seed and the books map, so reset()
 * must have run before register() reaches makeMedia() and before any route is called.
 */
final class ReadingRoutes {
    static final int READ_REWARD = 5;
    static final int FOLLOW_READ_REWARD = 10;
    static final int RANKING_REWARD = 5;
    static final int HOMEWORK_REWARD = 5;
    private static final long DAY = 24 * 3600 * 1000L;
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String[] COLOURS = {"#E57373", "#81C784", "#64B5F6", "#FFD54F", "#BA68C8", "#4DB6AC",
            "#F06292", "#AED581", "#7986CB", "#FFB74D", "#90A4AE", "#A1887F"};

    static final class SchoolClass {
        int classId;
        String number;
        String name;
        String teacherId;
    }

    static final class Bubble {
        int bubbleId;
        String name;
        float xCoordinate;
        float yCoordinate;
        float width;
        float height;
        boolean video;
    }

    static final class Page {
        int pageId;
        List<Bubble> bubbles = new ArrayList<>();
    }

    static final class Book {
        int pictureBookId;
        int level;
        String title;
        String description;
        List<Page> pages = new ArrayList<>();
    }

    static final class ClassBook {
        int classPictureBookId;
        int classId;
        int pictureBookId;
    }

    static final class Homework {
        int homeworkPictureBookId;
        int classId;
        int classPictureBookId;
        int daysFromToday;
        /** yyyy-MM-dd */
        String date;
    }

    /** A homework handed in: which product a student gave for it. */
    static final class Completion {
        int completionId;
        int homeworkPictureBookId;
        String userId;
        int productId;
        int daysAgo;
        long time;
    }

    /** A follow-read take of a book; its recordings by bubble id. */
    static final class Product {
        int productId;
        String userId;
        int pictureBookId;
        int daysAgo;
        long createTime;
        boolean done;
        boolean ranked;
        long rankTime;
        boolean deleted;
        boolean recordAll;
        List<String> likes = new ArrayList<>();
        Map<Integer, String> recordings = new LinkedHashMap<>();
    }

    static final class Comment {
        int commentId;
        int productId;
        String userId;
        String content;
        int daysAgo;
        long time;
    }

    /** A user's dated mark on a book, product or bubble: read history, favourite, view, new word. */
    static final class Mark {
        String userId;
        int id;
        int classId;
        int daysAgo;
        long time;

        Mark() {
        }

        Mark(String userId, int id, int classId) {
            this.userId = userId;
            this.id = id;
            this.classId = classId;
            this.time = System.currentTimeMillis();
        }
    }

    static final class Banner {
        int type;
        String name;
        String color;
        /** the page a type-1 banner links to, served as a file */
        String page;
        /** the HTML of another type */
        String content;
    }

    /** What reading.json holds. */
    static final class Seed {
        List<SchoolClass> classes = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        List<Book> books = new ArrayList<>();
        List<ClassBook> classBooks = new ArrayList<>();
        List<Homework> homework = new ArrayList<>();
        List<Product> products = new ArrayList<>();
        List<Completion> completions = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Mark> history = new ArrayList<>();
        List<Banner> banners = new ArrayList<>();
    }

    private final StandInServer s;
    private final Store db;
    private Seed seed;
    private final Map<Integer, Book> books = new HashMap<>();
    private final Map<Integer, Page> pages = new HashMap<>();
    private final Map<Integer, Bubble> bubbles = new HashMap<>();
    private final Map<Integer, Book> bookOfBubble = new HashMap<>();
    /** bubble id by the file path of its source audio */
    private final Map<String, Integer> bubbleBySource = new HashMap<>();
    private final List<Mark> bookFavorites = new ArrayList<>();
    private final List<Mark> productFavorites = new ArrayList<>();
    private final List<Mark> productViews = new ArrayList<>();
    private final List<Mark> newWords = new ArrayList<>();
    /** rewards given, as "kind/userId/id[/date]" */
    private final Set<String> rewarded = new HashSet<>();
    private int nextId;

    ReadingRoutes(StandInServer s) {
        this.s = s;
        this.db = s.store;
    }

    void register() {
        s.onReset(this::reset);
        makeMedia();
        registerBooks();
        registerFollowRead();
        registerProducts();
        registerHomework();
        registerWords();
    }

    // ---- books ----

    private void registerBooks() {
        s.route("pictureBook/getLevelList", r -> {
            List<Object> list = new ArrayList<>();
            for (int level : seed.levels) list.add(map("cover", s.fileUrl("pictureBook/level/" + level + ".png"), "level", level));
            return list;
        });
        s.route("pictureBook/getMyPictureBooks", r -> {
            Store.User u = r.user();
            SchoolClass c = classOf(u);
            List<Object> list = new ArrayList<>();
            if (c != null) for (ClassBook cb : seed.classBooks)
                if (cb.classId == c.classId) list.add(bookItem(books.get(cb.pictureBookId), u, c.classId));
            return list;
        });
        s.route("pictureBook/getPictureBookByLevel", r -> {
            Store.User u = r.user();
            int level = r.needInt("level");
            List<Object> list = new ArrayList<>();
            for (Book b : levelBooks(level)) {
                list.add(map("pictureBookId", String.valueOf(b.pictureBookId), "title", b.title, "cover", cover(b),
                        "description", b.description, "classId", String.valueOf(classIdFor(u, b)),
                        "lockStatus", unlocked(u, b) ? 1 : 0, "x", 0, "y", 0));
            }
            return list;
        });
        s.route("pictureBook/getPictureBookDetail", r -> {
            String classId = r.param("classId");
            return bookDetail(r.optUser(), book(r.needInt("pictureBookId")),
                    classId == null || classId.isEmpty() ? 0 : r.needInt("classId"));
        });
        s.route("pictureBook/getTaskPictureBookDetail", r -> bookDetail(r.optUser(), book(r.needInt("pictureBookId")), 0));
        s.route("pictureBook/favoritePictureBook", r -> {
            Store.User u = r.user();
            Book b = book(r.needInt("pictureBookId"));
            String classId = r.param("classId");
            int cid = classId == null || classId.isEmpty() ? 0 : r.needInt("classId");
            if (cid <= 0) cid = classIdFor(u, b);
            if (removeMark(bookFavorites, u.userId, b.pictureBookId)) return 0;
            bookFavorites.add(new Mark(u.userId, b.pictureBookId, cid));
            return 1;
        });
        s.route("pictureBook/getFavoritePictureBookList", r -> {
            Store.User u = r.user();
            return grouped(bookFavorites, u.userId, "favoriteList", m -> bookItem(books.get(m.id), u, m.classId));
        });
        s.route("pictureBook/getHistoryPictureBooks", r -> {
            Store.User u = r.user();
            return grouped(seed.history, u.userId, "historyRecordList", m -> bookItem(books.get(m.id), u, m.classId));
        });
        s.route("pictureBook/doneReadPictureBook", r -> doneRead(r.user(), book(r.needInt("pictureBookId"))));
        s.route("pictureBook/doneTaskReadPictureBook", r -> doneRead(r.user(), book(r.needInt("pictureBookId"))));
        s.route("system/getBannerAd", r -> {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < seed.banners.size(); i++) {
                Banner b = seed.banners.get(i);
                list.add(map("type", b.type, "picture", s.fileUrl("banner/" + i + ".png"),
                        "content", b.content == null ? "" : b.content,
                        "url", b.page == null ? "" : s.fileUrl("banner/" + i + ".html"), "name", b.name));
            }
            return list;
        });
    }

    /** Reading a book to its end: history, and the day's first reading of it earns coins. */
    private int doneRead(Store.User u, Book b) {
        removeMarkOfToday(seed.history, u.userId, b.pictureBookId);
        seed.history.add(new Mark(u.userId, b.pictureBookId, classIdFor(u, b)));
        return reward(u, "read/" + u.userId + "/" + b.pictureBookId + "/" + today(), READ_REWARD);
    }

    private Map<String, Object> bookDetail(Store.User u, Book b, int classId) {
        SchoolClass c = classId > 0 ? classById(classId) : u == null ? null : classOf(u);
        Product take = u == null ? null : openTake(u.userId, b, false);
        Map<String, Object> detail = map("pictureBookId", b.pictureBookId, "cover", cover(b), "title", b.title,
                "description", b.description,
                "isFavorite", u != null && hasMark(bookFavorites, u.userId, b.pictureBookId) ? 1 : 0,
                "homeworkSign", c != null && todayHomework(c, b) != null ? 1 : 0,
                "doneRead", u != null && hasMark(seed.history, u.userId, b.pictureBookId) ? 1 : 0,
                "scoreStatus", 1);
        List<Object> ranking = new ArrayList<>();
        for (Product p : ranking(b)) ranking.add(productItem(p));
        return map("pictureBookDetail", detail, "pages", pages(b, take, false), "productList", ranking);
    }

    private Map<String, Object> bookItem(Book b, Store.User u, int classId) {
        SchoolClass c = classById(classId);
        return map("pictureBookId", b.pictureBookId, "title", b.title, "description", b.description, "cover", cover(b),
                "unLockStatus", unlocked(u, b) ? 1 : 0, "homeworkSign", c != null && todayHomework(c, b) != null ? 1 : 0,
                "classId", classId);
    }

    /**
     * The book's pages as the app's Page/Bubble beans. With a take, its recordings show as
     * isRead/recording; a product's own pages (productView) hold only its recorded bubbles, typed
     * as audio (bubbleType 0), which is what the reader plays for a product.
     */
    private List<Object> pages(Book b, Product take, boolean productView) {
        List<Object> list = new ArrayList<>();
        for (Page p : b.pages) {
            List<Object> bs = new ArrayList<>();
            for (Bubble x : p.bubbles) {
                String rec = take == null ? null : take.recordings.get(x.bubbleId);
                if (productView && rec == null) continue;
                bs.add(map("bubbleId", x.bubbleId, "width", x.width, "height", x.height,
                        "xCoordinate", x.xCoordinate, "yCoordinate", x.yCoordinate, "fileType", fileType(x),
                        "file", s.fileUrl(sourcePath(x)), "isRead", rec == null ? 0 : 1,
                        "bubbleType", rec == null ? fileType(x) : 0, "recording", rec == null ? "" : rec));
            }
            String picture = s.fileUrl("pictureBook/page/" + p.pageId + ".png");
            list.add(map("pageId", p.pageId, "picture", picture, "pageUrl", picture, "bubbleCount", bs.size(),
                    "bubbles", bs, "pageAudio", s.fileUrl("pictureBook/pageAudio/" + p.pageId + ".wav")));
        }
        return list;
    }

    // ---- follow-read ----

    private void registerFollowRead() {
        s.route("product/createProduct", r -> openTake(r.user().userId, book(r.needInt("pictureBookId")), true).productId);
        s.route("pictureBook/getFollowReadScore", r -> {
            String source = storedPath(r.param("sourceRecording"));
            String recording = storedPath(r.param("recording"));
            int stars = ReadingMedia.score(source == null ? null : s.files.get(source),
                    recording == null ? null : s.files.get(recording));
            Store.User u = r.optUser();
            Integer bubbleId = source == null ? null : bubbleBySource.get(source);
            if (u != null && bubbleId != null && recording != null)
                openTake(u.userId, bookOfBubble.get(bubbleId), true).recordings.put(bubbleId, s.fileUrl(recording));
            return stars;
        });
        s.route("pictureBook/getFollowReadCount", r -> {
            Product p = ownProduct(r.user(), r.needInt("productId"));
            Book b = books.get(p.pictureBookId);
            return bubbleCount(b) - recordedCount(p, b);
        });
        s.route("pictureBook/doneFollowRead", r -> {
            Store.User u = r.user();
            Product p = ownProduct(u, r.needInt("productId"));
            return doneFollowRead(u, books.get(p.pictureBookId), p);
        });
        // the app reads this one's body bare (PictureBookService.doneTaskFollowRead)
        s.routeBare("pictureBook/doneTaskFollowRead", r -> {
            Store.User u = r.user();
            Book b = book(r.needInt("pictureBookId"));
            return doneFollowRead(u, b, openTake(u.userId, b, false));
        });
    }

    private Map<String, Object> doneFollowRead(Store.User u, Book b, Product p) {
        int total = bubbleCount(b), read = p == null ? 0 : recordedCount(p, b);
        int reward = 0;
        if (p != null && read == total) {
            p.done = true;
            reward = reward(u, "followRead/" + u.userId + "/" + b.pictureBookId + "/" + today(), FOLLOW_READ_REWARD);
        }
        SchoolClass c = classOf(u);
        Homework hw = c == null ? null : todayHomework(c, b);
        List<Book> level = levelBooks(b.level);
        int next = level.indexOf(b) + 1;
        return map("isReward", reward > 0 ? 1 : 0, "reward", reward, "isHomework", hw != null ? 1 : 0,
                "payHomework", hw != null && completion(hw, u.userId) == null ? 1 : 0,
                "addToRankingList", p != null && p.done && !p.ranked ? 1 : 0,
                "nextPictureBookId", next < level.size() ? level.get(next).pictureBookId : -1,
                "readCount", read, "unReadCount", total - read,
                "rankingRewardDescription", "打榜成功，奖励" + RANKING_REWARD + "巴巴币");
    }

    /** The user's unfinished take of the book, made when asked for and there is none. */
    private Product openTake(String userId, Book b, boolean make) {
        Product open = null;
        for (Product p : seed.products)
            if (p.userId.equals(userId) && p.pictureBookId == b.pictureBookId && !p.done && !p.deleted) open = p;
        if (open == null && make) {
            open = new Product();
            open.productId = nextId++;
            open.userId = userId;
            open.pictureBookId = b.pictureBookId;
            open.createTime = System.currentTimeMillis();
            seed.products.add(open);
        }
        return open;
    }

    /** The file path of a URL the app holds: its own path, or the same key in the "babamu" bucket. */
    private String storedPath(String url) {
        if (url == null || url.isEmpty()) return null;
        String path;
        try {
            path = new URI(url).getPath();
        } catch (Exception e) {
            return null;
        }
        if (path == null) return null;
        return s.storedPath(path.startsWith("/") ? path.substring(1) : path);
    }

    // ---- products ----

    private void registerProducts() {
        s.route("product/getProductDetail", r -> {
            Product p = product(r.needInt("productId"));
            Store.User viewer = r.optUser();
            Book b = books.get(p.pictureBookId);
            Store.User maker = db.userById(p.userId);
            Comment mine = null;
            if (viewer != null) {
                removeMarkOfToday(productViews, viewer.userId, p.productId);
                productViews.add(new Mark(viewer.userId, p.productId, 0));
                for (Comment c : seed.comments)
                    if (c.productId == p.productId && c.userId.equals(viewer.userId)) mine = c;
            }
            return map("cover", cover(b), "title", b.title, "description", b.description,
                    "createTime", minute(p.createTime),
                    "isFavorite", viewer != null && hasMark(productFavorites, viewer.userId, p.productId) ? 1 : 0,
                    "isLike", viewer != null && p.likes.contains(viewer.userId) ? 1 : 0, "likeCount", p.likes.size(),
                    "isComment", mine != null ? 1 : 0, "commentCount", commentCount(p),
                    "commentId", mine == null ? 0 : mine.commentId, "commentContent", mine == null ? "" : mine.content,
                    "commentTime", mine == null ? "" : minute(mine.time),
                    "commenterAvatar", mine == null ? "" : text(viewer.avatar),
                    "producterNickname", maker == null ? "" : text(maker.nickname),
                    "producterAvatar", maker == null ? "" : text(maker.avatar),
                    "bubblePages", pages(b, p, true));
        });
        s.route("product/likeProduct", r -> {
            Store.User u = r.user();
            Product p = product(r.needInt("productId"));
            if (p.likes.remove(u.userId)) return 0;
            p.likes.add(u.userId);
            return 1;
        });
        s.route("product/favoriteProduct", r -> {
            Store.User u = r.user();
            Product p = product(r.needInt("productId"));
            if (removeMark(productFavorites, u.userId, p.productId)) return 0;
            productFavorites.add(new Mark(u.userId, p.productId, 0));
            return 1;
        });
        s.route("product/commentProduct", r -> {
            Store.User u = r.user();
            Product p = product(r.needInt("productId"));
            String content = r.param("content") == null ? "" : r.param("content").trim();
            if (content.isEmpty()) throw new StandInServer.ApiError("评论内容不能为空");
            for (Comment c : seed.comments)
                if (c.productId == p.productId && c.userId.equals(u.userId)) throw new StandInServer.ApiError("你已评论过该作品");
            Comment c = new Comment();
            c.commentId = nextId++;
            c.productId = p.productId;
            c.userId = u.userId;
            c.content = content;
            c.time = System.currentTimeMillis();
            seed.comments.add(c);
            return c.commentId;
        });
        s.route("product/deleteProductComment", r -> {
            Store.User u = r.user();
            int id = r.needInt("commentId");
            for (Iterator<Comment> it = seed.comments.iterator(); it.hasNext(); ) {
                Comment c = it.next();
                if (c.commentId != id) continue;
                if (!c.userId.equals(u.userId)) throw new StandInServer.ApiError("只能删除自己的评论");
                it.remove();
                return null;
            }
            throw new StandInServer.ApiError("评论不存在");
        });
        s.route("product/getProductComments", r -> {
            Product p = product(r.needInt("productId"));
            List<Comment> list = new ArrayList<>();
            for (Comment c : seed.comments) if (c.productId == p.productId) list.add(c);
            list.sort(Comparator.comparingLong((Comment c) -> c.time).reversed());
            List<Object> out = new ArrayList<>();
            for (Comment c : list) {
                Store.User w = db.userById(c.userId);
                out.add(map("content", c.content, "commentTime", minute(c.time),
                        "nickname", w == null ? "" : text(w.nickname), "avatar", w == null ? "" : text(w.avatar)));
            }
            return out;
        });
        s.route("product/deleteProduct", r -> {
            Product p = ownProduct(r.user(), r.needInt("productId"));
            p.deleted = true;
            p.ranked = false;
            return null;
        });
        s.route("product/getMyProducts", r -> {
            Store.User u = r.user();
            List<Mark> made = new ArrayList<>();
            for (Product p : seed.products) {
                if (!p.userId.equals(u.userId) || !p.done || p.deleted) continue;
                Mark m = new Mark(u.userId, p.productId, 0);
                m.time = p.createTime;
                made.add(m);
            }
            return grouped(made, u.userId, "productList", m -> {
                Product p = productOrNull(m.id);
                Book b = books.get(p.pictureBookId);
                return map("productId", p.productId, "cover", cover(b), "title", b.title, "description", b.description,
                        "likeCount", p.likes.size(), "commentCount", commentCount(p));
            });
        });
        s.route("product/getHistoryProducts", r -> grouped(productViews, r.user().userId, "historyRecordList", this::otherProduct));
        s.route("product/getFavoriteProductList", r -> grouped(productFavorites, r.user().userId, "favoriteList", this::otherProduct));
        s.route("product/addToRankingList", r -> {
            Store.User u = r.user();
            Product p = ownProduct(u, r.needInt("productId"));
            if (!p.done) throw new StandInServer.ApiError("跟读完成后才能打榜");
            if (p.ranked) return map("isReward", 0, "reward", 0);
            p.ranked = true;
            p.rankTime = System.currentTimeMillis();
            int reward = reward(u, "ranking/" + u.userId + "/" + p.productId, RANKING_REWARD);
            return map("isReward", reward > 0 ? 1 : 0, "reward", reward);
        });
    }

    /** A product as the history and favourite lists show it; null (left out) once deleted. */
    private Object otherProduct(Mark m) {
        Product p = productOrNull(m.id);
        if (p == null || p.deleted) return null;
        Book b = books.get(p.pictureBookId);
        Store.User maker = db.userById(p.userId);
        return map("productId", p.productId, "cover", cover(b), "title", b.title, "description", b.description,
                "nickname", maker == null ? "" : text(maker.nickname));
    }

    private Map<String, Object> productItem(Product p) {
        Store.User maker = db.userById(p.userId);
        return map("productId", p.productId, "nickname", maker == null ? "" : text(maker.nickname),
                "avatar", maker == null ? "" : text(maker.avatar), "createTime", date(p.createTime),
                "likeCount", p.likes.size(), "commentCount", commentCount(p));
    }

    /** The book's ranking: products added to it, most liked first, then the earlier added. */
    private List<Product> ranking(Book b) {
        List<Product> list = new ArrayList<>();
        for (Product p : seed.products) if (p.pictureBookId == b.pictureBookId && p.ranked && !p.deleted) list.add(p);
        list.sort(Comparator.comparingInt((Product p) -> -p.likes.size()).thenComparingLong(p -> p.rankTime));
        return list;
    }

    // ---- homework and classes ----

    private void registerHomework() {
        s.route("homework/getMyHomeworkList", r -> {
            Store.User u = r.user();
            boolean done = r.needInt("type") == 1;
            SchoolClass c = classOf(u);
            Map<String, List<Object>> byDate = new LinkedHashMap<>();
            if (c != null) for (Homework hw : homeworkOf(c.classId)) {
                if (hw.date.compareTo(today()) > 0) continue;
                Completion done1 = completion(hw, u.userId);
                if ((done1 != null) != done) continue;
                Book b = books.get(bookIdOf(hw));
                byDate.computeIfAbsent(hw.date.equals(today()) ? "今天" : hw.date, k -> new ArrayList<>())
                        .add(map("pictureBookId", b.pictureBookId, "completionId", done1 == null ? 0 : done1.completionId,
                                "cover", cover(b), "title", b.title, "description", b.description, "classId", c.classId));
            }
            if (byDate.isEmpty()) throw new StandInServer.ApiError(7, "无数据");
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, List<Object>> e : byDate.entrySet())
                list.add(map("homeworkDate", e.getKey(), "pictureBooks", e.getValue()));
            return list;
        });
        s.route("homework/payHomework", r -> {
            Store.User u = r.user();
            Product p = ownProduct(u, r.needInt("productId"));
            SchoolClass c = classOf(u);
            Homework target = null;
            if (c != null) for (Homework hw : homeworkOf(c.classId)) {
                if (bookIdOf(hw) != p.pictureBookId || hw.date.compareTo(today()) > 0) continue;
                if (target == null || completion(target, u.userId) != null && completion(hw, u.userId) == null) target = hw;
            }
            if (target == null) throw new StandInServer.ApiError("该绘本没有布置作业");
            p.done = true;
            Completion done = completion(target, u.userId);
            if (done == null) {
                done = new Completion();
                done.completionId = nextId++;
                done.homeworkPictureBookId = target.homeworkPictureBookId;
                done.userId = u.userId;
                seed.completions.add(done);
            }
            done.productId = p.productId;
            done.time = System.currentTimeMillis();
            int reward = reward(u, "homework/" + u.userId + "/" + target.homeworkPictureBookId, HOMEWORK_REWARD);
            return map("isReward", reward > 0 ? 1 : 0, "reward", reward);
        });
        s.route("teacher/getMyClassList", r -> {
            Store.User u = r.user();
            List<Object> list = new ArrayList<>();
            for (SchoolClass c : seed.classes)
                if (u.userId.equals(c.teacherId))
                    list.add(map("classId", String.valueOf(c.classId), "number", c.number, "name", c.name));
            return list;
        });
        s.route("teacher/getPictureBooksByClass", r -> {
            SchoolClass c = schoolClass(r.needInt("classId"));
            List<Object> list = new ArrayList<>();
            for (ClassBook cb : seed.classBooks) if (cb.classId == c.classId) list.add(bookResp(cb));
            return list;
        });
        s.route("teacher/getPictureBooksByClassAndTime", r -> {
            // the class's books still free on that date (BooksFragment enables just these)
            SchoolClass c = schoolClass(r.needInt("classId"));
            String date = r.need("homeworkTime");
            List<Object> list = new ArrayList<>();
            for (ClassBook cb : seed.classBooks)
                if (cb.classId == c.classId && homework(c.classId, date, cb.classPictureBookId) == null) list.add(bookResp(cb));
            return list;
        });
        s.route("teacher/isAddHomework", r -> {
            SchoolClass c = schoolClass(r.needInt("classId"));
            String date = r.need("homeworkTime");
            for (Homework hw : homeworkOf(c.classId)) if (hw.date.equals(date)) return 1;
            return 0;
        });
        s.route("teacher/addHomework", r -> {
            Store.User u = r.user();
            SchoolClass c = schoolClass(r.needInt("classId"));
            if (!u.userId.equals(c.teacherId)) throw new StandInServer.ApiError("只能给自己的班级布置作业");
            String date = r.need("homeworkTime");
            try {
                date = LocalDate.parse(date).toString();
            } catch (DateTimeParseException e) {
                throw new StandInServer.ApiError("日期格式错误");
            }
            JsonArray ids = r.body == null || !r.body.has("classPictureBookIds") ? new JsonArray()
                    : r.body.getAsJsonArray("classPictureBookIds");
            int added = 0;
            for (JsonElement e : ids) {
                int id = e.getAsInt();
                ClassBook cb = null;
                for (ClassBook x : seed.classBooks) if (x.classPictureBookId == id && x.classId == c.classId) cb = x;
                if (cb == null || homework(c.classId, date, id) != null) continue;
                Homework hw = new Homework();
                hw.homeworkPictureBookId = nextId++;
                hw.classId = c.classId;
                hw.classPictureBookId = id;
                hw.date = date;
                seed.homework.add(hw);
                added++;
            }
            if (added == 0) throw new StandInServer.ApiError("请选择未布置的绘本");
            return added;
        });
        s.route("teacher/getHomeworksByClass", r -> {
            SchoolClass c = schoolClass(r.needInt("classId"));
            List<Store.User> students = students(c);
            Map<String, List<Object>> byDate = new LinkedHashMap<>();
            for (Homework hw : homeworkOf(c.classId)) {
                Book b = books.get(bookIdOf(hw));
                int done = 0;
                for (Store.User st : students) if (completion(hw, st.userId) != null) done++;
                byDate.computeIfAbsent(hw.date, k -> new ArrayList<>()).add(map(
                        "homeworkPictureBookId", String.valueOf(hw.homeworkPictureBookId), "cover", cover(b),
                        "title", b.title, "description", b.description, "ratio", "完成 " + done + "/" + students.size(),
                        "time", hw.date));
            }
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, List<Object>> e : byDate.entrySet())
                list.add(map("homeworkTime", e.getKey(), "pictureBooks", e.getValue()));
            return list;
        });
        s.route("teacher/getHomeworkDetail", r -> {
            int id = r.needInt("homeworkPictureBookId");
            Homework hw = null;
            for (Homework x : seed.homework) if (x.homeworkPictureBookId == id) hw = x;
            if (hw == null) throw new StandInServer.ApiError("作业不存在");
            SchoolClass c = schoolClass(hw.classId);
            Book b = books.get(bookIdOf(hw));
            List<Object> done = new ArrayList<>();
            for (Store.User st : students(c)) {
                Completion cp = completion(hw, st.userId);
                Product p = cp == null ? null : productOrNull(cp.productId);
                done.add(map("nickname", text(st.nickname), "avatar", text(st.avatar), "title", b.title,
                        "isDone", cp == null ? 0 : 1, "completionId", cp == null ? 0 : cp.completionId,
                        "doneRatio", p == null ? "未提交" : "跟读 " + recordedCount(p, b) + "/" + bubbleCount(b)));
            }
            return map("title", b.title, "cover", cover(b), "className", c.name, "description", b.description,
                    "pictureBookId", b.pictureBookId, "homeworkTime", hw.date, "completionList", done);
        });
        s.route("teacher/getIsDoneHomeworkDetail", r -> {
            int id = r.needInt("completionId");
            Completion cp = null;
            for (Completion x : seed.completions) if (x.completionId == id) cp = x;
            if (cp == null) throw new StandInServer.ApiError("作业不存在");
            Homework hw = null;
            for (Homework x : seed.homework) if (x.homeworkPictureBookId == cp.homeworkPictureBookId) hw = x;
            Book b = books.get(bookIdOf(hw));
            Product p = productOrNull(cp.productId);
            List<Object> products = new ArrayList<>();
            if (p != null && !p.deleted) products.add(productItem(p));
            return map("pictureBookId", b.pictureBookId, "title", b.title, "cover", cover(b),
                    "description", b.description, "products", products, "pages", pages(b, p, false));
        });
    }

    private Map<String, Object> bookResp(ClassBook cb) {
        Book b = books.get(cb.pictureBookId);
        return map("pictureBookId", b.pictureBookId, "classPictureBookId", cb.classPictureBookId, "classId", cb.classId,
                "title", b.title, "description", b.description, "cover", cover(b));
    }

    /** The class's homework, the latest date first. */
    private List<Homework> homeworkOf(int classId) {
        List<Homework> list = new ArrayList<>();
        for (Homework hw : seed.homework) if (hw.classId == classId) list.add(hw);
        list.sort(Comparator.comparing((Homework hw) -> hw.date).reversed()
                .thenComparingInt(hw -> hw.homeworkPictureBookId));
        return list;
    }

    private Homework homework(int classId, String date, int classPictureBookId) {
        for (Homework hw : seed.homework)
            if (hw.classId == classId && hw.date.equals(date) && hw.classPictureBookId == classPictureBookId) return hw;
        return null;
    }

    private Homework todayHomework(SchoolClass c, Book b) {
        for (Homework hw : seed.homework)
            if (hw.classId == c.classId && hw.date.equals(today()) && bookIdOf(hw) == b.pictureBookId) return hw;
        return null;
    }

    private int bookIdOf(Homework hw) {
        for (ClassBook cb : seed.classBooks) if (cb.classPictureBookId == hw.classPictureBookId) return cb.pictureBookId;
        throw new StandInServer.ApiError("绘本不存在");
    }

    private Completion completion(Homework hw, String userId) {
        for (Completion c : seed.completions)
            if (c.homeworkPictureBookId == hw.homeworkPictureBookId && c.userId.equals(userId)) return c;
        return null;
    }

    private List<Store.User> students(SchoolClass c) {
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : db.users) if (u.role == 1 && c.name.equals(u.classNo)) list.add(u);
        return list;
    }

    // ---- new words ----

    private void registerWords() {
        s.route("pictureBook/getBookWords", r -> {
            Store.User u = r.user();
            int id = r.needInt("pageId");
            Page p = pages.get(id);
            if (p == null) throw new StandInServer.ApiError("绘本页不存在");
            List<Object> list = new ArrayList<>();
            for (Bubble x : p.bubbles)
                list.add(map("bubbleId", x.bubbleId, "name", x.name, "file", s.fileUrl(sourcePath(x)),
                        "fileType", fileType(x), "isMark", hasMark(newWords, u.userId, x.bubbleId) ? 1 : 0));
            return list;
        });
        s.route("user/getMyNewWords", r -> {
            Store.User u = r.user();
            List<Mark> mine = new ArrayList<>();
            for (Mark m : newWords) if (m.userId.equals(u.userId)) mine.add(m);
            if (mine.isEmpty()) throw new StandInServer.ApiError(7, "无数据");
            mine.sort(Comparator.comparingLong((Mark m) -> m.time).reversed());
            List<Object> list = new ArrayList<>();
            for (Mark m : mine) {
                Bubble x = bubbles.get(m.id);
                list.add(map("newWordId", x.bubbleId, "name", x.name, "file", s.fileUrl(sourcePath(x)), "fileType", fileType(x)));
            }
            return list;
        });
        // WordsActivity marks through markNewWord and unmarks through deleteNewWord (with the bubble id)
        s.route("user/markNewWord", r -> {
            Store.User u = r.user();
            int id = r.needInt("bubbleId");
            if (!bubbles.containsKey(id)) throw new StandInServer.ApiError("单词不存在");
            if (!hasMark(newWords, u.userId, id)) newWords.add(new Mark(u.userId, id, 0));
            return null;
        });
        s.route("user/deleteNewWord", r -> {
            removeMark(newWords, r.user().userId, r.needInt("newWordId"));
            return null;
        });
    }

    // ---- lookups and rules ----

    private Book book(int id) {
        Book b = books.get(id);
        if (b == null) throw new StandInServer.ApiError("绘本不存在");
        return b;
    }

    private Product productOrNull(int id) {
        for (Product p : seed.products) if (p.productId == id) return p;
        return null;
    }

    private Product product(int id) {
        Product p = productOrNull(id);
        if (p == null || p.deleted) throw new StandInServer.ApiError("作品不存在");
        return p;
    }

    private Product ownProduct(Store.User u, int id) {
        Product p = product(id);
        if (!p.userId.equals(u.userId)) throw new StandInServer.ApiError("不是你的作品");
        return p;
    }

    private SchoolClass classById(int id) {
        for (SchoolClass c : seed.classes) if (c.classId == id) return c;
        return null;
    }

    private SchoolClass schoolClass(int id) {
        SchoolClass c = classById(id);
        if (c == null) throw new StandInServer.ApiError("班级不存在");
        return c;
    }

    /** The class a user is in: Store.User.classNo holds its name. */
    private SchoolClass classOf(Store.User u) {
        for (SchoolClass c : seed.classes) if (c.name.equals(u.classNo)) return c;
        return null;
    }

    /** The id of the user's class when the book is one of its books, else 0. */
    private int classIdFor(Store.User u, Book b) {
        SchoolClass c = u == null ? null : classOf(u);
        if (c != null) for (ClassBook cb : seed.classBooks)
            if (cb.classId == c.classId && cb.pictureBookId == b.pictureBookId) return c.classId;
        return 0;
    }

    private List<Book> levelBooks(int level) {
        List<Book> list = new ArrayList<>();
        for (Book b : seed.books) if (b.level == level) list.add(b);
        return list;
    }

    private boolean unlocked(Store.User u, Book b) {
        if (u == null || u.role != 1) return true;
        List<Book> level = levelBooks(b.level);
        int i = level.indexOf(b);
        return i <= 0 || finished(u.userId, level.get(i - 1));
    }

    private boolean finished(String userId, Book b) {
        if (hasMark(seed.history, userId, b.pictureBookId)) return true;
        for (Product p : seed.products) if (p.userId.equals(userId) && p.pictureBookId == b.pictureBookId && p.done) return true;
        return false;
    }

    private int reward(Store.User u, String key, int coins) {
        if (u.role != 1 || !rewarded.add(key)) return 0;
        u.babaCurrency += coins;
        SocialRoutes.of(s).earned(u.userId, coins, key.substring(0, key.indexOf('/')));
        return coins;
    }

    private static int bubbleCount(Book b) {
        int n = 0;
        for (Page p : b.pages) n += p.bubbles.size();
        return n;
    }

    private static int recordedCount(Product p, Book b) {
        int n = 0;
        for (Page page : b.pages) for (Bubble x : page.bubbles) if (p.recordings.containsKey(x.bubbleId)) n++;
        return n;
    }

    private int commentCount(Product p) {
        int n = 0;
        for (Comment c : seed.comments) if (c.productId == p.productId) n++;
        return n;
    }

    /** The callers play fileType 0 as audio and open anything else as a video. */
    private static int fileType(Bubble x) {
        return x.video ? 3 : 0;
    }

    private static String sourcePath(Bubble x) {
        return x.video ? "pictureBook/video/" + x.bubbleId + ".avi" : "pictureBook/audio/" + x.bubbleId + ".wav";
    }

    private String cover(Book b) {
        return s.fileUrl("pictureBook/cover/" + b.pictureBookId + ".png");
    }

    private static boolean hasMark(List<Mark> marks, String userId, int id) {
        for (Mark m : marks) if (m.id == id && m.userId.equals(userId)) return true;
        return false;
    }

    private static boolean removeMark(List<Mark> marks, String userId, int id) {
        return marks.removeIf(m -> m.id == id && m.userId.equals(userId));
    }

    private static void removeMarkOfToday(List<Mark> marks, String userId, int id) {
        marks.removeIf(m -> m.id == id && m.userId.equals(userId) && date(m.time).equals(today()));
    }

    /**
     * The user's marks as the app's dated lists: [{createTime: date, <listKey>: [item]}], the
     * latest first, each item once a day; "no data" (7) when there is none.
     */
    private static List<Object> grouped(List<Mark> marks, String userId, String listKey, Function<Mark, Object> item) {
        List<Mark> mine = new ArrayList<>();
        for (Mark m : marks) if (m.userId.equals(userId)) mine.add(m);
        mine.sort(Comparator.comparingLong((Mark m) -> m.time).reversed());
        Map<String, List<Object>> byDate = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        for (Mark m : mine) {
            String day = date(m.time);
            if (!seen.add(day + "/" + m.id)) continue;
            Object o = item.apply(m);
            if (o != null) byDate.computeIfAbsent(day, k -> new ArrayList<>()).add(o);
        }
        if (byDate.isEmpty()) throw new StandInServer.ApiError(7, "无数据");
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : byDate.entrySet())
            list.add(map("createTime", e.getKey(), listKey, e.getValue()));
        return list;
    }

    private static String today() {
        return LocalDate.now().toString();
    }

    private static String date(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private static String minute(long time) {
        return MINUTE.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- seed ----

    /** Back to reading.json. */
    private void reset() {
        synchronized (db) {
            seed = StandInServer.seed("reading.json", Seed.class);
            books.clear();
            pages.clear();
            bubbles.clear();
            bookOfBubble.clear();
            bubbleBySource.clear();
            bookFavorites.clear();
            productFavorites.clear();
            productViews.clear();
            newWords.clear();
            rewarded.clear();
            long now = System.currentTimeMillis();
            for (Book b : seed.books) {
                books.put(b.pictureBookId, b);
                for (Page p : b.pages) {
                    pages.put(p.pageId, p);
                    for (Bubble x : p.bubbles) {
                        bubbles.put(x.bubbleId, x);
                        bookOfBubble.put(x.bubbleId, b);
                        bubbleBySource.put(sourcePath(x), x.bubbleId);
                    }
                }
            }
            for (Homework hw : seed.homework) hw.date = LocalDate.now().plusDays(hw.daysFromToday).toString();
            for (Product p : seed.products) {
                p.createTime = now - p.daysAgo * DAY;
                p.rankTime = p.createTime;
                if (p.recordAll) for (Page page : books.get(p.pictureBookId).pages)
                    for (Bubble x : page.bubbles) p.recordings.put(x.bubbleId, s.fileUrl(seedRecording(p, x)));
                if (p.done) rewarded.add("followRead/" + p.userId + "/" + p.pictureBookId + "/" + date(p.createTime));
                if (p.ranked) rewarded.add("ranking/" + p.userId + "/" + p.productId);
            }
            for (Completion c : seed.completions) {
                c.time = now - c.daysAgo * DAY;
                rewarded.add("homework/" + c.userId + "/" + c.homeworkPictureBookId);
            }
            for (Comment c : seed.comments) c.time = now - c.daysAgo * DAY;
            for (Mark m : seed.history) {
                m.time = now - m.daysAgo * DAY;
                rewarded.add("read/" + m.userId + "/" + m.id + "/" + date(m.time));
            }
            nextId = 10000;
            List<Integer> used = new ArrayList<>(Arrays.asList(nextId));
            for (Product p : seed.products) used.add(p.productId + 1);
            for (Comment c : seed.comments) used.add(c.commentId + 1);
            for (Homework hw : seed.homework) used.add(hw.homeworkPictureBookId + 1);
            for (Completion c : seed.completions) used.add(c.completionId + 1);
            for (int id : used) nextId = Math.max(nextId, id);
        }
    }

    /** Makes the pictures and sounds that reading.json names, once (the server's reset() puts them back). */
    private void makeMedia() {
        int colour = 0, tone = 0;
        for (int level : seed.levels)
            s.files.put("pictureBook/level/" + level + ".png", ReadingMedia.png(200, 200, COLOURS[(level + 5) % COLOURS.length]));
        for (Book b : seed.books) {
            s.files.put("pictureBook/cover/" + b.pictureBookId + ".png", ReadingMedia.png(300, 300, COLOURS[colour++ % COLOURS.length]));
            for (Page p : b.pages) {
                s.files.put("pictureBook/page/" + p.pageId + ".png", ReadingMedia.png(400, 300, COLOURS[colour++ % COLOURS.length]));
                List<short[]> words = new ArrayList<>();
                for (Bubble x : p.bubbles) {
                    if (x.video) {
                        s.files.put(sourcePath(x), ReadingMedia.avi(COLOURS[tone % COLOURS.length], "#FFFFFF"));
                    } else {
                        short[] word = ReadingMedia.word(x.name, 220 + 40 * (tone % 8));
                        words.add(word);
                        s.files.put(sourcePath(x), ReadingMedia.wav(word));
                    }
                    tone++;
                }
                s.files.put("pictureBook/pageAudio/" + p.pageId + ".wav", ReadingMedia.wav(ReadingMedia.join(words)));
            }
        }
        for (Product p : seed.products)
            if (p.recordAll) for (Page page : books.get(p.pictureBookId).pages) for (Bubble x : page.bubbles)
                // the student's own voice: the word a little lower
                s.files.put(seedRecording(p, x), ReadingMedia.wav(ReadingMedia.word(x.name, 200)));
        for (int i = 0; i < seed.banners.size(); i++) {
            Banner b = seed.banners.get(i);
            s.files.put("banner/" + i + ".png", ReadingMedia.png(750, 300, b.color));
            if (b.page != null) s.files.put("banner/" + i + ".html", b.page.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A seeded take's recording of a bubble. */
    private static String seedRecording(Product p, Bubble x) {
        return "babamu/audio/seed-" + p.productId + "-" + x.bubbleId + ".wav";
    }
}
