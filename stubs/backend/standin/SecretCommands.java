// Part of the backend stand-in (see Backend): the posts - secrets and diary entries (table "subject",
// id "subjectId", otherTarget "Secret" or "Diary") with their likes, favourites, votes, comments,
// comment likes and red flowers - their feeds and lists, the topics they belong to (table "topic")
// with follows, and the diary cover, diary pages and day tags.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.Backend.Fail;

import static standin.AccountCommands.obj;

/**
 * Answers the post, comment, topic and diary commands it registers on Backend, and keeps its state
 * as JsonObject rows in the shared Store; registration also seeds the catalogue topics, owned by
 * user 0. List commands filter subject rows with a predicate such as inFeed or visible, sort them,
 * and pass them to pageOf, which slices one page by idCompare or by offset and limit. The view
 * builders turn each row into the reply and fill c.ext with counters, the viewer's flags and the
 * authors. Heat is recomputed on each call from likes, dislikes, comments and favourites, and it
 * drives the hottest ordering and the tags. Writes tell other users through Messages.add.
 */
final class SecretCommands {
    static final String SUBJECT = "subject";
    static final String TOPIC = "topic";
    private static final int PAGE = 20;
    private static final int HOT_HEAT = 10;
    private static final int FINE_HEAT = 30;
    private static final int MAX_SUPPLEMENTS = 3;

    /** The topic categories (Constants.tags 2..11): slogan, then the topics the server starts with. */
    private static final String[][] CATALOGUE = {
            {"情感", "说出你心里的那个人", "暗恋那些事", "分手以后", "异地恋", "闺蜜情"},
            {"八卦", "身边的新鲜事都在这里", "明星八卦", "身边的奇葩事", "办公室八卦", "娱乐圈新闻"},
            {"灵异", "那些说不清的经历", "真实灵异经历", "做过最怪的梦", "深夜鬼故事", "第六感"},
            {"美丽", "每天都要美美的", "护肤心得", "减肥日记", "今日穿搭", "化妆技巧"},
            {"糗事", "笑一笑十年少", "我的糗事", "尴尬瞬间", "囧人囧事", "社死现场"},
            {"测试", "测一测真实的你", "心理测试", "性格测试", "爱情测试", "趣味问答"},
            {"星座", "星星知道你的心事", "十二星座", "星座运势", "星座配对", "血型与性格"},
            {"辣妈", "做个快乐的妈妈", "怀孕日记", "育儿经验", "婆媳关系", "宝宝成长"},
            {"拉拉", "爱就是爱", "拉拉日常", "出柜故事", "她和她", "拉拉心声"},
            {"购物", "买买买的快乐", "好物推荐", "剁手清单", "网购踩雷", "省钱攻略"}};

    private SecretCommands() {
    }

    static void register(Backend b) {
        for (String[] cat : CATALOGUE) {
            for (int i = 2; i < cat.length; i++) {
                JsonArray tags = new JsonArray();
                tags.add(cat[0]);
                b.store.insert(TOPIC, "topicId", obj("name", cat[i], "ownerUserId", 0, "tags", tags,
                        "isSystem", 1, "status", "normal", "iconSign", ""));
            }
        }
        // posts
        b.on("Secret.addSecret", c -> addSubject(c, false));
        b.on("Secret.addDiary", c -> addSubject(c, true));
        b.on("Secret.modifySecret", SecretCommands::modifySecret);
        b.on("Secret.deleteSubject", SecretCommands::deleteSubject);
        b.on("Secret.getSecret", SecretCommands::getSecret);
        b.on("Secret.addLike", c -> opinion(c, "like"));
        b.on("Secret.addDisLike", c -> opinion(c, "dislike"));
        b.on("Secret.addFavo", SecretCommands::addFavo);
        b.on("Secret.poll", SecretCommands::poll);
        b.on("Secret.getSubjectHot", SecretCommands::subjectHot);
        b.on("Subject.censor", c -> censor(c, SUBJECT, "subjectId"));
        b.on("SubjectComment.censor", c -> censor(c, "comment", "commentId"));
        // lists of posts
        b.on("Secret.getSubjectListWithCount", SecretCommands::feed);
        b.on("Secret.getSubjectListWithCountByOwner", c -> {
            int me = c.myId();
            return subjects(c, rows(c, s -> owner(s) == me && !isDiary(s) && normal(s)), PAGE);
        });
        b.on("Secret.getSubjectListWithCountByUser", c -> userSubjects(c, false));
        b.on("Secret.getDiaryListWithCountByOwner", c -> userSubjects(c, true));
        b.on("Secret.getSubjectListWithCountByTopic", c -> {
            int topicId = c.num("topicId");
            int me = viewer(c);
            return subjects(c, rows(c, s -> topicId != 0 && topicId(s) == topicId && inFeed(c, s, me)), PAGE);
        });
        b.on("Secret.getFavoSubjectListWithCountByOwner", SecretCommands::favoList);
        b.on("Secret.getFriendSubjectList", SecretCommands::friendList);
        b.on("Secret.getSubjectTopicLikeListByOwner", c -> {
            int me = c.myId();
            List<Integer> topics = followed(c.store, me);
            return subjects(c, rows(c, s -> topics.contains(topicId(s)) && inFeed(c, s, me)), PAGE);
        });
        // comments
        b.on("Secret.addSubjectComment", SecretCommands::addComment);
        b.on("Secret.getSubjectCommentListWithCount", SecretCommands::commentList);
        b.on("Secret.addSubjectCommentLike", SecretCommands::commentLike);
        b.on("Secret.addSubjectCommentReward", SecretCommands::commentReward);
        b.on("Secret.getSubjectCommentRewardListWithCount", SecretCommands::rewardList);
        // topics
        b.on("Secret.getTopicInfo", SecretCommands::topicInfo);
        b.on("Secret.getTopicListWithCountByTagName", c -> topics(c, tagTopics(c.store, c.str("tagName")), true));
        b.on("Secret.getSimpleTopicListWithCountByTagName", SecretCommands::simpleTopics);
        b.on("Secret.getRecommendTopicListWithCount", c -> topics(c, recommended(c.store), false));
        b.on("Secret.followTopicById", c -> follow(c, true));
        b.on("Secret.cancelFollowTopic", c -> follow(c, false));
        b.on("TopicName.checkTopicNameUsed", c -> {
            JsonObject t = topicByName(c.store, c.need("topicName").trim());
            return t == null ? JsonNull.INSTANCE : topicView(c, t, false);
        });
        b.on("TopicName.getListBySugguest", SecretCommands::suggest);
        b.on("TopicPhoto.getListByTagName", c -> {
            List<Integer> ids = ids(tagTopics(c.store, c.need("tagName")));
            return photos(c, s -> ids.contains(topicId(s)));
        });
        b.on("TopicPhoto.getListGroupBySubject", c -> {
            int topicId = c.num("topicId");
            return photos(c, s -> topicId(s) == topicId);
        });
        b.on("Secret.searchUserAndTopic", SecretCommands::search);
        // diary
        b.on("Diary.getCoverInfo", SecretCommands::coverInfo);
        b.on("Diary.setCoverInfo", SecretCommands::setCoverInfo);
        b.on("Diary.getRecent", c -> diaryPage(c, null));
        b.on("Diary.getPrevAndNext", c -> diaryPage(c, subject(c, c.need("diaryId"))));
        b.on("Diary.modify", SecretCommands::modifyDiary);
        b.on("Diary.getCalendar", SecretCommands::diaryCalendar);
        b.on("DiaryTag.setOne", c -> diaryTag(c, true));
        b.on("DiaryTag.remove", c -> diaryTag(c, false));
    }

