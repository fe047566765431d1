// Part of the backend stand-in (see Backend): friends and friend requests (table "friend"), finding
// users by feature, similarity, distance and login time, bubbles (table "bubble"), albums (table
// "album"), message boards (table "messageBoard"), visits to a home page (table "visit") and the
// lists and counts of the messages others' actions leave (Messages.TABLE).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import standin.Backend.Fail;

import static standin.AccountCommands.obj;
import static standin.AccountCommands.png;

public final class FriendCommands {
    /** Rows {id, ownerUserId, otherUserId, status, content, audioSign, time}; status wait, pass or ignore.
     *  Two users are friends when both rows (a to b and b to a) have status "pass". */
    public static final String FRIEND = "friend";
    public static final String BUBBLE = "bubble";
    public static final String ALBUM = "album";
    public static final String BOARD = "messageBoard";
    /** Rows {id, ownerUserId (whose page), userId (the visitor), refer, auth, time}, one per visitor. */
    public static final String VISIT = "visit";

    private static final String CDN = "cdn.sample-app.example";
    private static final String[] GROUPS = {"comment", "opinion", "system", "topicFollow", "friend"};
    private static final int PAGE = 20;
    private static final int MAIN_ROW = 9;
    private static final int TRACK = 5;
    private static final int STRIP = 10;
    private static final long ONLINE = 3600;
    private static final long BUBBLE_GAP = 5 * 60;
    /** Names of the feature categories, one per quiz question in its order. */
    private static final String[] CATEGORIES = {"年龄", "星座", "风格", "情感", "喜欢的男生", "爱好", "话题", "梦想"};
    private static final String[] EXAMPLES = {"路过留个爪~", "你的日记写得真好", "求做闺蜜！", "好喜欢你的头像",
            "今天也要开心哦", "来踩踩你的主页", "我们好像很合得来", "抱抱~"};

    /** Counts the new items of a group that lives outside Messages.TABLE (for checkNewMessage). */
    public interface NewCount {
        int count(Store store, int userId, String maxId);
    }

    private static final Map<String, NewCount> NEW_COUNTS = new HashMap<>();

    private FriendCommands() {
    }

    /** Lets another group answer the new-message count of its group (e.g. dew, task) in Secret.checkNewMessage. */
    public static void onNewCount(String group, NewCount count) {
        NEW_COUNTS.put(group, count);
    }

    static void register(Backend b) {
        Users.onDetail("albums", (store, d) -> d.add("albums", albums(store, d.get("userId").getAsInt(), -1)));
        Users.onDetail("visitList", (store, d) -> d.add("visitList", visits(store, d.get("userId").getAsInt(), -1)));

        b.on("Friend.getMain", FriendCommands::main);
        b.on("Friend.getFeatures", FriendCommands::features);
        b.on("Friend.getListWithCountByFeature", c -> ranked(c, byFeature(c, c.need("feature"))));
        b.on("Friend.getSimilarityList", c -> ranked(c, similar(c)));
        b.on("Friend.getDistanceList", c -> ranked(c, nearby(c)));
        b.on("Friend.getOnlineList", c -> ranked(c, online(c)));
        b.on("Friend.getRandom", FriendCommands::random);
        b.on("Friend.add", FriendCommands::add);
        b.on("Friend.pass", FriendCommands::pass);
        b.on("Friend.ignore", FriendCommands::ignore);
        b.on("Friend.cancel", FriendCommands::cancel);
        b.on("Friend.invite", FriendCommands::invite);
        b.on("Friend.getFriendList", FriendCommands::friendList);
        b.on("Bubble.add", FriendCommands::addBubble);
        b.on("Bubble.getLatestList", FriendCommands::latestBubbles);
        b.on("Albums.add", FriendCommands::addAlbum);
        b.on("Albums.getListWithCountByOwner", FriendCommands::albumList);
        b.on("Albums.modify", FriendCommands::modifyAlbum);
        b.on("Albums.mdelete", FriendCommands::deleteAlbums);
        b.on("MessageBoard.add", FriendCommands::addBoard);
        b.on("MessageBoard.getListWithCountByUser", FriendCommands::boardList);
        b.on("MessageBoard.modify", FriendCommands::modifyBoard);
        b.on("MessageBoard.mdelete", FriendCommands::deleteBoard);
        b.on("MessageBoard.getExample", c -> {
            JsonArray datas = new JsonArray();
            for (String e : EXAMPLES) datas.add(e);
            JsonObject res = new JsonObject();
            res.add("datas", datas);
            res.addProperty("count", datas.size());
            return res;
        });
        b.on("Secret.getUserMain2", FriendCommands::userMain);
        b.on("Secret.getVisitList", FriendCommands::visitList);
        b.on("VisitList.modify", FriendCommands::modifyVisit);
        b.on("VisitList.remove", FriendCommands::removeVisit);
        b.on("Secret.getSubjectMessageListWithCountByOwner", FriendCommands::messageList);
        b.on("SubjectMessage.remove", FriendCommands::removeMessage);
        b.on("Secret.hasNewSubjectMessage", c -> new JsonPrimitive(
                newCount(c.store, c.myId(), c.need("type"), c.str("maxId"))));
        b.on("Secret.checkNewMessage", FriendCommands::checkNew);
    }

