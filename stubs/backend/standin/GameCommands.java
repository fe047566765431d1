// Part of the backend stand-in (see Backend): the flower game. Tasks with sub-tasks (table
// "userTask"), daily sign-in (table "sign"), dew and coins (user row fields "dew" and "money", each
// change logged in table "gameLedger"), the level that dew buys (user row field "level"), the flower
// fairy's daily dew for what the user did, rankings, and the home-page covers (table "userCover",
// the cover in use in user row field "coverImageSign").
// Progress is never stored: it is counted from the rows the other groups keep of what the user did.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;

import standin.Backend.Fail;

import static standin.AccountCommands.obj;
import static standin.AccountCommands.page;
import static standin.AccountCommands.placeholderPng;

final class GameCommands {
    static final String SIGN = "sign";
    static final String USER_TASK = "userTask";
    static final String LEDGER = "gameLedger";
    static final String USER_COVER = "userCover";

    // Tables of the other groups that record what a user did (the doer in "ownerUserId").
    static final String POSTS = SecretCommands.SUBJECT;
    static final String COMMENTS = "comment";
    static final String LIKES = "subjectLike";
    static final String TOPIC_FOLLOWS = "topicFollow";
    static final String BUBBLES = FriendCommands.BUBBLE;
    static final String FRIENDS = FriendCommands.FRIEND;

    private static final String CDN = "cdn.sample-app.example";
    private static final String HOME = "www.sample-app.example";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final int PAGE = 20;
    private static final int MAX_LEVEL = 30;

    /** Stage names of the flower by level (FlowerLevelDisplalyPage matches them as written there). */
    private static final String[] STAGES = {"\u82b1\u79cd", "\u82b1\u82bd", "\u82b1\u857e", "\u82b1\u4ed9\u2f26",
            "\u82b1\u2f25\u738b"};
    /** First level of each stage. */
    private static final int[] STAGE_START = {0, 3, 7, 12, 18};

    /** Sign-in reward per day, times the streak (at most SIGN_MAX_TIMES). */
    private static final int SIGN_MONEY = 5;
    private static final int SIGN_DEW = 10;
    private static final int SIGN_MAX_TIMES = 5;

    private record Sub(String name, String target, int times) {
    }

    private record Task(int id, String name, int money, int dew, String open, List<Sub> subs) {
    }

    /** The tasks, in the order they open: each opens when the one before it is done. */
    private static final List<Task> TASKS = List.of(
            new Task(1, "新手任务", 20, 30, "开启花仙子", List.of(
                    new Sub("签到一次", "userSignA", 1),
                    new Sub("修改头像", "changeHeadImage", 1),
                    new Sub("回答特征问题", "fillFeature", 1))),
            new Task(2, "写下心事", 30, 50, "开启新任务", List.of(
                    new Sub("发布一条秘密", "addSubject", 1),
                    new Sub("写一篇日记", "addDiary", 1),
                    new Sub("评论两个帖子", "shafa", 2))),
            new Task(3, "人气闺蜜", 40, 80, "开启新任务", List.of(
                    new Sub("给帖子点赞或踩", "addSubjectLikeDisLike", 3),
                    new Sub("关注一个话题", "followTopic", 1),
                    new Sub("冒一次泡", "addBubble", 1))),
            new Task(4, "坚持就是胜利", 60, 120, "完成全部任务", List.of(
                    new Sub("签到三天", "userSignC", 3),
                    new Sub("添加一个闺蜜", "addFriend", 1),
                    new Sub("评论五个帖子", "shafa", 5))));

    private record Act(String target, String label, int perDay, int dew) {
    }

    /** What the flower fairy pays dew for each day (sign-in pays its own reward when signing). */
    private static final List<Act> ACTS = List.of(
            new Act("userSign", "每日签到", 1, SIGN_DEW),
            new Act("addSubject", "写秘密", 2, 10),
            new Act("addDiary", "写日记", 1, 10),
            new Act("addSubjectLikeDisLike", "顶或踩帖子", 5, 2),
            new Act("addComment", "评论帖子", 5, 3),
            new Act("addBubble", "冒泡", 1, 5));

    private record Cover(String sign, String name, int money, int color) {
    }

