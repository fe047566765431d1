// Part of the backend stand-in (see Backend): the user rows (table "user", id field "userId"), the
// JSON views of a user that the app's model.User / UserInfo / UserDetail read, blocks (table
// "black") and the quiz questions whose answers set a user's features.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class Users {
    public static final String TABLE = "user";

    /** Row fields that every view of a user carries (names and types as model.User reads them). */
    private static final String[] VIEW = {"userId", "nickName", "sex", "headImageSign", "anonymousHeadImageSign",
            "level", "loginTime", "banPostTime", "roles", "talent", "rightStatus", "antiHarass", "selfDescription",
            "birthYear", "birthMonth", "birthDay", "horoscope", "hobby", "featureX", "tags", "thirdType"};

    private static final Map<String, BiConsumer<Store, JsonObject>> DETAILS = new LinkedHashMap<>();

    /**
     * The quiz: one question a block, its options below it as "content|feature|color". Each
     * question's features are words of one of FillLayoutHelper.fillFeatureStr's lists, in its order.
     */
    private static final String QUIZ = """
            你是哪年出生的？
            2000年以后|00后|#8fb3e8
            1995年到1999年|95后|#f38fb0
            1990年到1994年|90后|#7ccfb0
            1980年到1989年|80后|#b59de0

            你是什么星座？
            12月22日到1月19日|摩羯座|#f5a25d
            1月20日到2月18日|水瓶座|#f38fb0
            2月19日到3月20日|双鱼座|#b59de0
            3月21日到4月19日|白羊座|#7ccfb0

            你觉得自己是哪种女生？
            可爱爱撒娇|萌妹子|#f38fb0
            成绩一直很好|学霸|#f5a25d
            喜欢素雅清新|小清新|#f7d04a
            宅在家里看剧|宅女|#8fb3e8

            你现在的感情状态是？
            一个人挺好|单身ing|#f7d04a
            有个暧昧的人|恋人未满|#8fb3e8
            偷偷喜欢一个人|暗恋ing|#b59de0
            正在热恋|热恋ing|#7ccfb0

            你喜欢哪种男生？
            长得帅的|帅气男|#f38fb0
            有才华的|才气男|#b59de0
            会逗我笑的|幽默男|#8fb3e8
            成熟的大叔|帅大叔|#f5a25d

            周末你最想怎么过？
            去图书馆看书|看书|#8fb3e8
            约上闺蜜逛街|购物|#b59de0
            一个人去旅行|旅游|#7ccfb0
            去KTV唱歌|唱歌|#f38fb0

            你最关注哪些话题？
            怎么瘦下来|减肥|#7ccfb0
            护肤和化妆|美容|#b59de0
            恋爱和友情|感情|#f38fb0
            星座运势|星座|#f7d04a

            你的梦想是？
            在职场独当一面|职业女性|#b59de0
            照顾好一个家|贤妻良母|#8fb3e8
            写自己的书|作家|#f7d04a
            开一家自己的店|老板|#f38fb0
            """;

    private static final JsonArray QUESTIONS = parseQuiz();

    private Users() {
    }

    /** A new user row from a sign-in of thirdType (QQ, SINA, WEIXIN, PHONE or SDID); thirdId names it. */
    public static JsonObject create(Store store, String thirdType, String thirdId) {
        JsonObject u = new JsonObject();
        u.addProperty("nickName", "");
        u.addProperty("sex", "U");
        u.addProperty("headImageSign", "");
        u.addProperty("anonymousHeadImageSign", "");
        u.addProperty("level", 0);
        u.addProperty("loginTime", Store.now());
        u.addProperty("banPostTime", 0);
        u.add("roles", new JsonArray());
        u.addProperty("talent", 0);
        u.addProperty("rightStatus", "none");
        u.addProperty("antiHarass", "0");
        u.addProperty("selfDescription", "");
        u.add("featureX", new JsonArray());
        u.add("tags", new JsonArray());
        u.addProperty("thirdType", thirdType);
        u.addProperty("sdid", "");
        u.addProperty("phone", "");
        u.addProperty("password", "");
        JsonArray sns = new JsonArray();
        if (!"SDID".equals(thirdType)) sns.add(sns(thirdType, thirdId));
        u.add("sns", sns);
        return store.insert(TABLE, "userId", u);
    }

    /** The row of a user id, or null. */
    public static JsonObject find(Store store, Object userId) {
        return store.find(TABLE, "userId", userId);
    }

    /** The row that signs in with thirdType/thirdId (its "sns" list), or null. */
    public static JsonObject byThird(Store store, String thirdType, String thirdId) {
        for (JsonObject u : store.table(TABLE)) {
            for (JsonElement e : u.getAsJsonArray("sns")) {
                JsonObject s = e.getAsJsonObject();
                if (s.get("thirdType").getAsString().equals(thirdType) && s.get("thirdId").getAsString().equals(thirdId)) {
                    return u;
                }
            }
        }
        return null;
    }

    /** Adds a sign-in (thirdType/thirdId) to the user's "sns" list. */
    public static void addThird(JsonObject row, String thirdType, String thirdId) {
        row.getAsJsonArray("sns").add(sns(thirdType, thirdId));
    }

    /** The view of a user that lists and ext.user carry: public fields of the row plus its ccpAccount. */
    public static JsonObject view(JsonObject row) {
        JsonObject v = new JsonObject();
        for (String k : VIEW) {
            if (row.has(k)) v.add(k, row.get(k).deepCopy());
        }
        v.add("ccpAccount", ccpAccount(row));
        return v;
    }

    /** The signed-in user's UserInfo as ext.login carries it: the view plus session flags. */
    public static JsonObject loginInfo(JsonObject row, String spssid, boolean newUser) {
        JsonObject v = view(row);
        v.addProperty("SPSSID", spssid);
        v.addProperty("isLogin", true);
        v.addProperty("isSDIDUsed", "SDID".equals(row.get("thirdType").getAsString()));
        v.addProperty("newUser", newUser);
        if (row.has("coverImageSign")) v.add("coverImageSign", row.get("coverImageSign"));
        return v;
    }

    /** A user's home view (Secret.getUser2, getUser, getUserMain): view plus what onDetail fills. */
    public static JsonObject detail(Store store, JsonObject row) {
        JsonObject d = view(row);
        JsonObject albums = new JsonObject();
        albums.addProperty("count", "0");
        albums.add("datas", new JsonArray());
        d.add("albums", albums);
        JsonObject visits = new JsonObject();
        visits.addProperty("count", "0");
        visits.addProperty("todayCount", "0");
        visits.add("datas", new JsonArray());
        d.add("visitList", visits);
        d.add("headCoverInfo", new JsonObject());
        for (BiConsumer<Store, JsonObject> fill : DETAILS.values()) fill.accept(store, d);
        return d;
    }

    /** Lets a command group add or replace fields of detail() (albums, visitList, headCoverInfo, counts); fill reads d's userId. */
    public static void onDetail(String name, BiConsumer<Store, JsonObject> fill) {
        DETAILS.put(name, fill);
    }

    /** Puts the view of the user into c.ext.user under its id, as ApiResponse.getExtUser and Ext.getUser read it. */
    public static void putExt(Call c, JsonObject row) {
        if (row == null) return;
        JsonObject users = c.ext.getAsJsonObject("user");
        if (users == null) {
            users = new JsonObject();
            c.ext.add("user", users);
        }
        users.add(row.get("userId").getAsString(), view(row));
    }

    /** The chat sub-account of a user (model.User.CCPAccount), derived from the user id. */
    public static JsonObject ccpAccount(JsonObject row) {
        String id = row.get("userId").getAsString();
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("userId", id);
        a.addProperty("voipAccount", String.format("8%010d", Long.parseLong(id)));
        a.addProperty("voipPwd", hash("voip" + id).substring(0, 8));
        a.addProperty("subAccountSid", hash("sub" + id));
        a.addProperty("subToken", hash("token" + id));
        a.addProperty("time", row.get("createTime").getAsString());
        a.addProperty("modifyTime", row.get("createTime").getAsString());
        return a;
    }

    /** True when user ownerId has blocked user otherId (table "black"). */
    public static boolean blocks(Store store, int ownerId, int otherId) {
        return !store.where("black", b -> b.get("ownerUserId").getAsInt() == ownerId
                && b.get("otherUserId").getAsInt() == otherId).isEmpty();
    }

    /** True when the user's roles hold "admin" or "mis". */
    public static boolean isAdmin(JsonObject row) {
        for (JsonElement r : row.getAsJsonArray("roles")) {
            if ("admin".equalsIgnoreCase(r.getAsString()) || "mis".equalsIgnoreCase(r.getAsString())) return true;
        }
        return false;
    }

    /** The quiz questions (model.Question: id, ownerUserId, content, options[id, content, feature, color]). */
    public static JsonArray questions() {
        return QUESTIONS.deepCopy();
    }

    /** The quiz option of an id, or null. */
    public static JsonObject option(String optionId) {
        for (JsonElement q : QUESTIONS) {
            for (JsonElement o : q.getAsJsonObject().getAsJsonArray("options")) {
                if (o.getAsJsonObject().get("id").getAsString().equals(optionId)) return o.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray parseQuiz() {
        JsonArray all = new JsonArray();
        int qid = 0;
        for (String block : QUIZ.strip().split("\n\\s*\n")) {
            String[] lines = block.strip().split("\n");
            JsonObject q = new JsonObject();
            q.addProperty("id", String.valueOf(++qid));
            q.addProperty("ownerUserId", "0");
            q.addProperty("content", lines[0].strip());
            JsonArray options = new JsonArray();
            for (int i = 1; i < lines.length; i++) {
                String[] p = lines[i].strip().split("\\|");
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(qid * 10 + i));
                o.addProperty("content", p[0]);
                o.addProperty("feature", p[1]);
                o.addProperty("color", p[2]);
                options.add(o);
            }
            q.add("options", options);
            all.add(q);
        }
        return all;
    }

    private static JsonObject sns(String thirdType, String thirdId) {
        JsonObject s = new JsonObject();
        s.addProperty("thirdType", thirdType);
        s.addProperty("thirdId", thirdId);
        return s;
    }

    private static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