    // ---------- finding users ----------

    /** The Friends tab: my features, and the first of the online, similar and nearby users (FriendModel). */
    private static JsonElement main(Call c) {
        JsonObject me = c.user();
        JsonObject res = new JsonObject();
        res.add("featureX", me == null ? new JsonArray() : features(c.store, me));
        res.add("onlineList", firstOf(c, online(c)));
        res.add("simiList", firstOf(c, similar(c)));
        res.add("distList", firstOf(c, nearby(c)));
        return res;
    }

    private static JsonArray firstOf(Call c, List<JsonObject> matches) {
        JsonArray a = new JsonArray();
        for (JsonObject m : matches.subList(0, Math.min(MAIN_ROW, matches.size()))) {
            putUser(c, Users.find(c.store, m.get("otherUserId").getAsInt()));
            a.add(m);
        }
        return a;
    }

    /** The feature categories: one per quiz question, its options as features (FeatureFindFriendModel). */
    private static JsonElement features(Call c) {
        List<JsonObject> datas = new ArrayList<>();
        JsonArray questions = Users.questions();
        for (int i = 0; i < questions.size(); i++) {
            JsonObject q = questions.get(i).getAsJsonObject();
            JsonArray names = new JsonArray();
            JsonArray featureX = new JsonArray();
            for (JsonElement e : q.getAsJsonArray("options")) {
                JsonObject o = e.getAsJsonObject();
                String f = o.get("feature").getAsString();
                String color = o.get("color").getAsString();
                names.add(f);
                featureX.add(obj("feature", f, "color", color, "iconSign", icon(c.store, f, color)));
            }
            String type = i < CATEGORIES.length ? CATEGORIES[i] : q.get("content").getAsString();
            JsonObject cat = obj("type", type, "questionId", q.get("id"), "iconSign", "", "color", "");
            cat.add("feature", names);
            cat.add("featureX", featureX);
            datas.add(cat);
        }
        return Store.list(datas);
    }