    private static final List<Cover> COVERS = List.of(
            new Cover("cover-pink.png", "粉色心情", 0, 0xF38FB0),
            new Cover("cover-sky.png", "晴空", 0, 0x8FB3E8),
            new Cover("cover-mint.png", "薄荷夏天", 30, 0x7CCFB0),
            new Cover("cover-sunset.png", "落日余晖", 50, 0xF5A25D),
            new Cover("cover-lavender.png", "薰衣草", 80, 0xB59DE0),
            new Cover("cover-night.png", "星空", 120, 0x4A5A9C));

    private GameCommands() {
    }

    static void register(Backend b) {
        Store store = b.store;
        for (Cover cv : COVERS) store.putFile(CDN + "/image/" + cv.sign(), placeholderPng(640, 320, cv.color()));
        store.putFile(HOME + "/html/award.html", page("我的金币",
                "签到、完成养花任务可以获得金币，金币可以在个人主页购买封面。右上角菜单可查看财富榜和金币规则。"));
        store.putFile(HOME + "/html/money_rules.html", page("金币规则",
                "每日签到获得" + SIGN_MONEY + "金币，连续签到每天多一倍，最多" + SIGN_MAX_TIMES
                        + "倍；完成养花任务获得任务奖励的金币。购买封面会消耗金币，购买后可随时使用。"));
        store.putFile(HOME + "/html/fairy_rules.html", page("花仙子规则",
                "完成新手任务开启花仙子。签到、写秘密、写日记、顶踩、评论和冒泡每天都能获得雨露，"
                        + "雨露越多花仙子等级越高，完成养花任务还有额外的雨露奖励。"));
        for (int n = 20; n <= MAX_LEVEL + 1; n++) {
            store.putFile(CDN + "/html/flower/flower_lev" + n + ".html", page("花仙子", "花仙子 " + (n - 1) + " 级"));
        }

        b.on("UserTask.getUserTaskList", GameCommands::taskList);
        b.on("UserTask.addTask", GameCommands::addTask);
        b.on("Secret.checkValidTaskByUser", c -> {
            JsonObject u = user(c, "userId");
            settle(c, u);
            return obj("count", (int) tasks(c.store, u).stream()
                    .filter(t -> !"Y".equals(t.get("status").getAsString())).count());
        });
        b.on("UserTask.getRankList", c -> rank(c, u -> doneTasks(c.store, u)));
        b.on("DewRank.getList", c -> rank(c, u -> num(u, "dew")));
        b.on("MoneyRank.getList", c -> rank(c, u -> num(u, "money")));
        b.on("Secret.addUserSign", GameCommands::addSign);
        b.on("Secret.getUserSign", c -> {
            JsonObject u = user(c, "ownerUserId");
            try {
                return signInfo(c.store, u, c.str("signDate").isEmpty() ? today() : LocalDate.parse(c.str("signDate"), DAY));
            } catch (java.time.format.DateTimeParseException e) {
                throw new Fail("err.param.signDate", "日期不正确");
            }
        });
        b.on("Secret.getUserSignList", GameCommands::signList);
        b.on("Secret.getFlowerFairyReward", GameCommands::fairy);
        b.on("Secret.getHeadCoverList", GameCommands::coverList);
        b.on("Secret.setHeadCoverInfo", GameCommands::setCover);

        // Me's badges in Secret.checkNewMessage: dew got since the flower page was last seen (maxId =
        // its serverTime), and tasks waiting to be taken.
        FriendCommands.onNewCount("dew", (s, userId, maxId) -> {
            JsonObject u = Users.find(s, userId);
            if (u == null) return 0;
            settle(s, u);
            long seen = maxId.matches("\\d+") ? Long.parseLong(maxId) : 0;
            return s.where(LEDGER, r -> owner(r) == userId && r.get("createTime").getAsLong() > seen)
                    .stream().mapToInt(r -> Math.max(r.get("dew").getAsInt(), 0)).sum();
        });
        FriendCommands.onNewCount("task", (s, userId, maxId) -> {
            JsonObject u = Users.find(s, userId);
            return u == null ? 0 : (int) tasks(s, u).stream().filter(t -> "U".equals(str(t, "status"))).count();
        });

        // Level, dew, coins, sign and task counts and the cover in use on the home view (getUser2 ...).
        Users.onDetail("game", (s, d) -> {
            JsonObject u = Users.find(s, d.get("userId").getAsString());
            if (u == null) return;
            settle(s, u);
            gameFields(s, u, d);
            d.addProperty("userSignCount", String.valueOf(s.where(SIGN, r -> owner(r) == id(u)).size()));
            d.addProperty("userTaskCount", String.valueOf(doneTasks(s, u)));
            Cover cv = cover(str(u, "coverImageSign"));
            d.add("headCoverInfo", cv == null ? new JsonObject() : coverJson(cv, true));
        });
    }