    // ---------- posting ----------

    /**
     * A new secret or diary entry, or with type=append a supplement to one of hers (at most three).
     * A topicName that no topic has yet makes a new topic owned by the author; followers of the
     * topic get a "topicFollow" message.
     */
    private static JsonElement addSubject(Call c, boolean diary) throws Fail {
        JsonObject me = c.me();
        int myId = me.get("userId").getAsInt();
        if ("append".equals(c.str("type"))) {
            JsonObject s = subject(c, diary ? c.need("diaryId") : c.need("subjectId"));
            if (owner(s) != myId) throw new Fail("err.auth.noRight", "只能补充自己的帖子");
            String text = c.need("content").trim();
            JsonArray content = s.getAsJsonArray("content");
            if (content.size() > MAX_SUPPLEMENTS) throw new Fail("err.logic.supplementFull", "亲爱的，只能添加3次补充哦");
            content.add(text);
            s.addProperty("modifyTime", Store.now());
            return subjectView(c, s, viewer(c));
        }
        if (me.has("banPostTime") && me.get("banPostTime").getAsLong() > Store.now()) {
            throw new Fail("err.auth.banPost", "你已被禁止发言，请稍后再试");
        }
        String title = c.str("title").trim();
        String text = c.str("content").trim();
        if (title.isEmpty() || text.isEmpty()) throw new Fail("err.param.content", "标题内容不能为空");
        String showDate = "";
        if (diary) {
            showDate = c.str("showDate").isEmpty() ? today() : c.str("showDate");
            if (!showDate.matches("\\d{8}")) throw new Fail("err.param.showDate", "日期不正确");
            String day = showDate;
            if (!c.store.where(SUBJECT, s -> isDiary(s) && owner(s) == myId && day.equals(str(s, "showDate"))).isEmpty()) {
                throw new Fail("err.logic.diaryExisted", "这一天已经写过日记了");
            }
        }
        JsonArray images = images(c);
        JsonArray content = new JsonArray();
        content.add(text);
        JsonObject s = obj("ownerUserId", myId, "title", title, "content", content, "images", images,
                "otherTarget", diary ? "Diary" : "Secret", "auth", "P".equals(c.str("auth")) ? "P" : "O",
                "anonymous", "Y".equalsIgnoreCase(c.str("anonymous")) ? "Y" : "N",
                "cityName", c.str("cityName"), "latitude", dbl(c.str("latitude")), "longtitude", dbl(c.str("longtitude")),
                "tagName", c.str("tagName"), "weather", c.str("weather"), "weatherIcon", c.str("weather"),
                "showDate", showDate, "status", "normal", "visit", 0, "commentTime", 0, "modifyTime", Store.now());
        JsonArray answers = new JsonArray();
        if (!diary && !c.str("answers").isBlank()) {
            try {
                for (JsonElement a : JsonParser.parseString(c.str("answers")).getAsJsonArray()) {
                    if (!a.getAsString().isBlank()) answers.add(a.getAsString().trim());
                }
            } catch (RuntimeException e) {
                throw new Fail("err.param.answers", "投票选项格式不正确");
            }
        }
        s.add("answers", answers);
        JsonObject topic = null;
        String topicName = c.str("topicName").trim();
        if (!topicName.isEmpty()) {
            topic = topicByName(c.store, topicName);
            if (topic == null) {
                topic = c.store.insert(TOPIC, "topicId", obj("name", topicName, "ownerUserId", myId,
                        "tags", new JsonArray(), "isSystem", 0, "status", "normal", "iconSign", ""));
            }
            s.addProperty("topicId", topic.get("topicId").getAsInt());
            s.addProperty("topicName", topic.get("name").getAsString());
        }
        c.store.insert(SUBJECT, "subjectId", s);
        if (topic != null && "O".equals(str(s, "auth"))) {
            for (int follower : followers(c.store, topic.get("topicId").getAsInt())) {
                if (follower != myId) {
                    Messages.add(c.store, follower, "topicFollow", myId, id(s), 0, title);
                }
            }
        }
        GameCommands.settle(c, me);
        return subjectView(c, s, myId);
    }

    /** The image list the app sends after uploading: [{sign, iindex}] or [{sign}], signs that Image.add gave. */
    private static JsonArray images(Call c) throws Fail {
        JsonArray out = new JsonArray();
        if (c.str("images").isBlank()) return out;
        try {
            for (JsonElement e : JsonParser.parseString(c.str("images")).getAsJsonArray()) {
                JsonObject img = e.getAsJsonObject();
                String sign = img.get("sign").getAsString();
                if (c.store.find("image", "sign", sign) == null) throw new Fail("err.param.images", "图片不存在，请重新上传");
                JsonObject o = obj("sign", sign);
                if (img.has("iindex")) o.addProperty("iindex", img.get("iindex").getAsInt());
                out.add(o);
            }
        } catch (IllegalStateException | UnsupportedOperationException | NullPointerException
                 | com.google.gson.JsonParseException e) {
            throw new Fail("err.param.images", "图片格式不正确");
        }
        return out;
    }

    private static JsonElement modifySecret(Call c) throws Fail {
        JsonObject s = mine(c, subject(c, c.need("subjectId")));
        if (!c.str("anonymous").isEmpty()) s.addProperty("anonymous", "Y".equalsIgnoreCase(c.str("anonymous")) ? "Y" : "N");
        s.addProperty("modifyTime", Store.now());
        return subjectView(c, s, viewer(c));
    }

    private static JsonElement deleteSubject(Call c) throws Fail {
        JsonObject me = c.me();
        JsonObject s = subject(c, c.need("subjectId"));
        if (owner(s) != me.get("userId").getAsInt() && !Users.isAdmin(me)) throw new Fail("err.auth.noRight", "只能删除自己的帖子");
        c.store.table(SUBJECT).remove(s);
        return obj("subjectId", id(s));
    }

    /** One post as SubjectDetail reads it, with the related topic in "recommend"; each read counts as a visit. */
    private static JsonElement getSecret(Call c) throws Fail {
        JsonObject s = subject(c, c.need("subjectId"));
        int me = viewer(c);
        if (!visible(s, me)) throw new Fail("err.input.notExistedSubjectId", "帖子不存在了");
        s.addProperty("visit", s.get("visit").getAsInt() + 1);
        JsonObject v = subjectView(c, s, me);
        JsonArray recommend = new JsonArray();
        JsonObject topic = topicId(s) == 0 ? null : c.store.find(TOPIC, "topicId", topicId(s));
        if (topic != null) {
            JsonObject t = topicView(c, topic, true);
            t.addProperty("recType", "topic");
            t.addProperty("recPos", 0);
            recommend.add(t);
        }
        v.add("recommend", recommend);
        return v;
    }