    private static List<JsonObject> byFeature(Call c, String feature) {
        JsonObject me = c.user();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : others(c)) {
            if (tags(u).contains(feature)) found.add(match(c.store, me, u, "similarity"));
        }
        found.sort(Comparator.comparingLong(m -> -m.get("loginTime").getAsLong()));
        return found;
    }

    /** Users with features, the most similar to me first. */
    private static List<JsonObject> similar(Call c) {
        JsonObject me = c.user();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : others(c)) {
            if (!tags(u).isEmpty()) found.add(match(c.store, me, u, "similarity"));
        }
        found.sort(Comparator.comparingDouble(m -> -m.get("similarity").getAsDouble()));
        return found;
    }

    /** Users with a stored position, the nearest first; none when I have no position. */
    private static List<JsonObject> nearby(Call c) {
        JsonObject me = c.user();
        List<JsonObject> found = new ArrayList<>();
        if (me == null || !me.has("latitude")) return found;
        for (JsonObject u : others(c)) {
            if (u.has("latitude")) found.add(match(c.store, me, u, "distance"));
        }
        found.sort(Comparator.comparingDouble(m -> m.get("distance").getAsDouble()));
        return found;
    }

    /** Users who signed in within the last hour, the latest first. */
    private static List<JsonObject> online(Call c) {
        JsonObject me = c.user();
        long since = Store.now() - ONLINE;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : others(c)) {
            if (u.get("loginTime").getAsLong() >= since) found.add(match(c.store, me, u, "online"));
        }
        found.sort(Comparator.comparingLong(m -> -m.get("loginTime").getAsLong()));
        return found;
    }

    /** Shake: one user at random, those with a portrait first (the card shows it). */
    private static JsonElement random(Call c) {
        List<JsonObject> all = others(c);
        List<JsonObject> pool = new ArrayList<>();
        for (JsonObject u : all) {
            if (!u.get("headImageSign").getAsString().isEmpty()) pool.add(u);
        }
        if (pool.isEmpty()) pool = all;
        List<JsonObject> pick = new ArrayList<>();
        if (!pool.isEmpty()) {
            pick.add(match(c.store, c.user(), pool.get(ThreadLocalRandom.current().nextInt(pool.size())), "similarity"));
        }
        return ranked(c, pick);
    }

    /**
     * A ranked list as UserDetail.parseList reads it: datas of matches with ids falling from the
     * top (so paging by idCompare "<id" walks down the ranking), ext.user and ext.featureX per user.
     */
    private static JsonElement ranked(Call c, List<JsonObject> matches) {
        for (int i = 0; i < matches.size(); i++) matches.get(i).addProperty("id", matches.size() - i);
        return userPage(c, matches);
    }

    private static JsonObject userPage(Call c, List<JsonObject> matches) {
        List<JsonObject> page = page(matches, c);
        for (JsonObject m : page) putUser(c, Users.find(c.store, m.get("otherUserId").getAsInt()));
        if (!c.ext.has("featureX")) c.ext.add("featureX", new JsonObject());
        JsonObject res = Store.list(page);
        res.addProperty("count", matches.size());
        return res;
    }

    /** One found user as FriendModel / FeatureFindUser read it: similarity, distance and login time. */
    private static JsonObject match(Store store, JsonObject me, JsonObject u, String type) {
        JsonObject m = obj("userId", me == null ? 0 : id(me), "otherUserId", id(u), "type", type,
                "similarity", me == null ? 0 : similarity(store, me, u), "loginTime", u.get("loginTime"));
        if (u.has("latitude")) {
            m.add("latitude", u.get("latitude"));
            m.add("longtitude", u.get("longitude"));
            if (me != null && me.has("latitude")) m.addProperty("distance", distance(me, u));
        }
        return m;
    }

    /** Every user but me and those I blocked. */
    private static List<JsonObject> others(Call c) {
        JsonObject me = c.user();
        int myId = me == null ? 0 : id(me);
        return c.store.where(Users.TABLE, u -> id(u) != myId && (myId == 0 || !Users.blocks(c.store, myId, id(u))));
    }

    /**
     * Percent alike: the share of quiz questions both answered alike when both took the quiz,
     * otherwise the share of features they have in common.
     */
    static double similarity(Store store, JsonObject a, JsonObject b) {
        Map<String, String> ansA = answers(store, id(a));
        Map<String, String> ansB = answers(store, id(b));
        int same = 0;
        int all;
        if (!ansA.isEmpty() && !ansB.isEmpty()) {
            Set<String> questions = new HashSet<>(ansA.keySet());
            questions.addAll(ansB.keySet());
            for (String q : questions) {
                if (ansA.containsKey(q) && ansA.get(q).equals(ansB.get(q))) same++;
            }
            all = questions.size();
        } else {
            Set<String> union = tags(a);
            Set<String> other = tags(b);
            for (String t : other) {
                if (union.contains(t)) same++;
            }
            union.addAll(other);
            all = union.size();
        }
        return all == 0 ? 0 : Math.round(1000.0 * same / all) / 10.0;
    }

    private static Map<String, String> answers(Store store, int userId) {
        Map<String, String> m = new HashMap<>();
        for (JsonObject a : store.where("answer", a -> a.get("ownerUserId").getAsInt() == userId)) {
            m.put(a.get("questionId").getAsString(), a.get("answerId").getAsString());
        }
        return m;
    }

    private static Set<String> tags(JsonObject u) {
        Set<String> s = new HashSet<>();
        if (u.has("tags")) u.getAsJsonArray("tags").forEach(t -> s.add(t.getAsString()));
        if (u.has("featureX")) u.getAsJsonArray("featureX").forEach(f -> s.add(f.getAsJsonObject().get("feature").getAsString()));
        return s;
    }

    /** Meters between the stored positions of two users (great-circle distance). */
    private static long distance(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("latitude").getAsDouble());
        double lat2 = Math.toRadians(b.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.get("longitude").getAsDouble() - a.get("longitude").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    /** A user's features, each with the icon of its feature. */
    private static JsonArray features(Store store, JsonObject u) {
        JsonArray out = new JsonArray();
        if (!u.has("featureX")) return out;
        for (JsonElement e : u.getAsJsonArray("featureX")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            String color = f.has("color") ? f.get("color").getAsString() : "";
            if (!f.has("iconSign") || f.get("iconSign").getAsString().isEmpty()) {
                f.addProperty("iconSign", icon(store, f.get("feature").getAsString(), color));
            }
            out.add(f);
        }
        return out;
    }

    /** The sign of a feature's icon (a disc in its colour), stored on the CDN on first use. */
    private static String icon(Store store, String feature, String color) {
        String sign = "feature-" + hex(feature) + ".png";
        if (store.file(CDN + "/image/" + sign) != null) return sign;
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fill;
        try {
            fill = Color.decode(color);
        } catch (NumberFormatException e) {
            fill = new Color(0xf38fb0);
        }
        g.setColor(fill);
        g.fillOval(4, 4, 88, 88);
        g.dispose();
        store.putFile(CDN + "/image/" + sign, png(img));
        return sign;
    }

    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // ---------- friends and requests ----------

    /** A friend request, with text (content) or a voice (file "image", stored under /audio/). */
    private static JsonElement add(Call c) throws Fail {
        JsonObject me = c.me();
        int myId = id(me);
        JsonObject other = user(c, c.num("otherUserId"));
        int otherId = id(other);
        if (otherId == myId) throw new Fail("err.friend.self", "不能添加自己");
        if (isFriend(c.store, myId, otherId)) throw new Fail("err.friend.exist", "她已经是你的闺蜜啦");
        if (Users.blocks(c.store, otherId, myId)) throw new Fail("err.user.black", "对方不接受你的申请");
        if ("1".equals(str(other, "antiHarass")) && !"F".equals(str(me, "sex"))) {
            throw new Fail("err.user.antiHarass", "对方开了防骚扰,只加女生");
        }
        String content = c.str("content").trim();
        String audio = "";
        byte[] voice = c.files.get("image");
        if (voice != null && voice.length > 0) {
            audio = "fsnd" + myId + "-" + UUID.randomUUID().toString().substring(0, 8) + fileExt(c, ".amr");
            c.store.putFile(CDN + "/audio/" + audio, voice);
            if (content.isEmpty()) content = "想和你做闺蜜";
        }
        if (content.isEmpty()) throw new Fail("err.param.content", "请写下申请的话");
        JsonObject row = friendRow(c.store, myId, otherId);
        if (row == null) row = c.store.insert(FRIEND, "id", obj("ownerUserId", myId, "otherUserId", otherId));
        row.addProperty("status", "wait");
        row.addProperty("content", content);
        row.addProperty("audioSign", audio);
        row.addProperty("time", Store.now());
        JsonObject m = Messages.add(c.store, otherId, "friend", myId, 0, 0, content);
        m.addProperty("audioSign", audio);
        GameCommands.settle(c, me);
        return row.deepCopy();
    }

    /** Accepts the request of otherUserId: both rows become "pass". */
    private static JsonElement pass(Call c) throws Fail {
        int myId = c.myId();
        int otherId = id(user(c, c.num("otherUserId")));
        JsonObject request = friendRow(c.store, otherId, myId);
        if (request == null) throw new Fail("err.friend.noApply", "没有这个申请");
        request.addProperty("status", "pass");
        JsonObject back = friendRow(c.store, myId, otherId);
        if (back == null) back = c.store.insert(FRIEND, "id", obj("ownerUserId", myId, "otherUserId", otherId,
                "content", "", "audioSign", ""));
        back.addProperty("status", "pass");
        back.addProperty("time", Store.now());
        return request.deepCopy();
    }

    private static JsonElement ignore(Call c) throws Fail {
        int myId = c.myId();
        JsonObject request = friendRow(c.store, c.num("otherUserId"), myId);
        if (request == null || !"wait".equals(request.get("status").getAsString())) {
            throw new Fail("err.friend.noApply", "没有这个申请");
        }
        request.addProperty("status", "ignore");
        return request.deepCopy();
    }

    /** Ends a friendship: both rows go. */
    private static JsonElement cancel(Call c) throws Fail {
        int myId = c.myId();
        int otherId = c.num("otherUserId");
        if (!isFriend(c.store, myId, otherId)) throw new Fail("err.friend.notFriend", "她还不是你的闺蜜");
        c.store.table(FRIEND).removeIf(f -> pair(f, myId, otherId) || pair(f, otherId, myId));
        return new JsonObject();
    }

    /** Asks another user to answer the quiz: a system message for her. */
    private static JsonElement invite(Call c) throws Fail {
        JsonObject me = c.me();
        JsonObject other = user(c, c.num("otherUserId"));
        String name = str(me, "nickName").isEmpty() ? "id" + id(me) : str(me, "nickName");
        Messages.add(c.store, id(other), "system", id(me), 0, 0, name + "邀请你答题完善特征，快去看看吧");
        return new JsonObject();
    }

    /** My friends, the latest first, paged by the friend row id (UserDetail.parseList). */
    private static JsonElement friendList(Call c) throws Fail {
        JsonObject me = c.me();
        int myId = id(me);
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject f : c.store.where(FRIEND, f -> f.get("ownerUserId").getAsInt() == myId
                && "pass".equals(f.get("status").getAsString()))) {
            JsonObject u = Users.find(c.store, f.get("otherUserId").getAsInt());
            if (u == null) continue;
            JsonObject m = match(c.store, me, u, "friend");
            m.add("id", f.get("id"));
            matches.add(m);
        }
        return userPage(c, matches);
    }

    /** True when a and b are friends. */
    public static boolean isFriend(Store store, int a, int b) {
        JsonObject f = friendRow(store, a, b);
        return f != null && "pass".equals(f.get("status").getAsString());
    }

    private static JsonObject friendRow(Store store, int owner, int other) {
        for (JsonObject f : store.table(FRIEND)) {
            if (pair(f, owner, other)) return f;
        }
        return null;
    }

    private static boolean pair(JsonObject f, int owner, int other) {
        return f.get("ownerUserId").getAsInt() == owner && f.get("otherUserId").getAsInt() == other;
    }

    // ---------- bubbles ----------

    /** A bubble (at most 24 characters, one every 5 minutes); rewards of finished tasks go in ext.reward. */
    private static JsonElement addBubble(Call c) throws Fail {
        int myId = c.myId();
        String content = c.str("content").trim();
        if (content.isEmpty()) throw new Fail("err.param.content", "请写点什么");
        if (content.codePointCount(0, content.length()) > 24) throw new Fail("err.param.content", "最多24个字");
        for (JsonObject b : c.store.table(BUBBLE)) {
            if (b.get("ownerUserId").getAsInt() == myId && b.get("time").getAsLong() > Store.now() - BUBBLE_GAP) {
                throw new Fail("err.user.frequentHourLimit", "冒泡太频繁了，过一会儿再来吧");
            }
        }
        JsonObject b = c.store.insert(BUBBLE, "id", obj("ownerUserId", myId, "content", content, "time", Store.now(),
                "status", "O", "cityNum", ""));
        GameCommands.settle(c, c.me());
        return b.deepCopy();
    }

    /** The latest bubbles of everyone, with their authors in ext.user (Bubble.parseList). */
    private static JsonElement latestBubbles(Call c) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : c.store.table(BUBBLE)) {
            if (rows.size() == PAGE) break;
            JsonObject u = Users.find(c.store, b.get("ownerUserId").getAsInt());
            if (u == null) continue;
            putUser(c, u);
            rows.add(b.deepCopy());
        }
        return Store.list(rows);
    }

    /** A user's latest bubbles as model.TrackMode (time, _type, content), the "track" of her user view. */
    public static JsonArray track(Store store, int userId) {
        JsonArray a = new JsonArray();
        for (JsonObject b : store.table(BUBBLE)) {
            if (a.size() == TRACK) break;
            if (b.get("ownerUserId").getAsInt() == userId) {
                a.add(obj("id", b.get("id"), "time", b.get("time"), "_type", "bubble", "content", b.get("content")));
            }
        }
        return a;
    }

    // ---------- albums ----------

    private static JsonElement addAlbum(Call c) throws Fail {
        int myId = c.myId();
        String sign = c.need("imageSign");
        return c.store.insert(ALBUM, "id", obj("ownerUserId", myId, "imageSign", sign,
                "isIcon", c.str("isIcon").isEmpty() ? "0" : c.str("isIcon"), "auth", "O", "valid", "1",
                "groupId", "0", "groupName", "", "time", Store.now())).deepCopy();
    }

    /** The photos of userId; someone else sees only the public ones ("O"). */
    private static JsonElement albumList(Call c) {
        JsonObject me = c.user();
        int viewer = me == null ? 0 : id(me);
        int owner = c.num("userId", viewer);
        List<JsonObject> rows = albumRows(c.store, owner, viewer);
        JsonObject res = Store.list(page(rows, c));
        res.addProperty("count", rows.size());
        return res;
    }

    private static List<JsonObject> albumRows(Store store, int owner, int viewer) {
        return store.where(ALBUM, a -> a.get("ownerUserId").getAsInt() == owner
                && (viewer == owner || viewer < 0 || "O".equals(a.get("auth").getAsString())));
    }

    /** A user's albums for her home view (User.albums); viewer -1 is the owner herself. */
    static JsonObject albums(Store store, int owner, int viewer) {
        List<JsonObject> rows = albumRows(store, owner, viewer);
        JsonObject res = Store.list(rows.subList(0, Math.min(STRIP, rows.size())));
        res.addProperty("count", String.valueOf(rows.size()));
        return res;
    }

    private static JsonElement modifyAlbum(Call c) throws Fail {
        int myId = c.myId();
        JsonObject a = c.store.find(ALBUM, "id", c.need("id"));
        if (a == null || a.get("ownerUserId").getAsInt() != myId) throw new Fail("err.album.notExist", "照片不存在");
        a.addProperty("auth", auth(c));
        return a.deepCopy();
    }

    private static JsonElement deleteAlbums(Call c) throws Fail {
        int myId = c.myId();
        Set<String> ids = ids(c);
        c.store.table(ALBUM).removeIf(a -> a.get("ownerUserId").getAsInt() == myId && ids.contains(a.get("id").getAsString()));
        return new JsonObject();
    }

    // ---------- message boards ----------

    /** A message (at most 24 characters) by ownerUserId on the board of userId. */
    private static JsonElement addBoard(Call c) throws Fail {
        int myId = c.myId();
        JsonObject owner = user(c, c.num("userId"));
        String content = c.str("content").trim();
        if (content.isEmpty()) throw new Fail("err.param.content", "请写点什么");
        if (content.codePointCount(0, content.length()) > 24) throw new Fail("err.param.content", "留言只可以24个字哦~");
        if (Users.blocks(c.store, id(owner), myId)) throw new Fail("err.user.black", "对方不接受你的留言");
        return c.store.insert(BOARD, "id", obj("userId", id(owner), "ownerUserId", myId, "content", content,
                "auth", "O", "time", Store.now())).deepCopy();
    }

    /** The board of userId: the owner sees all, others the public messages and their own. */
    private static JsonElement boardList(Call c) {
        JsonObject me = c.user();
        int viewer = me == null ? 0 : id(me);
        int owner = c.num("userId", viewer);
        List<JsonObject> rows = c.store.where(BOARD, m -> m.get("userId").getAsInt() == owner
                && (viewer == owner || m.get("ownerUserId").getAsInt() == viewer || "O".equals(m.get("auth").getAsString())));
        List<JsonObject> page = page(rows, c);
        for (JsonObject m : page) putUser(c, Users.find(c.store, m.get("ownerUserId").getAsInt()));
        JsonObject res = Store.list(page);
        res.addProperty("count", rows.size());
        return res;
    }

    /** The board owner shows ("O") or hides ("P") a message. */
    private static JsonElement modifyBoard(Call c) throws Fail {
        int myId = c.myId();
        JsonObject m = c.store.find(BOARD, "id", c.need("id"));
        if (m == null || m.get("userId").getAsInt() != myId) throw new Fail("err.board.notExist", "留言不存在");
        m.addProperty("auth", auth(c));
        return m.deepCopy();
    }

    /** The board owner or the writer deletes messages. */
    private static JsonElement deleteBoard(Call c) throws Fail {
        int myId = c.myId();
        Set<String> ids = ids(c);
        c.store.table(BOARD).removeIf(m -> ids.contains(m.get("id").getAsString())
                && (m.get("userId").getAsInt() == myId || m.get("ownerUserId").getAsInt() == myId));
        return new JsonObject();
    }

    // ---------- home page and visits ----------

    /**
     * Another user's home page (OtherHome): her detail as the viewer may see it, isFriend, and the
     * viewer recorded among her visitors.
     */
    private static JsonElement userMain(Call c) throws Fail {
        JsonObject u = user(c, c.num("userId"));
        JsonObject me = c.user();
        int viewer = me == null ? 0 : id(me);
        int owner = id(u);
        if (viewer != 0) visit(c.store, viewer, owner);
        Users.putExt(c, u);
        JsonObject d = Users.detail(c.store, u);
        d.add("albums", albums(c.store, owner, viewer));
        d.add("visitList", visits(c.store, owner, viewer));
        putVisitors(c, d);
        d.addProperty("isFriend", isFriend(c.store, viewer, owner) ? "1" : "0");
        return d;
    }

    /** Records that viewer opened owner's page (one row per visitor, moved to the top; her hide choice kept). */
    public static void visit(Store store, int viewer, int owner) {
        if (viewer == owner || viewer <= 0) return;
        String auth = "O";
        for (JsonObject v : store.table(VISIT)) {
            if (v.get("ownerUserId").getAsInt() == owner && v.get("userId").getAsInt() == viewer) {
                auth = v.get("auth").getAsString();
            }
        }
        store.table(VISIT).removeIf(v -> v.get("ownerUserId").getAsInt() == owner && v.get("userId").getAsInt() == viewer);
        store.insert(VISIT, "id", obj("ownerUserId", owner, "userId", viewer, "refer", "HomePage", "auth", auth,
                "time", Store.now()));
    }

    private static List<JsonObject> visitRows(Store store, int owner, int viewer) {
        return store.where(VISIT, v -> v.get("ownerUserId").getAsInt() == owner
                && (viewer == owner || viewer < 0 || "O".equals(v.get("auth").getAsString())));
    }

    /** A user's visitors for her home view (User.visitList: count, todayCount, the latest); viewer -1 is the owner. */
    static JsonObject visits(Store store, int owner, int viewer) {
        List<JsonObject> rows = visitRows(store, owner, viewer);
        JsonObject res = Store.list(visitViews(store, rows.subList(0, Math.min(STRIP, rows.size()))));
        res.addProperty("count", String.valueOf(rows.size()));
        res.addProperty("todayCount", String.valueOf(today(rows)));
        return res;
    }

    /** Puts the visitors of the detail's visitList into c.ext.user, as User.parse reads them. */
    public static void putVisitors(Call c, JsonObject detail) {
        if (!detail.has("visitList")) return;
        for (JsonElement v : detail.getAsJsonObject("visitList").getAsJsonArray("datas")) {
            putUser(c, Users.find(c.store, v.getAsJsonObject().get("userId").getAsInt()));
        }
    }

    /** The visitors of userId, paged (Visits.parse): the owner sees all, others the public ones. */
    private static JsonElement visitList(Call c) {
        JsonObject me = c.user();
        int viewer = me == null ? 0 : id(me);
        int owner = c.num("userId", viewer);
        List<JsonObject> rows = visitRows(c.store, owner, viewer);
        List<JsonObject> page = page(rows, c);
        for (JsonObject v : page) putUser(c, Users.find(c.store, v.get("userId").getAsInt()));
        JsonObject res = Store.list(visitViews(c.store, page));
        res.addProperty("count", String.valueOf(rows.size()));
        res.addProperty("todayCount", String.valueOf(today(rows)));
        return res;
    }

    private static List<JsonObject> visitViews(Store store, List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : rows) {
            JsonObject view = v.deepCopy();
            JsonObject u = Users.find(store, v.get("userId").getAsInt());
            if (u != null) {
                view.add("portraitSign", u.get("headImageSign"));
                view.add("userName", u.get("nickName"));
                view.addProperty("userLevel", u.get("level").getAsString());
            }
            out.add(view);
        }
        return out;
    }

    private static int today(List<JsonObject> rows) {
        long start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        int n = 0;
        for (JsonObject v : rows) {
            if (v.get("time").getAsLong() >= start) n++;
        }
        return n;
    }

    /** I show ("O") or hide ("P") a visitor of my page. */
    private static JsonElement modifyVisit(Call c) throws Fail {
        int myId = c.myId();
        int other = c.num("otherUserId");
        JsonObject found = null;
        for (JsonObject v : c.store.table(VISIT)) {
            if (v.get("ownerUserId").getAsInt() == myId && v.get("userId").getAsInt() == other) found = v;
        }
        if (found == null) throw new Fail("err.visit.notExist", "访客不存在");
        found.addProperty("auth", auth(c));
        return found.deepCopy();
    }

    private static JsonElement removeVisit(Call c) throws Fail {
        int myId = c.myId();
        int other = c.num("otherUserId");
        c.store.table(VISIT).removeIf(v -> v.get("ownerUserId").getAsInt() == myId && v.get("userId").getAsInt() == other);
        return new JsonObject();
    }

    // ---------- messages ----------

    /**
     * My messages of a group (all groups without "type"), the latest first, paged by id: res[group]
     * = {datas, count} as MeMessageModel reads it, and for one group also res.datas / res.count
     * (FriendApplyModel through ItemList).
     */
    private static JsonElement messageList(Call c) throws Fail {
        int myId = c.myId();
        String type = c.str("type");
        JsonObject res = new JsonObject();
        for (String group : type.isEmpty() ? GROUPS : new String[]{type}) {
            List<JsonObject> rows = c.store.where(Messages.TABLE, m -> m.get("ownerUserId").getAsInt() == myId
                    && group.equals(m.get("type").getAsString()));
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject m : page(rows, c)) views.add(messageView(c, m));
            JsonObject list = Store.list(views);
            list.addProperty("count", rows.size());
            res.add(group, list);
            if (!type.isEmpty()) {
                res.add("datas", list.get("datas"));
                res.add("count", list.get("count"));
            }
        }
        return res;
    }

    private static JsonObject messageView(Call c, JsonObject m) {
        int from = m.get("fromUserId").getAsInt();
        int owner = m.get("ownerUserId").getAsInt();
        putUser(c, Users.find(c.store, from));
        String group = m.get("type").getAsString();
        int subjectId = m.get("subjectId").getAsInt();
        JsonObject subject = subjectId == 0 ? null : row(c.store, "subject", subjectId);
        JsonObject comment = m.get("commentId").getAsInt() == 0 ? null : row(c.store, "comment", m.get("commentId").getAsInt());
        JsonObject v = obj("id", m.get("id"), "ownerUserId", owner, "opUserId", from, "type", group, "group", group,
                "message", m.get("content"), "time", m.get("createTime"), "param", "", "valid", "1",
                "subjectId", subjectId == 0 ? "" : String.valueOf(subjectId),
                "targetId", m.get("commentId").getAsInt() == 0 ? "" : m.get("commentId").getAsString(),
                "subjectTitle", subject == null ? "" : subjectTitle(subject),
                "commentMessage", comment == null || !comment.has("content") ? "" : comment.get("content").getAsString(),
                "subjectDeleted", subjectId != 0 && subject == null);
        if ("friend".equals(group)) {
            JsonObject request = friendRow(c.store, from, owner);
            String status = request == null ? "" : request.get("status").getAsString();
            v.addProperty("friendMessage", m.get("content").getAsString());
            v.addProperty("isFriend", "wait".equals(status) ? "0" : "pass".equals(status) ? "1" : "-1");
            v.addProperty("audioSign", m.has("audioSign") ? m.get("audioSign").getAsString() : "");
            JsonObject me = Users.find(c.store, owner);
            JsonObject op = Users.find(c.store, from);
            v.addProperty("similarity", me == null || op == null ? 0 : similarity(c.store, me, op));
        }
        return v;
    }

    /** A row of another group's table (subjects, comments) by its id field, or null. */
    private static JsonObject row(Store store, String table, int id) {
        JsonObject r = store.find(table, table + "Id", id);
        return r != null ? r : store.find(table, "id", id);
    }

    private static String subjectTitle(JsonObject s) {
        if (s.has("title") && !s.get("title").getAsString().isEmpty()) return s.get("title").getAsString();
        JsonElement content = s.get("content");
        if (content == null) return "";
        if (content.isJsonArray()) return content.getAsJsonArray().size() == 0 ? "" : content.getAsJsonArray().get(0).getAsString();
        return content.getAsString();
    }

    private static JsonElement removeMessage(Call c) throws Fail {
        int myId = c.myId();
        String id = c.need("id");
        if (!c.store.table(Messages.TABLE).removeIf(m -> m.get("ownerUserId").getAsInt() == myId
                && m.get("id").getAsString().equals(id))) {
            throw new Fail("err.message.notExist", "消息不存在");
        }
        return new JsonObject();
    }

    /** The count of new items per group, against the maxIds the app sends in the same order as groups. */
    private static JsonElement checkNew(Call c) throws Fail {
        int myId = c.myId();
        String[] groups = c.need("groups").split(",");
        String[] maxIds = c.str("maxIds").split(",");
        JsonObject res = new JsonObject();
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i].trim();
            res.addProperty(group, String.valueOf(newCount(c.store, myId, group, i < maxIds.length ? maxIds[i].trim() : "0")));
        }
        return res;
    }

    private static int newCount(Store store, int userId, String group, String maxId) {
        NewCount hook = NEW_COUNTS.get(group);
        if (hook != null) return hook.count(store, userId, maxId);
        long max;
        try {
            max = Long.parseLong(maxId);
        } catch (NumberFormatException e) {
            max = 0;
        }
        long after = max;
        return store.where(Messages.TABLE, m -> m.get("ownerUserId").getAsInt() == userId
                && group.equals(m.get("type").getAsString()) && m.get("id").getAsLong() > after).size();
    }

    // ---------- small helpers ----------

    /** Puts a user in c.ext.user with her track, and her features in c.ext.featureX (UserDetail.parseList). */
    static void putUser(Call c, JsonObject u) {
        if (u == null) return;
        Users.putExt(c, u);
        String id = u.get("userId").getAsString();
        c.ext.getAsJsonObject("user").getAsJsonObject(id).add("track", track(c.store, id(u)));
        JsonObject features = c.ext.getAsJsonObject("featureX");
        if (features == null) {
            features = new JsonObject();
            c.ext.add("featureX", features);
        }
        features.add(id, features(c.store, u));
    }

    /** One page of rows in falling id order: those below the id of idCompare "<id", at most PAGE. */
    private static List<JsonObject> page(List<JsonObject> rows, Call c) {
        String cmp = c.str("idCompare").trim();
        long below = Long.MAX_VALUE;
        if (cmp.startsWith("<")) {
            try {
                below = Long.parseLong(cmp.substring(1).trim());
            } catch (NumberFormatException e) {
                below = Long.MAX_VALUE;
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows) {
            if (out.size() == PAGE) break;
            if (r.get("id").getAsLong() < below) out.add(r);
        }
        return out;
    }

    private static String auth(Call c) throws Fail {
        String auth = c.need("auth");
        if (!"O".equals(auth) && !"P".equals(auth)) throw new Fail("err.param.auth", "参数不正确");
        return auth;
    }

    private static Set<String> ids(Call c) throws Fail {
        Set<String> ids = new HashSet<>();
        for (String id : c.need("ids").split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        return ids;
    }

    private static JsonObject user(Call c, int userId) throws Fail {
        JsonObject u = Users.find(c.store, userId);
        if (u == null) throw new Fail("err.user.notExist", "用户不存在");
        return u;
    }

    private static int id(JsonObject u) {
        return u.get("userId").getAsInt();
    }

    private static String str(JsonObject row, String field) {
        JsonElement e = row.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String fileExt(Call c, String dflt) {
        String name = c.fileNames.getOrDefault("image", "");
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot).toLowerCase();
        return ext.matches("\\.[a-z0-9]{1,5}") ? ext : dflt;
    }
}