    // ---------- settling: task completion, the fairy's daily dew, level ----------

    /**
     * Credits what the user has earned and not yet received (finished tasks, the day's dew for what
     * she did) and puts it in c.ext.reward for the app's reward dialog. Other groups may call it
     * after storing an action of the signed-in user.
     */
    static void settle(Call c, JsonObject u) {
        int[] got = settle(c.store, u);
        if (got[0] > 0 || got[1] > 0) addReward(c, got[0], got[1], "花仙子送来了奖励");
    }

    /** Returns {dew, money} credited now. */
    static int[] settle(Store store, JsonObject u) {
        int[] got = {0, 0};
        for (JsonObject t : store.where(USER_TASK, r -> owner(r) == id(u) && "N".equals(str(r, "status")))) {
            Task def = task(t.get("taskId").getAsInt());
            boolean done = true;
            for (Sub s : def.subs()) done &= times(store, u, s.target(), t.get("acceptTime").getAsLong()) >= s.times();
            if (!done) continue;
            t.addProperty("status", "Y");
            t.addProperty("modifyTime", Store.now());
            credit(store, u, def.dew(), def.money(), "task:" + def.id(), "");
            got[0] += def.dew();
            got[1] += def.money();
        }
        for (Act a : ACTS) {
            if ("userSign".equals(a.target())) continue;
            List<Long> all = actions(store, u, a.target());
            for (LocalDate day : all.stream().map(GameCommands::day).distinct().toList()) {
                String key = a.target() + ":" + DAY.format(day);
                int due = (int) Math.min(all.stream().filter(t -> day(t).equals(day)).count(), a.perDay());
                int paid = store.where(LEDGER, r -> owner(r) == id(u) && key.equals(str(r, "key")))
                        .stream().mapToInt(r -> r.get("times").getAsInt()).sum();
                if (due <= paid) continue;
                JsonObject row = credit(store, u, (due - paid) * a.dew(), 0, "daily", key);
                row.addProperty("times", due - paid);
                got[0] += (due - paid) * a.dew();
            }
        }
        return got;
    }

    /** Adds dew and coins to the user (negative to spend), logs it and sets the level that the dew reaches. */
    private static JsonObject credit(Store store, JsonObject u, int dew, int money, String source, String key) {
        u.addProperty("dew", num(u, "dew") + dew);
        u.addProperty("money", num(u, "money") + money);
        u.addProperty("level", levelOf(num(u, "dew")));
        return store.insert(LEDGER, "id", obj("ownerUserId", id(u), "dew", dew, "money", money,
                "source", source, "key", key, "times", 0));
    }

    private static void addReward(Call c, int dew, int money, String describe) {
        JsonObject r = c.ext.getAsJsonObject("reward");
        if (r == null) {
            c.ext.add("reward", obj("gainDew", dew, "gainMoney", money, "describe", describe));
        } else {
            r.addProperty("gainDew", r.get("gainDew").getAsInt() + dew);
            r.addProperty("gainMoney", r.get("gainMoney").getAsInt() + money);
        }
    }

    // ---------- what the user did ----------