    // ---------- likes, favourites, votes, heat ----------

    /** A like or a dislike of a post: one of the two per user and post. A like tells the author ("opinion"). */
    private static JsonElement opinion(Call c, String type) throws Fail {
        int me = c.myId();
        JsonObject s = subject(c, c.need("subjectId"));
        if (!visible(s, me)) throw new Fail("err.input.notExistedSubjectId", "帖子不存在了");
        int sid = id(s);
        if (!c.store.where("subjectLike", l -> i(l, "subjectId") == sid && owner(l) == me).isEmpty()) {
            throw new Fail("err.logic.opinionExisted", "like".equals(type) ? "你已经顶过了" : "你已经踩过了");
        }
        c.store.insert("subjectLike", "id", obj("subjectId", sid, "ownerUserId", me, "type", type));
        if ("like".equals(type) && owner(s) != me) {
            Messages.add(c.store, owner(s), "opinion", me, sid, 0, "顶了你的帖子：" + str(s, "title"));
        }
        putCounts(c, s, me);
        GameCommands.settle(c, c.me());
        return obj("subjectId", sid, "hotValue", heat(c.store, s));
    }

    /** Favourite on, or off when she already has it. */
    private static JsonElement addFavo(Call c) throws Fail {
        int me = c.myId();
        JsonObject s = subject(c, c.need("subjectId"));
        int sid = id(s);
        boolean removed = c.store.table("subjectFavo").removeIf(f -> i(f, "subjectId") == sid && owner(f) == me);
        if (!removed) {
            if (!visible(s, me)) throw new Fail("err.input.notExistedSubjectId", "帖子不存在了");
            c.store.insert("subjectFavo", "id", obj("subjectId", sid, "ownerUserId", me));
        }
        putCounts(c, s, me);
        return obj("subjectId", sid, "isFavo", !removed);
    }

    /** A vote on option vindex (1-based) of the post whose voteId is its subjectId; one vote a user. */
    private static JsonElement poll(Call c) throws Fail {
        int me = c.myId();
        JsonObject s = subject(c, c.need("voteId"));
        int vindex = c.num("vindex");
        if (vindex < 1 || vindex > s.getAsJsonArray("answers").size()) throw new Fail("err.param.vindex", "投票选项不存在");
        int sid = id(s);
        if (!c.store.where("poll", p -> i(p, "subjectId") == sid && owner(p) == me).isEmpty()) {
            throw new Fail("err.logic.voted", "你已经投过票了");
        }
        c.store.insert("poll", "id", obj("subjectId", sid, "vindex", vindex, "ownerUserId", me));
        return subjectView(c, s, me);
    }