    /** Times (createTime, seconds) of the user's actions of a target, from the groups' tables. */
    private static List<Long> actions(Store store, JsonObject u, String target) {
        int me = id(u);
        List<JsonObject> rows = switch (target) {
            case "userSign", "userSignA", "userSignC" -> store.where(SIGN, r -> owner(r) == me);
            case "addSubject" -> store.where(POSTS, r -> owner(r) == me && !isDiary(r));
            case "addDiary" -> store.where(POSTS, r -> owner(r) == me && isDiary(r));
            case "addComment", "shafa" -> store.where(COMMENTS, r -> owner(r) == me);
            case "addSubjectLikeDisLike" -> store.where(LIKES, r -> owner(r) == me);
            case "addBubble" -> store.where(BUBBLES, r -> owner(r) == me);
            case "followTopic" -> store.where(TOPIC_FOLLOWS, r -> owner(r) == me);
            case "addFriend" -> store.where(FRIENDS, r -> owner(r) == me); // her requests and acceptances
            default -> List.of();
        };
        return rows.stream().map(r -> r.has("createTime") ? r.get("createTime").getAsLong() : 0L).toList();
    }

    /**
     * How far the user got with a sub-task accepted at `since` (seconds): actions from then on, signs
     * from that day on; profile steps count once done.
     */
    private static int times(Store store, JsonObject u, String target, long since) {
        if (target.startsWith("userSign") && since != Long.MAX_VALUE) {
            since = day(since).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        }
        long from = since;
        return switch (target) {
            case "changeHeadImage" -> str(u, "headImageSign").isEmpty() ? 0 : 1;
            case "fillFeature" -> u.has("featureX") && u.getAsJsonArray("featureX").size() > 0 ? 1 : 0;
            default -> (int) actions(store, u, target).stream().filter(t -> t >= from).count();
        };
    }

    private static boolean isDiary(JsonObject post) {
        return "Diary".equals(str(post, "otherTarget"));
    }

    // ---------- tasks ----------

    /** The user's open tasks as TaskModer reads them: new ones (U) first, then doing (N), then done (Y). */
    private static List<JsonObject> tasks(Store store, JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        boolean open = true;
        for (Task def : TASKS) {
            if (!open) break;
            JsonObject row = userTask(store, u, def.id());
            String status = row == null ? "U" : str(row, "status");
            long since = row == null ? Long.MAX_VALUE : row.get("acceptTime").getAsLong();
            JsonArray subs = new JsonArray();
            for (Sub s : def.subs()) {
                int times = "U".equals(status) ? 0 : "Y".equals(status) ? s.times() : times(store, u, s.target(), since);
                subs.add(obj("subTaskName", s.name(), "target", s.target(), "times", String.valueOf(times),
                        "requireTimes", String.valueOf(s.times()), "status", times >= s.times() ? "Y" : "N",
                        "taskId", String.valueOf(def.id()), "taskName", def.name(), "taskType", "upgrade"));
            }
            JsonObject t = obj("id", String.valueOf(def.id()), "taskId", String.valueOf(def.id()), "taskName", def.name(),
                    "status", status, "rewardMoney", String.valueOf(def.money()), "rewardDew", String.valueOf(def.dew()),
                    "rewardOpen", def.open(), "taskType", "upgrade", "userId", String.valueOf(id(u)),
                    "ownerUserId", String.valueOf(id(u)),
                    "modifyTime", String.valueOf(row == null ? 0 : row.get("modifyTime").getAsLong()));
            t.add("subTask", subs);
            out.add(t);
            open = "Y".equals(status);
        }
        out.sort(Comparator.comparingInt(t -> "UNY".indexOf(t.get("status").getAsString())));
        return out;
    }

    private static JsonElement taskList(Call c) throws Fail {
        JsonObject u = user(c, "userId");
        settle(c, u);
        // The list is whole on the first page; a load-more (idCompare "<id") gets nothing more.
        JsonObject res = Store.list(c.str("idCompare").startsWith("<") ? List.of() : tasks(c.store, u));
        res.addProperty("serverTime", Store.now());
        return res;
    }

    private static JsonElement addTask(Call c) throws Fail {
        JsonObject u = c.me();
        int taskId = c.num("taskId");
        JsonObject t = tasks(c.store, u).stream().filter(x -> x.get("taskId").getAsInt() == taskId)
                .findFirst().orElseThrow(() -> new Fail("err.task.notOpen", "完成前面的任务才能领取这个任务"));
        if (!"U".equals(str(t, "status"))) throw new Fail("err.task.taken", "这个任务已经领取过了");
        long now = Store.now();
        c.store.insert(USER_TASK, "id", obj("ownerUserId", id(u), "taskId", taskId, "status", "N",
                "acceptTime", now, "modifyTime", now));
        settle(c, u);
        return tasks(c.store, u).stream().filter(x -> x.get("taskId").getAsInt() == taskId).findFirst().orElseThrow();
    }

    private static JsonObject userTask(Store store, JsonObject u, int taskId) {
        for (JsonObject r : store.table(USER_TASK)) {
            if (owner(r) == id(u) && r.get("taskId").getAsInt() == taskId) return r;
        }
        return null;
    }

    private static Task task(int id) {
        return TASKS.stream().filter(t -> t.id() == id).findFirst().orElseThrow();
    }

    private static int doneTasks(Store store, JsonObject u) {
        return store.where(USER_TASK, r -> owner(r) == id(u) && "Y".equals(str(r, "status"))).size();
    }

    // ---------- rankings ----------

    /**
     * All users with a positive value, highest first (DewRankModel / TaskModer: id, ranking,
     * ownerUserId, count), 20 a page; ids fall with the rank so that idCompare "<id" pages on.
     */
    private static JsonElement rank(Call c, ToIntFunction<JsonObject> value) {
        for (JsonObject u : c.store.table(Users.TABLE)) settle(c.store, u);
        List<JsonObject> users = new ArrayList<>(c.store.where(Users.TABLE, u -> value.applyAsInt(u) > 0));
        users.sort(Comparator.comparingInt((JsonObject u) -> -value.applyAsInt(u)).thenComparingInt(GameCommands::id));
        int n = users.size();
        int from = 0;
        String cmp = c.str("idCompare");
        if (cmp.startsWith("<")) {
            try {
                from = Math.max(0, n - Integer.parseInt(cmp.substring(1).trim()) + 1);
            } catch (NumberFormatException e) {
                from = n;
            }
        }
        List<JsonObject> rows = new ArrayList<>();
        for (int i = Math.min(from, n); i < Math.min(from + PAGE, n); i++) {
            JsonObject u = users.get(i);
            rows.add(obj("id", String.valueOf(n - i), "ranking", String.valueOf(i + 1), "ownerUserId", String.valueOf(id(u)),
                    "count", String.valueOf(value.applyAsInt(u)), "type", c.str("timeType"), "status", "U"));
            putUser(c, u);
        }
        JsonObject res = Store.list(rows);
        res.addProperty("count", n);
        return res;
    }

    // ---------- sign-in ----------

    private static JsonElement addSign(Call c) throws Fail {
        JsonObject u = c.me();
        LocalDate today = today();
        if (signed(c.store, u, today)) throw new Fail("err.logic.signed", "今天已经签到过了，明天再来吧");
        int times = Math.min(streakBefore(c.store, u, today) + 1, SIGN_MAX_TIMES);
        c.store.insert(SIGN, "id", obj("ownerUserId", id(u), "signDate", DAY.format(today)));
        credit(c.store, u, SIGN_DEW * times, SIGN_MONEY * times, "sign", DAY.format(today));
        addReward(c, SIGN_DEW * times, SIGN_MONEY * times, "签到成功");
        settle(c, u);
        // The app shows the answer under "明日签到奖励".
        return signInfo(c.store, u, today.plusDays(1));
    }

    /** SignInModel: streak, days signed this month, tips and the reward for signing on `day`. */
    private static JsonObject signInfo(Store store, JsonObject u, LocalDate day) {
        LocalDate today = today();
        int recently = signed(store, u, today) ? streakBefore(store, u, today) + 1 : streakBefore(store, u, today);
        String month = DAY.format(today).substring(0, 6);
        long monthly = store.where(SIGN, r -> owner(r) == id(u) && str(r, "signDate").startsWith(month)).size();
        int times = Math.min(streakBefore(store, u, day) + 1, SIGN_MAX_TIMES);
        JsonArray reward = new JsonArray();
        reward.add(obj("rewardType", "money", "rewardBase", String.valueOf(SIGN_MONEY), "reward", String.valueOf(times)));
        reward.add(obj("rewardType", "dew", "rewardBase", String.valueOf(SIGN_DEW), "reward", String.valueOf(times)));
        JsonObject res = obj("ownerUserId", String.valueOf(id(u)), "signDate", DAY.format(day),
                "recently", String.valueOf(recently), "monthly", String.valueOf(monthly),
                "tips", "连续签到奖励翻倍，最多" + SIGN_MAX_TIMES + "倍，断签后从头算起");
        res.add("reward", reward);
        return res;
    }