    /**
     * The heat of a post: likes - dislikes + comments + favourites. Its history lists each like and
     * dislike, and the comments of each hour as one "addComment" entry, newest first.
     */
    private static JsonElement subjectHot(Call c) throws Fail {
        JsonObject s = subject(c, c.need("subjectId"));
        int sid = id(s);
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject l : c.store.where("subjectLike", l -> i(l, "subjectId") == sid)) {
            boolean like = "like".equals(str(l, "type"));
            events.add(obj("id", "L" + i(l, "id"), "target", like ? "addSubjectLike" : "addSubjectDisLike",
                    "hotValue", like ? "1" : "-1", "time", l.get("createTime").getAsLong()));
        }
        Map<Long, List<JsonObject>> hours = new TreeMap<>();
        for (JsonObject cm : comments(c.store, sid)) {
            hours.computeIfAbsent(cm.get("createTime").getAsLong() / 3600, h -> new ArrayList<>()).add(cm);
        }
        for (List<JsonObject> group : hours.values()) {
            JsonObject last = group.get(0);
            events.add(obj("id", "C" + i(last, "commentId"), "target", "addComment",
                    "hotValue", String.valueOf(group.size()), "time", last.get("createTime").getAsLong()));
        }
        events.sort(Comparator.comparingLong((JsonObject e) -> e.get("time").getAsLong())
                .thenComparing(e -> e.get("id").getAsString()).reversed());
        JsonObject res = pageOf(c, events, PAGE);
        res.addProperty("hotValue", heat(c.store, s));
        putCounts(c, s, viewer(c));
        return res;
    }

    /** Admin: isPass=0 takes the post (or comment) out of every list, isPass=1 puts it back. */
    private static JsonElement censor(Call c, String table, String idField) throws Fail {
        if (!Users.isAdmin(c.me())) throw new Fail("err.auth.noRight", "没有权限");
        JsonObject row = c.store.find(table, idField, c.need("id"));
        if (row == null) throw new Fail("err.input.notExisted", "内容不存在");
        row.addProperty("status", c.num("isPass") == 1 ? "normal" : "censored");
        return obj("id", row.get(idField), "isPass", c.num("isPass"));
    }

    // ---------- lists of posts ----------

    /**
     * The home feed by tagName: 热门 (hottest first), 最新 (orderBy commentLatest or subjectLatest),
     * 精选 (heat of at least FINE_HEAT), 今日话题 (the hottest post of the last day), or a category,
     * whose posts are those of its topics (orderBy hottest, subjectLatest or commentLatest).
     * The first page carries two recommended topics in ext.recommend.
     */
    private static JsonElement feed(Call c) throws Fail {
        String tag = c.str("tagName");
        int me = viewer(c);
        List<JsonObject> rows = rows(c, s -> inFeed(c, s, me));
        String order = c.str("orderBy");
        switch (tag) {
            case "热门" -> order = "hottest";
            case "最新" -> order = order.isEmpty() ? "subjectLatest" : order;
            case "精选" -> {
                rows.removeIf(s -> heat(c.store, s) < FINE_HEAT);
                order = "subjectLatest";
            }
            case "今日话题" -> {
                long since = Store.now() - 24 * 3600;
                rows.removeIf(s -> s.get("createTime").getAsLong() < since);
                order = "hottest";
            }
            case "" -> { }
            default -> {
                List<Integer> topics = ids(tagTopics(c.store, tag));
                rows.removeIf(s -> !topics.contains(topicId(s)));
            }
        }
        if ("hottest".equals(order)) {
            rows.sort(Comparator.comparingInt((JsonObject s) -> heat(c.store, s)).thenComparingInt(SecretCommands::id).reversed());
        } else if ("commentLatest".equals(order)) {
            rows.sort(Comparator.comparingLong(SecretCommands::activeTime).thenComparingInt(SecretCommands::id).reversed());
        }
        if ("今日话题".equals(tag) && rows.size() > 1) rows = new ArrayList<>(rows.subList(0, 1));
        JsonObject res = subjects(c, rows, PAGE);
        int size = res.getAsJsonArray("datas").size();
        if (c.str("idCompare").isEmpty() && c.num("offset") == 0 && size >= 2 && !"今日话题".equals(tag)) {
            List<JsonObject> rec = recommended(c.store);
            rec.removeIf(t -> followed(c.store, me).contains(i(t, "topicId")));
            if (rec.size() >= 2) {
                JsonArray recommend = new JsonArray();
                for (JsonObject t : rec.subList(0, 2)) {
                    JsonObject v = topicView(c, t, false);
                    v.addProperty("recType", "topic");
                    v.addProperty("recPos", Math.min(5, size - 1));
                    recommend.add(v);
                }
                c.ext.add("recommend", recommend);
            }
        }
        return res;
    }

    /** A user's posts (secrets and diaries) or diaries: all of them for herself, else the public, named ones. */
    private static JsonElement userSubjects(Call c, boolean diaries) throws Fail {
        int userId = c.num("userId", c.num("ownerUserId"));
        if (Users.find(c.store, userId) == null) throw new Fail("err.user.notExist", "用户不存在");
        int me = viewer(c);
        List<JsonObject> rows = rows(c, s -> owner(s) == userId && normal(s) && (!diaries || isDiary(s))
                && (me == userId || "O".equals(str(s, "auth")) && !anonymous(s)));
        if (diaries) rows.sort(Comparator.comparing((JsonObject s) -> str(s, "showDate")).thenComparingInt(SecretCommands::id).reversed());
        return subjects(c, rows, PAGE);
    }

    /** Her favourites, the latest favourite first. */
    private static JsonElement favoList(Call c) throws Fail {
        int me = c.myId();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : c.store.where("subjectFavo", f -> owner(f) == me)) {
            JsonObject s = c.store.find(SUBJECT, "subjectId", i(f, "subjectId"));
            if (s != null && visible(s, me)) rows.add(s);
        }
        return subjects(c, rows, PAGE);
    }

    /** Posts of her friends (FriendCommands' table "friend"), without anonymous ones. */
    private static JsonElement friendList(Call c) throws Fail {
        int me = c.myId();
        return subjects(c, rows(c, s -> owner(s) != me && FriendCommands.isFriend(c.store, me, owner(s))
                && inFeed(c, s, me) && !anonymous(s)), PAGE);
    }

    // ---------- comments ----------

    /** A comment on a post, or with replytoId a reply: its content then reads "reply//quoted comment". */
    private static JsonElement addComment(Call c) throws Fail {
        JsonObject meRow = c.me();
        int me = meRow.get("userId").getAsInt();
        if (meRow.has("banPostTime") && meRow.get("banPostTime").getAsLong() > Store.now()) {
            throw new Fail("err.auth.banPost", "你已被禁止发言，请稍后再试");
        }
        JsonObject s = subject(c, c.need("subjectId"));
        if (!visible(s, me)) throw new Fail("err.input.notExistedSubjectId", "帖子不存在了");
        String text = c.need("content").trim();
        if (text.isEmpty()) throw new Fail("err.param.content", "还没有输入内容哦");
        int sid = id(s);
        JsonObject reply = null;
        if (!c.str("replytoId").isEmpty()) {
            reply = c.store.find("comment", "commentId", c.str("replytoId"));
            if (reply == null || i(reply, "subjectId") != sid) throw new Fail("err.input.notExistedComment", "评论不存在了");
        }
        String content = reply == null ? text : text + "//" + str(reply, "content").split("//")[0];
        int index = (int) c.store.table("comment").stream().filter(cm -> i(cm, "subjectId") == sid).count() + 1;
        JsonObject cm = c.store.insert("comment", "commentId", obj("subjectId", sid, "ownerUserId", me,
                "content", content, "replytoId", reply == null ? "" : str(reply, "commentId"),
                "replytoUserId", reply == null ? "" : str(reply, "ownerUserId"), "index", index,
                "isOfficial", 0, "subjectOwnerUserId", owner(s), "status", "normal"));
        s.addProperty("commentTime", cm.get("createTime").getAsLong());
        if (owner(s) != me) Messages.add(c.store, owner(s), "comment", me, sid, i(cm, "commentId"), text);
        if (reply != null && owner(reply) != me && owner(reply) != owner(s)) {
            Messages.add(c.store, owner(reply), "comment", me, sid, i(cm, "commentId"), text);
        }
        JsonObject v = commentView(c, cm, me);
        putCommentCounts(c, cm, me);
        GameCommands.settle(c, meRow);
        return v;
    }

    /** The comments of a post, newest first. */
    private static JsonElement commentList(Call c) throws Fail {
        int sid = id(subject(c, c.need("subjectId")));
        int me = viewer(c);
        List<JsonObject> rows = comments(c.store, sid).stream().map(cm -> obj("id", cm.get("commentId"))).collect(Collectors.toList());
        JsonObject res = pageOf(c, rows, PAGE);
        JsonArray datas = new JsonArray();
        putCounterMaps(c);
        for (JsonElement e : res.getAsJsonArray("datas")) {
            JsonObject cm = c.store.find("comment", "commentId", e.getAsJsonObject().get("id").getAsInt());
            datas.add(commentView(c, cm, me));
            putCommentCounts(c, cm, me);
        }
        res.add("datas", datas);
        return res;
    }

    private static JsonElement commentLike(Call c) throws Fail {
        int me = c.myId();
        JsonObject cm = comment(c, c.need("commentId"));
        int cid = i(cm, "commentId");
        if (!c.store.where("commentLike", l -> i(l, "commentId") == cid && owner(l) == me).isEmpty()) {
            throw new Fail("err.logic.liked", "你已经赞过这条评论了");
        }
        c.store.insert("commentLike", "id", obj("commentId", cid, "subjectId", i(cm, "subjectId"), "ownerUserId", me));
        if (owner(cm) != me) {
            Messages.add(c.store, owner(cm), "opinion", me, i(cm, "subjectId"), cid, "赞了你的评论：" + str(cm, "content"));
        }
        putCommentCounts(c, cm, me);
        return commentView(c, cm, me);
    }

    /**
     * A red flower from the post's author to another's comment (free: the app asks no coins for it);
     * one flower per 50 comments of the post, the first always. An admin's flower is the official one.
     */
    private static JsonElement commentReward(Call c) throws Fail {
        JsonObject meRow = c.me();
        int me = meRow.get("userId").getAsInt();
        JsonObject cm = comment(c, c.need("commentId"));
        JsonObject s = subject(c, String.valueOf(i(cm, "subjectId")));
        int sid = id(s);
        int cid = i(cm, "commentId");
        boolean official = Users.isAdmin(meRow) && owner(s) != me;
        if (!official && owner(s) != me) throw new Fail("err.auth.noRight", "只有楼主才能送红花");
        if (owner(cm) == me) throw new Fail("err.logic.rewardSelf", "不能给自己的评论送红花");
        List<JsonObject> given = c.store.where("commentReward", r -> i(r, "subjectId") == sid);
        if (given.stream().anyMatch(r -> i(r, "commentId") == cid)) throw new Fail("err.logic.rewarded", "这条评论已经有红花了");
        if (!official && !given.isEmpty() && given.size() >= comments(c.store, sid).size() / 50) {
            throw new Fail("err.logic.rewardLimit", "红花不够啦，每50条评论才能送一朵");
        }
        if (official) cm.addProperty("isOfficial", 1);
        c.store.insert("commentReward", "id", obj("commentId", cid, "subjectId", sid, "ownerUserId", me,
                "toUserId", owner(cm), "isOfficial", official ? 1 : 0));
        return commentView(c, cm, me);
    }

    /** The comments of a post that got a flower, the latest flower first. */
    private static JsonElement rewardList(Call c) throws Fail {
        int sid = id(subject(c, c.need("subjectId")));
        int me = viewer(c);
        JsonArray datas = new JsonArray();
        putCounterMaps(c);
        for (JsonObject r : c.store.where("commentReward", r -> i(r, "subjectId") == sid)) {
            JsonObject cm = c.store.find("comment", "commentId", i(r, "commentId"));
            if (cm == null || !normal(cm)) continue;
            datas.add(commentView(c, cm, me));
            putCommentCounts(c, cm, me);
        }
        JsonObject res = new JsonObject();
        res.add("datas", datas);
        res.addProperty("count", datas.size());
        return res;
    }

    // ---------- topics ----------

    private static JsonElement topicInfo(Call c) throws Fail {
        JsonObject t = c.str("topicId").isEmpty() ? topicByName(c.store, c.need("topicName"))
                : c.store.find(TOPIC, "topicId", c.str("topicId"));
        if (t == null) throw new Fail("err.input.notExistedTopicId", "话题不存在");
        return topicView(c, t, false);
    }

    /** A category's topics for the feed header and the topic picker, with the category's slogan, image and photo count. */
    private static JsonElement simpleTopics(Call c) throws Fail {
        String tag = c.str("tagName");
        List<JsonObject> topics = tagTopics(c.store, tag);
        JsonObject res = topics(c, topics, false);
        for (String[] cat : CATALOGUE) if (cat[0].equals(tag)) res.addProperty("tagSlogan", cat[1]);
        List<Integer> ids = ids(topics);
        int photos = 0;
        String image = null;
        for (JsonObject s : c.store.where(SUBJECT, s -> ids.contains(topicId(s)) && inFeed(c, s, 0))) {
            JsonArray imgs = s.getAsJsonArray("images");
            photos += imgs.size();
            if (image == null && imgs.size() > 0) image = imgs.get(0).getAsJsonObject().get("sign").getAsString();
        }
        res.addProperty("topicPhotoCount", photos);
        if (image != null) res.addProperty("imageSign", image);
        return res;
    }

    private static JsonObject topics(Call c, List<JsonObject> topics, boolean photoList) {
        JsonObject res = pageOf(c, topics.stream().map(t -> obj("id", t.get("topicId"))).collect(Collectors.toList()), PAGE);
        JsonArray datas = new JsonArray();
        for (JsonElement e : res.getAsJsonArray("datas")) {
            datas.add(topicView(c, c.store.find(TOPIC, "topicId", e.getAsJsonObject().get("id").getAsInt()), photoList));
        }
        res.add("datas", datas);
        return res;
    }

    private static JsonElement follow(Call c, boolean on) throws Fail {
        int me = c.myId();
        JsonObject t = c.store.find(TOPIC, "topicId", c.need("topicId"));
        if (t == null) throw new Fail("err.input.notExistedTopicId", "话题不存在");
        int tid = i(t, "topicId");
        boolean has = followers(c.store, tid).contains(me);
        if (on && !has) c.store.insert("topicFollow", "id", obj("topicId", tid, "ownerUserId", me));
        if (!on) c.store.table("topicFollow").removeIf(f -> i(f, "topicId") == tid && owner(f) == me);
        if (on && !has) GameCommands.settle(c, c.me());
        return topicView(c, t, false);
    }

    private static JsonElement suggest(Call c) {
        String word = c.str("word").trim();
        int limit = c.num("limit", 10);
        JsonArray datas = new JsonArray();
        if (!word.isEmpty()) {
            c.store.table(TOPIC).stream().filter(t -> normal(t) && str(t, "name").contains(word))
                    .limit(limit).forEach(t -> datas.add(str(t, "name")));
        }
        JsonObject res = new JsonObject();
        res.add("datas", datas);
        res.addProperty("count", datas.size());
        return res;
    }

    /** Posts with images (TopicImage rows), newest first. */
    private static JsonElement photos(Call c, Predicate<JsonObject> which) {
        int me = viewer(c);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject s : rows(c, s -> which.test(s) && inFeed(c, s, me) && s.getAsJsonArray("images").size() > 0)) {
            rows.add(topicImage(s));
        }
        // paged on the TopicImage rows, whose "id" the app's idCompare names
        return pageOf(c, rows, 21);
    }

    /** Live search: users whose nickname holds the word, topics whose name holds it. */
    private static JsonElement search(Call c) {
        String word = c.str("word").trim().toLowerCase();
        int from = Math.max(c.num("offset"), 0);
        int limit = c.num("limit", 10);
        JsonArray users = new JsonArray();
        JsonArray topics = new JsonArray();
        if (!word.isEmpty()) {
            c.store.table(Users.TABLE).stream()
                    .filter(u -> !str(u, "nickName").isBlank() && str(u, "nickName").toLowerCase().contains(word))
                    .skip(from).limit(limit).forEach(u -> users.add(Users.view(u)));
            c.store.table(TOPIC).stream().filter(t -> normal(t) && str(t, "name").toLowerCase().contains(word))
                    .skip(from).limit(limit).forEach(t -> topics.add(obj("id", t.get("topicId"), "name", t.get("name"),
                            "topicPhotoSign", photoSign(c.store, i(t, "topicId")))));
        }
        JsonObject datas = new JsonObject();
        datas.add("userDatas", users);
        datas.add("topicDatas", topics);
        JsonObject res = new JsonObject();
        res.add("datas", datas);
        return res;
    }

    // ---------- diary ----------

    private static JsonElement coverInfo(Call c) throws Fail {
        JsonObject cover = cover(c, c.myId());
        return obj("description", cover.get("description"), "coverImageSign", cover.get("coverImageSign"));
    }

    /** Sets the cover image and/or the description; an empty one stays as it was. */
    private static JsonElement setCoverInfo(Call c) throws Fail {
        JsonObject cover = cover(c, c.myId());
        if (!c.str("coverImageSign").isEmpty()) cover.addProperty("coverImageSign", c.str("coverImageSign"));
        if (!c.str("description").isEmpty()) cover.addProperty("description", c.str("description"));
        return obj("description", cover.get("description"), "coverImageSign", cover.get("coverImageSign"));
    }

    private static JsonObject cover(Call c, int me) {
        JsonObject cover = c.store.find("diaryCover", "ownerUserId", me);
        if (cover == null) {
            cover = c.store.insert("diaryCover", "id", obj("ownerUserId", me, "description", "", "coverImageSign", ""));
        }
        return cover;
    }

    /** Her diary page: current (the given entry, or the latest by date), previous and next by date; null when she has none. */
    private static JsonElement diaryPage(Call c, JsonObject current) throws Fail {
        int me = c.myId();
        Comparator<JsonObject> byDate = Comparator.comparing((JsonObject s) -> str(s, "showDate")).thenComparingInt(SecretCommands::id);
        List<JsonObject> diaries = c.store.where(SUBJECT, s -> isDiary(s) && owner(s) == me && normal(s));
        diaries.sort(byDate);
        if (current == null) {
            if (diaries.isEmpty()) return JsonNull.INSTANCE;
            current = diaries.get(diaries.size() - 1);
        } else if (!isDiary(current) || !visible(current, me)) {
            throw new Fail("err.input.notExistedDiaryId", "日记不存在");
        }
        JsonObject res = new JsonObject();
        res.add("current", diaryView(current));
        int at = diaries.indexOf(current);
        if (at > 0) res.add("previous", obj("diaryId", id(diaries.get(at - 1)), "showDate", str(diaries.get(at - 1), "showDate")));
        if (at >= 0 && at < diaries.size() - 1) {
            res.add("next", obj("diaryId", id(diaries.get(at + 1)), "showDate", str(diaries.get(at + 1), "showDate")));
        }
        return res;
    }

    private static JsonElement modifyDiary(Call c) throws Fail {
        JsonObject s = mine(c, subject(c, c.need("diaryId")));
        String auth = c.need("auth");
        if (!auth.equals("O") && !auth.equals("P")) throw new Fail("err.param.auth", "参数不正确");
        s.addProperty("auth", auth);
        s.addProperty("modifyTime", Store.now());
        return diaryView(s);
    }

    /** Her diary days of a month (model DiaryCalendar: diaryId, showDate, year, month, day, tags, dispTag), by date. */
    private static JsonElement diaryCalendar(Call c) throws Fail {
        int me = c.myId();
        String month = String.format("%04d%02d", c.num("year"), c.num("month"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject s : c.store.where(SUBJECT, s -> isDiary(s) && owner(s) == me && normal(s) && str(s, "showDate").startsWith(month))) {
            String d = str(s, "showDate");
            String tag = dayTag(c.store, s);
            JsonArray tags = new JsonArray();
            if (tag != null) tags.add(tag);
            rows.add(obj("diaryId", String.valueOf(id(s)), "showDate", d, "year", d.substring(0, 4), "month", d.substring(4, 6),
                    "day", d.substring(6), "tags", tags, "dispTag", tag == null ? "" : tag));
        }
        rows.sort(Comparator.comparing((JsonObject r) -> str(r, "showDate")));
        return Store.list(rows);
    }

    /** The tag of a day of her diary (table "diaryTag"): setOne makes it the day's only tag, remove takes it off. */
    private static JsonElement diaryTag(Call c, boolean set) throws Fail {
        int me = c.myId();
        String tag = c.need("tag");
        int y = c.num("year"), m = c.num("month"), d = c.num("day");
        if (y <= 0 || m < 1 || m > 12 || d < 1 || d > 31) throw new Fail("err.param.date", "日期不正确");
        c.store.table("diaryTag").removeIf(t -> owner(t) == me && i(t, "year") == y && i(t, "month") == m
                && i(t, "day") == d); // remove: the app sends the tag set before, the day's only tag
        if (set) return c.store.insert("diaryTag", "id", obj("ownerUserId", me, "tag", tag, "year", y, "month", m, "day", d));
        return obj("ownerUserId", me, "tag", tag, "year", y, "month", m, "day", d);
    }

    // ---------- views ----------

    /** One post as model.Subject reads it; its author, counts and her flags go into ext. */
    static JsonObject subjectView(Call c, JsonObject s, int me) {
        int sid = id(s);
        JsonObject v = obj("id", String.valueOf(sid), "subjectId", String.valueOf(sid), "ownerUserId", str(s, "ownerUserId"),
                "title", s.get("title"), "content", s.get("content"), "images", s.get("images"),
                "otherTarget", s.get("otherTarget"), "otherTargetId", sid, "type", isDiary(s) ? "diary" : "secret",
                "auth", s.get("auth"), "anonymous", s.get("anonymous"), "cityName", s.get("cityName"),
                "latitude", s.get("latitude"), "longtitude", s.get("longtitude"), "weather", s.get("weather"),
                "time", s.get("createTime"), "commentTime", s.get("commentTime"),
                "hotValue", String.valueOf(heat(c.store, s)), "tags", tags(c.store, s), "url", "");
        JsonObject author = Users.find(c.store, owner(s));
        if (author != null) v.add("sex", author.get("sex"));
        if (topicId(s) != 0) {
            v.addProperty("topicId", String.valueOf(topicId(s)));
            v.add("topicName", s.get("topicName"));
        }
        if (isDiary(s)) {
            v.addProperty("diaryId", String.valueOf(sid));
            v.add("showDate", s.get("showDate"));
            v.add("weatherIcon", s.get("weatherIcon"));
            String dispTag = dayTag(c.store, s);
            if (dispTag != null) v.addProperty("dispTag", dispTag);
        }
        JsonArray options = s.getAsJsonArray("answers");
        if (options.size() > 0) {
            List<JsonObject> polls = c.store.where("poll", p -> i(p, "subjectId") == sid);
            JsonArray answer = new JsonArray();
            for (int k = 0; k < options.size(); k++) {
                int vindex = k + 1;
                answer.add(obj("id", sid + "-" + vindex, "voteId", sid, "vindex", vindex, "answer", options.get(k),
                        "count", polls.stream().filter(p -> i(p, "vindex") == vindex).count()));
            }
            v.add("answer", answer);
            v.addProperty("totalCount", polls.size());
            v.addProperty("userVoteIndex", polls.stream().filter(p -> owner(p) == me).mapToInt(p -> i(p, "vindex")).findFirst().orElse(-1));
            v.add("vote", obj("answer", options, "totalCount", String.valueOf(polls.size())));
        } else {
            v.addProperty("userVoteIndex", -1);
        }
        putUser(c, owner(s));
        putCounts(c, s, me);
        return v;
    }

    /** A list answer of posts: one page of the rows (paged by idCompare/offset/limit) and the total count. */
    private static JsonObject subjects(Call c, List<JsonObject> rows, int dflt) {
        JsonObject res = pageOf(c, rows.stream().map(s -> obj("id", s.get("subjectId"))).collect(Collectors.toList()), dflt);
        JsonArray datas = new JsonArray();
        putCounterMaps(c);
        int me = viewer(c);
        for (JsonElement e : res.getAsJsonArray("datas")) {
            datas.add(subjectView(c, c.store.find(SUBJECT, "subjectId", e.getAsJsonObject().get("id").getAsInt()), me));
        }
        res.add("datas", datas);
        return res;
    }

    private static JsonObject diaryView(JsonObject s) {
        return obj("id", id(s), "diaryId", String.valueOf(id(s)), "title", s.get("title"), "time", s.get("createTime"),
                "auth", s.get("auth"), "status", s.get("status"), "ownerUserId", s.get("ownerUserId"),
                "images", s.get("images"), "latitude", s.get("latitude"), "longtitude", s.get("longtitude"),
                "content", s.get("content"), "modifyTime", s.get("modifyTime"), "showDate", s.get("showDate"),
                "weather", s.get("weather"), "type", "diary", "cityName", s.get("cityName"),
                "weatherIcon", s.get("weatherIcon"), "topicId", topicId(s) == 0 ? "" : String.valueOf(topicId(s)),
                "topicName", s.has("topicName") ? s.get("topicName") : "");
    }

    private static JsonObject commentView(Call c, JsonObject cm, int me) {
        String cid = str(cm, "commentId");
        putUser(c, owner(cm));
        return obj("id", cid, "commentId", cid, "subjectId", str(cm, "subjectId"), "ownerUserId", str(cm, "ownerUserId"),
                "content", cm.get("content"), "replytoId", cm.get("replytoId"), "replytoUserId", cm.get("replytoUserId"),
                "index", str(cm, "index"), "time", cm.get("createTime"), "isOfficial", cm.get("isOfficial"),
                "subjectOwnerUserId", str(cm, "subjectOwnerUserId"));
    }

    /** A topic as SubjectTopicModel, TopicHead and TopicModel.TopicData read it; owner and her follow flag go into ext. */
    static JsonObject topicView(Call c, JsonObject t, boolean photoList) {
        int tid = i(t, "topicId");
        int me = viewer(c);
        List<JsonObject> posts = c.store.where(SUBJECT, s -> topicId(s) == tid && inFeed(c, s, 0));
        int photos = posts.stream().mapToInt(s -> s.getAsJsonArray("images").size()).sum();
        JsonArray tags = t.getAsJsonArray("tags").deepCopy();
        if (ids(recommended(c.store)).contains(tid)) tags.add("推荐");
        JsonObject v = obj("id", String.valueOf(tid), "topicId", String.valueOf(tid), "topicName", t.get("name"),
                "name", t.get("name"), "ownerUserId", str(t, "ownerUserId"), "status", t.get("status"),
                "time", t.get("createTime"), "iconSign", t.get("iconSign"), "isSystem", str(t, "isSystem"),
                "target", "topic", "subjectCount", posts.size(), "topicPhotoCount", photos,
                "topicLikeCount", followers(c.store, tid).size(), "tags", tags);
        String sign = photoSign(c.store, tid);
        if (sign != null) v.addProperty("topicPhotoSign", sign);
        if (photoList) {
            JsonArray list = new JsonArray();
            posts.stream().filter(s -> s.getAsJsonArray("images").size() > 0).findFirst()
                    .ifPresent(s -> list.add(topicImage(s)));
            v.add("topicPhotoList", list);
        }
        putUser(c, i(t, "ownerUserId"));
        ext(c, "isTopicLike").addProperty(String.valueOf(tid), me != 0 && followers(c.store, tid).contains(me) ? 1 : 0);
        return v;
    }

    private static JsonObject topicImage(JsonObject s) {
        return obj("id", String.valueOf(id(s)), "subjectId", String.valueOf(id(s)), "ownerUserId", str(s, "ownerUserId"),
                "title", s.get("title"), "content", s.get("content"), "images", s.get("images"));
    }

    // ---------- ext ----------

    private static JsonObject ext(Call c, String name) {
        JsonObject m = c.ext.getAsJsonObject(name);
        if (m == null) {
            m = new JsonObject();
            c.ext.add(name, m);
        }
        return m;
    }

    private static JsonObject counter(Call c, String name) {
        JsonObject counter = ext(c, "counter");
        JsonObject m = counter.getAsJsonObject(name);
        if (m == null) {
            m = new JsonObject();
            counter.add(name, m);
        }
        return m;
    }

    /** A list always carries ext.counter, so the app's counts read 0 rather than null. */
    private static void putCounterMaps(Call c) {
        for (String k : new String[]{"subjectLiked", "subjectDisLiked", "subjectCommented", "subjectFavoed", "visit",
                "subjectCommentLiked"}) {
            counter(c, k);
        }
    }

    /** Counts of a post in ext.counter and her like, dislike and favourite flags. */
    private static void putCounts(Call c, JsonObject s, int me) {
        int sid = id(s);
        String key = String.valueOf(sid);
        List<JsonObject> opinions = c.store.where("subjectLike", l -> i(l, "subjectId") == sid);
        List<JsonObject> favos = c.store.where("subjectFavo", f -> i(f, "subjectId") == sid);
        counter(c, "subjectLiked").addProperty(key, opinions.stream().filter(l -> "like".equals(str(l, "type"))).count());
        counter(c, "subjectDisLiked").addProperty(key, opinions.stream().filter(l -> "dislike".equals(str(l, "type"))).count());
        counter(c, "subjectCommented").addProperty(key, comments(c.store, sid).size());
        counter(c, "subjectFavoed").addProperty(key, favos.size());
        counter(c, "visit").addProperty(key, s.get("visit").getAsInt());
        ext(c, "isLike").addProperty(key, opinions.stream().anyMatch(l -> owner(l) == me && "like".equals(str(l, "type"))) ? 1 : 0);
        ext(c, "isDisLike").addProperty(key, opinions.stream().anyMatch(l -> owner(l) == me && "dislike".equals(str(l, "type"))) ? 1 : 0);
        ext(c, "isFav").addProperty(key, favos.stream().anyMatch(f -> owner(f) == me) ? 1 : 0);
    }

    private static void putCommentCounts(Call c, JsonObject cm, int me) {
        int cid = i(cm, "commentId");
        List<JsonObject> likes = c.store.where("commentLike", l -> i(l, "commentId") == cid);
        counter(c, "subjectCommentLiked").addProperty(String.valueOf(cid), likes.size());
        ext(c, "isCommentLike").addProperty(String.valueOf(cid), likes.stream().anyMatch(l -> owner(l) == me) ? 1 : 0);
    }

    /** The author into ext.user; user 0 is the server's own account that owns the catalogue topics. */
    private static void putUser(Call c, int userId) {
        if (userId == 0) {
            JsonObject official = obj("userId", "0", "nickName", "小秘密官方", "sex", "F", "headImageSign", "",
                    "anonymousHeadImageSign", "", "level", "0", "roles", new JsonArray(), "featureX", new JsonArray());
            ext(c, "user").add("0", official);
        } else {
            Users.putExt(c, Users.find(c.store, userId));
        }
    }

    // ---------- rows and rules ----------

    /** One page of rows (each with an "id"): after the row whose id idCompare "<id" names (or ids below it), else from offset. */
    private static JsonObject pageOf(Call c, List<JsonObject> rows, int dflt) {
        int limit = c.num("limit", c.num("pageSize", dflt));
        if (limit <= 0) limit = dflt;
        int from = Math.max(c.num("offset"), 0);
        String cmp = c.str("idCompare").trim();
        List<JsonObject> list = rows;
        if (cmp.startsWith("<") && cmp.length() > 1) {
            String after = cmp.substring(1).trim();
            from = 0;
            int at = -1;
            for (int k = 0; k < rows.size(); k++) if (rows.get(k).get("id").getAsString().equals(after)) at = k;
            if (at >= 0) {
                list = rows.subList(at + 1, rows.size());
            } else {
                long below = after.matches("\\d+") ? Long.parseLong(after) : Long.MIN_VALUE;
                list = rows.stream().filter(r -> r.get("id").getAsString().matches("\\d+")
                        && r.get("id").getAsLong() < below).collect(Collectors.toList());
            }
        }
        List<JsonObject> page = list.subList(Math.min(from, list.size()), Math.min(from + limit, list.size()));
        JsonObject res = Store.list(new ArrayList<>(page));
        res.addProperty("count", rows.size());
        return res;
    }

    private static List<JsonObject> rows(Call c, Predicate<JsonObject> p) {
        return c.store.where(SUBJECT, p);
    }

    private static JsonObject subject(Call c, String id) throws Fail {
        JsonObject s = c.store.find(SUBJECT, "subjectId", id);
        if (s == null) throw new Fail("err.input.notExistedSubjectId", "帖子不存在了");
        return s;
    }

    private static JsonObject comment(Call c, String id) throws Fail {
        JsonObject cm = c.store.find("comment", "commentId", id);
        if (cm == null || !normal(cm)) throw new Fail("err.input.notExistedComment", "评论不存在了");
        return cm;
    }

    private static JsonObject mine(Call c, JsonObject s) throws Fail {
        if (owner(s) != c.myId()) throw new Fail("err.auth.noRight", "只能修改自己的帖子");
        return s;
    }

    private static List<JsonObject> comments(Store store, int sid) {
        return store.where("comment", cm -> i(cm, "subjectId") == sid && normal(cm));
    }

    /** Heat of a post: likes - dislikes + comments + favourites. */
    static int heat(Store store, JsonObject s) {
        int sid = id(s);
        int h = 0;
        for (JsonObject l : store.table("subjectLike")) if (i(l, "subjectId") == sid) h += "like".equals(str(l, "type")) ? 1 : -1;
        h += comments(store, sid).size();
        h += (int) store.table("subjectFavo").stream().filter(f -> i(f, "subjectId") == sid).count();
        return h;
    }

    /** The tags a post shows: its topic's categories, 最热 from HOT_HEAT, 精选 from FINE_HEAT. */
    private static JsonArray tags(Store store, JsonObject s) {
        JsonArray tags = new JsonArray();
        JsonObject t = topicId(s) == 0 ? null : store.find(TOPIC, "topicId", topicId(s));
        if (t != null) tags.addAll(t.getAsJsonArray("tags"));
        int h = heat(store, s);
        if (h >= FINE_HEAT) tags.add("精选");
        if (h >= HOT_HEAT) tags.add("最热");
        return tags;
    }

    /** The topics of a category; the ones with most followers and posts first. */
    private static List<JsonObject> tagTopics(Store store, String tag) {
        List<JsonObject> topics = store.where(TOPIC, t -> normal(t) && t.getAsJsonArray("tags").contains(new com.google.gson.JsonPrimitive(tag)));
        topics.sort(Comparator.comparingInt((JsonObject t) -> activity(store, t)).reversed());
        return topics;
    }

    /** The six liveliest topics that have any followers or posts. */
    private static List<JsonObject> recommended(Store store) {
        List<JsonObject> topics = store.where(TOPIC, t -> normal(t) && activity(store, t) > 0);
        topics.sort(Comparator.comparingInt((JsonObject t) -> activity(store, t)).thenComparingInt(t -> i(t, "topicId")).reversed());
        return new ArrayList<>(topics.subList(0, Math.min(6, topics.size())));
    }

    private static int activity(Store store, JsonObject t) {
        int tid = i(t, "topicId");
        return followers(store, tid).size()
                + (int) store.table(SUBJECT).stream().filter(s -> topicId(s) == tid && normal(s) && "O".equals(str(s, "auth"))).count();
    }

    private static JsonObject topicByName(Store store, String name) {
        for (JsonObject t : store.table(TOPIC)) if (normal(t) && str(t, "name").equals(name)) return t;
        return null;
    }

    /** The first image of the topic's latest post with images, else its icon, else null. */
    private static String photoSign(Store store, int tid) {
        for (JsonObject s : store.table(SUBJECT)) {
            if (topicId(s) == tid && normal(s) && "O".equals(str(s, "auth")) && s.getAsJsonArray("images").size() > 0) {
                return s.getAsJsonArray("images").get(0).getAsJsonObject().get("sign").getAsString();
            }
        }
        JsonObject t = store.find(TOPIC, "topicId", tid);
        return t == null || str(t, "iconSign").isEmpty() ? null : str(t, "iconSign");
    }

    private static List<Integer> followers(Store store, int tid) {
        return store.table("topicFollow").stream().filter(f -> i(f, "topicId") == tid).map(SecretCommands::owner).collect(Collectors.toList());
    }

    private static List<Integer> followed(Store store, int me) {
        return store.table("topicFollow").stream().filter(f -> owner(f) == me).map(f -> i(f, "topicId")).collect(Collectors.toList());
    }

    private static String dayTag(Store store, JsonObject s) {
        String d = str(s, "showDate");
        if (d.length() != 8) return null;
        int y = Integer.parseInt(d.substring(0, 4)), m = Integer.parseInt(d.substring(4, 6)), day = Integer.parseInt(d.substring(6));
        for (JsonObject t : store.table("diaryTag")) {
            if (owner(t) == owner(s) && i(t, "year") == y && i(t, "month") == m && i(t, "day") == day) return str(t, "tag");
        }
        return null;
    }

    private static boolean visible(JsonObject s, int me) {
        return normal(s) && ("O".equals(str(s, "auth")) || owner(s) == me);
    }

    /** In the public lists: public, not censored, and not by a user she has blocked. */
    private static boolean inFeed(Call c, JsonObject s, int me) {
        return normal(s) && "O".equals(str(s, "auth")) && (me == 0 || !Users.blocks(c.store, me, owner(s)));
    }

    private static int viewer(Call c) {
        JsonObject u = c.user();
        return u == null ? 0 : u.get("userId").getAsInt();
    }

    private static long activeTime(JsonObject s) {
        return Math.max(s.get("createTime").getAsLong(), s.get("commentTime").getAsLong());
    }

    private static boolean normal(JsonObject o) {
        return !o.has("status") || "normal".equals(str(o, "status"));
    }

    private static boolean isDiary(JsonObject s) {
        return "Diary".equals(str(s, "otherTarget"));
    }

    private static boolean anonymous(JsonObject s) {
        return "Y".equals(str(s, "anonymous"));
    }

    private static List<Integer> ids(List<JsonObject> topics) {
        return topics.stream().map(t -> i(t, "topicId")).collect(Collectors.toList());
    }

    private static int id(JsonObject s) {
        return i(s, "subjectId");
    }

    private static int owner(JsonObject o) {
        return i(o, "ownerUserId");
    }

    private static int topicId(JsonObject s) {
        return i(s, "topicId");
    }

    private static int i(JsonObject o, String k) {
        JsonElement v = o.get(k);
        if (v == null || v.isJsonNull()) return 0;
        try {
            return Integer.parseInt(v.getAsString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(JsonObject o, String k) {
        JsonElement v = o.get(k);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static double dbl(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }
}