    /** The signed days from startDate to endDate (yyyyMMdd), oldest first: a list of {signDate}. */
    private static JsonElement signList(Call c) throws Fail {
        JsonObject u = user(c, "ownerUserId");
        String from = c.str("startDate").isEmpty() ? "00000000" : c.str("startDate");
        String to = c.str("endDate").isEmpty() ? "99999999" : c.str("endDate");
        List<JsonObject> rows = c.store.where(SIGN, r -> owner(r) == id(u)
                && str(r, "signDate").compareTo(from) >= 0 && str(r, "signDate").compareTo(to) <= 0);
        rows.sort(Comparator.comparing(r -> str(r, "signDate")));
        JsonArray res = new JsonArray();
        for (JsonObject r : rows) res.add(obj("id", r.get("id"), "ownerUserId", r.get("ownerUserId"), "signDate", r.get("signDate")));
        return res;
    }

    private static boolean signed(Store store, JsonObject u, LocalDate day) {
        String d = DAY.format(day);
        return !store.where(SIGN, r -> owner(r) == id(u) && d.equals(str(r, "signDate"))).isEmpty();
    }

    /** Days signed in a row just before `day`. */
    private static int streakBefore(Store store, JsonObject u, LocalDate day) {
        int n = 0;
        for (LocalDate d = day.minusDays(1); signed(store, u, d); d = d.minusDays(1)) n++;
        return n;
    }

    // ---------- flower fairy and level ----------

    /** FlowerFaeryModel: collects the dew that is due, then the level, today's dew and the day's dew list. */
    private static JsonElement fairy(Call c) throws Fail {
        JsonObject u = user(c, "ownerUserId");
        settle(c, u);
        LocalDate today = today();
        String d = DAY.format(today);
        JsonArray datas = new JsonArray();
        int ceil = 0;
        for (Act a : ACTS) {
            long times = actions(c.store, u, a.target()).stream().filter(t -> day(t).equals(today)).count();
            datas.add(obj("target", a.target(), "trackType", a.target(), "label", a.label(),
                    "times", String.valueOf(Math.min(times, a.perDay())), "requireTimes", String.valueOf(a.perDay()),
                    "gainDew", String.valueOf(a.dew() * a.perDay()), "gainMoney", "0"));
            ceil += a.dew() * a.perDay();
        }
        int dewToday = 0;
        int moneyToday = 0;
        for (JsonObject r : c.store.where(LEDGER, r -> owner(r) == id(u) && day(r.get("createTime").getAsLong()).equals(today))) {
            if ("daily".equals(str(r, "source")) || "sign".equals(str(r, "source"))) dewToday += r.get("dew").getAsInt();
            if ("sign".equals(str(r, "source"))) moneyToday += r.get("money").getAsInt();
        }
        JsonObject reward = obj("dewCount", String.valueOf(dewToday), "ceilDewCount", String.valueOf(ceil),
                "moneyCount", String.valueOf(moneyToday), "ceilMoneyCount", String.valueOf(SIGN_MONEY * SIGN_MAX_TIMES));
        reward.add("datas", datas);
        JsonObject res = obj("ownerUserId", String.valueOf(id(u)), "serverTime", String.valueOf(Store.now()),
                "status", userTask(c.store, u, 1) != null && "Y".equals(str(userTask(c.store, u, 1), "status")) ? "U" : "L",
                "day", d);
        res.add("reward", reward);
        gameFields(c.store, u, res);
        res.remove("allDew");
        res.remove("allMoney");
        res.remove("level");
        putUser(c, u);
        return res;
    }

    /** allDew, allMoney, level, allReward, levelState and nextLevelState of a user, put into `into`. */
    private static void gameFields(Store store, JsonObject u, JsonObject into) {
        int dew = num(u, "dew");
        int level = levelOf(dew);
        into.addProperty("level", String.valueOf(level));
        into.addProperty("allDew", String.valueOf(dew));
        into.addProperty("allMoney", String.valueOf(num(u, "money")));
        into.add("allReward", obj("allDew", String.valueOf(dew), "allMoney", String.valueOf(num(u, "money"))));
        into.add("levelState", levelState(level));
        into.add("nextLevelState", levelState(Math.min(level + 1, MAX_LEVEL)));
    }

    /** LevelState: the stage's name, the flowers shown in the stage, and the dew of this and the next level. */
    private static JsonObject levelState(int level) {
        int stage = 0;
        while (stage + 1 < STAGE_START.length && level >= STAGE_START[stage + 1]) stage++;
        return obj("state", STAGES[stage], "show", String.valueOf(level - STAGE_START[stage] + 1),
                "lastDew", String.valueOf(dewFor(level)), "dew", String.valueOf(dewFor(Math.min(level + 1, MAX_LEVEL + 1))),
                "weight", String.valueOf(level));
    }

    /** Dew needed for a level: 0, 100, 200, 350, 550, 800 ... (50 more each level). */
    private static int dewFor(int level) {
        return level == 0 ? 0 : 50 + 50 * level * (level + 1) / 2;
    }

    static int levelOf(int dew) {
        int level = 0;
        while (level < MAX_LEVEL && dew >= dewFor(level + 1)) level++;
        return level;
    }

    // ---------- head covers ----------

    /** The covers (HeadCoverInfo: imageSign, name, money, ownerStatus Y when she has it). */
    private static JsonElement coverList(Call c) {
        JsonObject me = c.user();
        List<JsonObject> rows = new ArrayList<>();
        if (!c.str("idCompare").startsWith("<")) {
            for (Cover cv : COVERS) rows.add(coverJson(cv, me != null && owns(c.store, me, cv)));
        }
        return Store.list(rows);
    }

    /** Uses a cover; one not yet hers is bought first (free ones cost nothing). */
    private static JsonElement setCover(Call c) throws Fail {
        JsonObject me = c.me();
        Cover cv = cover(c.need("coverImageSign"));
        if (cv == null) throw new Fail("err.cover.notExist", "封面不存在");
        if (!owns(c.store, me, cv)) {
            int money = num(me, "money");
            if (money < cv.money()) {
                throw new Fail("err.money.notEnough", "金币不足，购买需要" + cv.money() + "金币，你只有" + money + "金币");
            }
            if (cv.money() > 0) credit(c.store, me, 0, -cv.money(), "cover", cv.sign());
            c.store.insert(USER_COVER, "id", obj("ownerUserId", id(me), "imageSign", cv.sign(), "money", cv.money()));
        }
        me.addProperty("coverImageSign", cv.sign());
        putUser(c, me);
        return coverJson(cv, true);
    }

    private static boolean owns(Store store, JsonObject u, Cover cv) {
        return !store.where(USER_COVER, r -> owner(r) == id(u) && cv.sign().equals(str(r, "imageSign"))).isEmpty();
    }

    private static Cover cover(String sign) {
        return COVERS.stream().filter(cv -> cv.sign().equals(sign)).findFirst().orElse(null);
    }

    private static JsonObject coverJson(Cover cv, boolean owned) {
        return obj("id", String.valueOf(COVERS.size() - COVERS.indexOf(cv)), "imageSign", cv.sign(), "name", cv.name(),
                "money", String.valueOf(cv.money()), "ownerStatus", owned ? "Y" : "N");
    }

    // ---------- small helpers ----------

    /** The user named by field `field`, else the signed-in user. */
    private static JsonObject user(Call c, String field) throws Fail {
        if (c.num(field) > 0) {
            JsonObject u = Users.find(c.store, c.num(field));
            if (u == null) throw new Fail("err.user.notExist", "用户不存在");
            return u;
        }
        return c.me();
    }

    /** ext.user[id] with the game fields the rankings and the flower page read. */
    private static void putUser(Call c, JsonObject u) {
        Users.putExt(c, u);
        gameFields(c.store, u, c.ext.getAsJsonObject("user").getAsJsonObject(String.valueOf(id(u))));
    }

    private static LocalDate today() {
        return LocalDate.now();
    }

    private static LocalDate day(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static int id(JsonObject u) {
        return u.get("userId").getAsInt();
    }

    private static int owner(JsonObject r) {
        JsonElement e = r.get("ownerUserId");
        if (e == null || e.isJsonNull()) return -1;
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    private static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
