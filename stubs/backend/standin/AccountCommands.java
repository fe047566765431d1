// Part of the backend stand-in (see Backend): accounts and sessions, profile, settings, the feature
// quiz, uploads, chat permissions, blocks and reports, and the plain services the app calls
// (splash, weather, ads, push registration, activation, version check, help pages).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import standin.Backend.Fail;

final class AccountCommands {
    private static final String CDN = "cdn.sample-app.example";
    private static final String AD_IMAGE = "standin-ad.png";
    private static final String AD_PAGE = "https://" + CDN + "/html/ad.html";
    private static final long SMS_CODE_LIFE = 10 * 60;
    private static final long BAN_TIME = 7 * 24 * 3600;

    private static final String[] REPORT_TYPES = {"色情低俗", "广告骚扰", "人身攻击", "虚假信息", "其他"};
    private static final String[] TRUTHS = {"你最近一次哭是因为什么？", "你暗恋过谁？", "你做过最丢脸的事是什么？",
            "你最想对谁说对不起？", "你手机里最不想被看到的是什么？"};
    private static final String[] DARES = {"给对方唱一首歌", "发一张你现在的自拍", "用方言说一句我喜欢你",
            "讲一个冷笑话", "夸对方三句"};
    private static final String[][] SENTENCES = {{"1", "shuo001", "今天的阳光真好，适合和闺蜜一起出去走走。"},
            {"2", "shuo002", "每个女孩心里都藏着一个小秘密。"},
            {"3", "shuo003", "晚安，愿你今晚有个好梦。"}};

    private AccountCommands() {
    }

    static void register(Backend b) {
        Store store = b.store;
        store.putFile(CDN + "/image/" + AD_IMAGE, placeholderPng(640, 200, 0xF7B6CB));
        store.putFile(CDN + "/html/ad.html", page("广告", "这是后端替身提供的广告页面。"));
        store.putFile("www.appsite.example/html/usage.html", page("使用帮助",
                "在首页写下秘密和日记，在找闺蜜里通过答题找到相似的朋友，在我的页面管理资料和设置。"));
        store.putFile("www.appsite.example/html/mimieula.html", page("用户协议",
                "使用本应用即表示你同意文明发言，不发布违法、色情、广告或侵犯他人的内容。"));
        store.putFile("www.sample-app.example/html/right.html", page("女生特权",
                "录一段语音申请女生特权，审核通过后可以上传美美哒图片，也可以和只加女生的姐妹做闺蜜。"));

        b.on("Secret.getSMSVerifyCode", AccountCommands::getSmsCode);
        b.on("Secret.checkSMSVerifyCode", AccountCommands::checkSmsCode);
        b.on("Secret.login", AccountCommands::login);
        b.on("UserQQ.getLoginInfo", AccountCommands::loginInfo);
        b.on("UserQQ.modifyByUser", AccountCommands::modify);
        b.on("UserQQ.getTalentRecommend", AccountCommands::talents);
        b.on("UserQQ.updatePosition", AccountCommands::position);
        b.on("UserQQ.setSex", AccountCommands::setSex);
        b.on("UserQQ.setBanPostTime", AccountCommands::ban);
        b.on("Secret.getUser", c -> userDetail(c, user(c, c.num("userId", c.num("ownerUserId")))));
        b.on("Secret.getUser2", c -> userDetail(c, c.me()));
        b.on("Secret.getUserMain", c -> {
            JsonObject res = new JsonObject();
            res.add("user", userDetail(c, user(c, c.num("userId"))));
            return res;
        });
        b.on("Secret.getMultiUserInfo", AccountCommands::multiUser);
        b.on("UserSettings.get", AccountCommands::getSettings);
        b.on("UserSettings.set", AccountCommands::setSetting);
        b.on("Friend.getQuestionList", AccountCommands::questions);
        b.on("Friend.addAnswer", AccountCommands::addAnswer);
        b.on("Image.add", AccountCommands::addImage);
        b.on("Sound.add", AccountCommands::addSound);
        b.on("Sound.getInfoByOwner", AccountCommands::soundInfo);
        b.on("CCP.querySubAccount", c -> Users.ccpAccount(c.me()));
        b.on("Letter.checkAuth", AccountCommands::checkAuth);
        b.on("Letter.getPunish", c -> {
            String[] pool = c.num("type") == 4 ? DARES : TRUTHS;
            return new JsonPrimitive(pool[ThreadLocalRandom.current().nextInt(pool.length)]);
        });
        b.on("Secret.addBlack", AccountCommands::addBlack);
        b.on("Secret.clearBlack", AccountCommands::clearBlack);
        b.on("Secret.getProsecuteReportType", c -> strings(REPORT_TYPES));
        b.on("Secret.prosecute", AccountCommands::prosecute);
        b.on("Secret.getSplash", c -> obj("image", "", "url", "", "duration", 0));
        b.on("Weather.get", c -> obj("city", c.str("city"), "dateStr", c.str("dateStr"), "icon", "sunny",
                "weather", "晴", "temperature", "22℃"));
        b.on("Secret.getPopupAd", c -> obj("image", adImageUrl(), "title", "广告", "url", AD_PAGE,
                "duration", 5000, "canClose", true, "interval", 24 * 3600 * 1000L));
        b.on("Secret.getBannerAd", c -> {
            JsonObject res = new JsonObject();
            res.add("image", strings(adImageUrl()));
            res.add("title", strings("广告"));
            res.add("url", strings(AD_PAGE));
            res.addProperty("duration", 5000);
            return res;
        });
        b.on("CMSHead.getList", c -> Store.list(List.of(obj("id", "1", "title", "广告", "coverImageSign", AD_IMAGE,
                "action", "Browser", "params", obj("url", AD_PAGE, "title", "广告").toString()))));
        b.on("UserPush.addxg", AccountCommands::addXg);
        b.on("MobActivate.appStart", c -> {
            JsonObject row = new JsonObject();
            for (String k : new String[]{"appId", "sys", "sysVer", "udid", "mac", "idfa", "_sdid"}) {
                row.addProperty(k, c.str(k));
            }
            return c.store.insert("activation", "id", row);
        });
        // The latest version is a setting (system property standin.version, e.g. 2.2.0, numbered
        // 220 as the app numbers 2.1.0); the app offers it when it is newer than its own.
        b.on("Version.checkUpdate", c -> {
            String latest = System.getProperty("standin.version", "2.1.0");
            return obj("versionCode", Integer.parseInt(latest.replace(".", "")), "version", latest,
                    "url", "http://www.appsite.example/html/download.html", "desc", "");
        });
    }

    // ---------- accounts and sessions ----------

    private static JsonElement getSmsCode(Call c) throws Fail {
        String phone = phone(c);
        if ("register".equals(c.str("type")) && Users.byThird(c.store, "PHONE", phone) != null) {
            throw new Fail("err.logic.phoneUsed", "该手机号已注册，请直接登录");
        }
        String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
        c.store.table("sms").removeIf(r -> r.get("phone").getAsString().equals(phone));
        c.store.insert("sms", "id", obj("phone", phone, "code", code, "type", c.str("type")));
        Backend.LOG.info("SMS code for " + phone + ": " + code);
        return obj("phone", phone);
    }

    private static JsonElement checkSmsCode(Call c) throws Fail {
        String phone = phone(c);
        takeCode(c, phone, c.need("code"));
        JsonObject me = c.user();
        if (me != null) {
            bindPhone(c, me, phone);
            if ("U".equals(me.get("sex").getAsString())) me.addProperty("sex", "M");
            return Users.view(me);
        }
        return obj("phone", phone);
    }

    /**
     * Sign-in or registration. QQ/SINA/WEIXIN: the third id signs in, a new one makes an account.
     * PHONE: ref=register takes the SMS code and a password for a new phone; otherwise the password,
     * or else the SMS code (which also registers a new phone). A new account takes over the
     * device's sdid user when there is one.
     */
    private static JsonElement login(Call c) throws Fail {
        String type = c.need("thirdType").toUpperCase();
        String thirdId = c.need("thirdId");
        boolean register = "register".equals(c.str("ref"));
        JsonObject u = Users.byThird(c.store, type, thirdId);
        boolean created = false;
        switch (type) {
            case "QQ", "SINA", "WEIXIN" -> {
                if (u == null) {
                    u = newAccount(c, type, thirdId);
                    created = true;
                }
            }
            case "PHONE" -> {
                String pwd = c.str("passWord");
                if (register) {
                    if (u != null) throw new Fail("err.logic.phoneUsed", "该手机号已注册，请直接登录");
                    if (pwd.isEmpty()) throw new Fail("err.param.passWord", "请设置密码");
                    takeCode(c, thirdId, c.str("smsCode"));
                    u = newAccount(c, type, thirdId);
                    created = true;
                    u.addProperty("password", pwd);
                } else if (!pwd.isEmpty()) {
                    if (u == null) throw new Fail("err.logic.userNotExist", "该手机号尚未注册");
                    if (!pwd.equals(u.get("password").getAsString())) {
                        throw new Fail("err.logic.password", "手机号或密码错误");
                    }
                } else {
                    takeCode(c, thirdId, c.str("smsCode"));
                    if (u == null) {
                        u = newAccount(c, type, thirdId);
                        created = true;
                    }
                }
                u.addProperty("phone", thirdId);
            }
            default -> throw new Fail("err.param.thirdType", "不支持的登录方式");
        }
        if (!c.str("sdid").isEmpty()) u.addProperty("sdid", c.str("sdid"));
        u.addProperty("loginTime", Store.now());
        String spssid = c.store.login(u);

        boolean unknownSex = !"F".equals(u.get("sex").getAsString()) && !"M".equals(u.get("sex").getAsString());
        JsonObject setting = obj("chooseSex", unknownSex,
                "chooseTip", "选择你的身份，女生可以发布秘密和日记，男生需要绑定手机号",
                "promiseTip", "我保证文明交流，不骚扰女生",
                "phoneTip", "绑定手机号后即可使用");
        JsonObject res = obj("SPSSID", spssid, "isLogin", true, "isSDIDUsed", false);
        res.add("setting", setting);
        c.ext.add("login", Users.loginInfo(u, spssid, created));
        return res;
    }

    /**
     * The session's user; without one, the account last signed in on the device of the sdid (signed
     * in again), or else the device user of the sdid (made on first use): a session for browsing
     * that does not count as signed in, with browsing allowed.
     */
    private static JsonElement loginInfo(Call c) throws Fail {
        JsonObject u = c.user();
        String spssid = c.str("SPSSID");
        if (u == null) {
            String sdid = c.str("sdid").isEmpty() ? c.str("_sdid") : c.str("sdid");
            if (sdid.isEmpty()) throw new Fail("err.auth.loginNeed", "请先登录");
            u = boundUser(c, sdid);
            if (u == null) u = deviceUser(c, sdid);
            if (u == null) {
                u = Users.create(c.store, "SDID", sdid);
                u.addProperty("sdid", sdid);
            }
            spssid = c.store.login(u);
        }
        u.addProperty("loginTime", Store.now());
        JsonObject info = Users.loginInfo(u, spssid, false);
        boolean device = "SDID".equals(u.get("thirdType").getAsString());
        if (device) {
            info.addProperty("isLogin", false);
            info.addProperty("isSDIDUsed", false);
            info.addProperty("showBrowsing", true);
        }
        c.ext.add("login", info);
        c.ext.add("userSnsUsers", u.get("sns").deepCopy());
        return obj("SPSSID", spssid, "isLogin", !device, "isSDIDUsed", false);
    }

    /** The account (not a device user) that signed in last on the device of the sdid, or null. */
    private static JsonObject boundUser(Call c, String sdid) {
        JsonObject found = null;
        for (JsonObject u : c.store.table(Users.TABLE)) {
            if (!"SDID".equals(u.get("thirdType").getAsString()) && sdid.equals(u.get("sdid").getAsString())
                    && (found == null || u.get("loginTime").getAsLong() > found.get("loginTime").getAsLong())) {
                found = u;
            }
        }
        return found;
    }

    private static JsonObject newAccount(Call c, String type, String thirdId) {
        JsonObject device = c.str("sdid").isEmpty() ? null : deviceUser(c, c.str("sdid"));
        if (device == null) return Users.create(c.store, type, thirdId);
        device.addProperty("thirdType", type);
        Users.addThird(device, type, thirdId);
        return device;
    }

    private static JsonObject deviceUser(Call c, String sdid) {
        for (JsonObject u : c.store.table(Users.TABLE)) {
            if ("SDID".equals(u.get("thirdType").getAsString()) && sdid.equals(u.get("sdid").getAsString())) return u;
        }
        return null;
    }

    private static void bindPhone(Call c, JsonObject me, String phone) throws Fail {
        JsonObject owner = Users.byThird(c.store, "PHONE", phone);
        if (owner == me) return;
        if (owner != null) throw new Fail("err.logic.binded", "该手机号已绑定其他账号");
        Users.addThird(me, "PHONE", phone);
        me.addProperty("phone", phone);
    }

    private static String phone(Call c) throws Fail {
        String phone = c.need("phone").trim();
        if (!phone.matches("\\d{11}")) throw new Fail("err.param.phone", "手机号码不正确");
        return phone;
    }

    private static void takeCode(Call c, String phone, String code) throws Fail {
        boolean ok = c.store.table("sms").removeIf(r -> r.get("phone").getAsString().equals(phone)
                && r.get("code").getAsString().equals(code.trim())
                && Store.now() - r.get("createTime").getAsLong() <= SMS_CODE_LIFE);
        if (!ok) throw new Fail("err.logic.smsCode", "验证码不正确或已过期");
    }

    // ---------- profile ----------

    private static JsonElement modify(Call c) throws Fail {
        JsonObject me = c.me();
        String nick = c.str("nickName").trim();
        if (!nick.isEmpty()) me.addProperty("nickName", nick);
        if (!c.str("headImageSign").isEmpty()) me.addProperty("headImageSign", c.str("headImageSign"));
        return Users.view(me);
    }

    /** Recommended users: the talents (talent > 0), most talented first, from offset, at most limit. */
    private static JsonElement talents(Call c) {
        JsonObject me = c.user();
        List<JsonObject> all = c.store.where(Users.TABLE, u -> u.get("talent").getAsInt() > 0 && u != me);
        all.sort((a, b) -> b.get("talent").getAsInt() - a.get("talent").getAsInt());
        int from = Math.min(Math.max(c.num("offset"), 0), all.size());
        int to = Math.min(from + c.num("limit", 20), all.size());
        JsonObject res = Store.list(views(all.subList(from, to)));
        res.addProperty("count", all.size());
        return res;
    }

    private static JsonElement position(Call c) throws Fail {
        JsonObject me = c.me();
        try {
            me.addProperty("longitude", Double.parseDouble(c.need("longtitude")));
            me.addProperty("latitude", Double.parseDouble(c.need("latitude")));
        } catch (NumberFormatException e) {
            throw new Fail("err.param.position", "位置不正确");
        }
        me.addProperty("positionTime", Store.now());
        return obj("longitude", me.get("longitude"), "latitude", me.get("latitude"));
    }

    private static JsonElement setSex(Call c) throws Fail {
        admin(c);
        String sex = c.need("sex");
        if (!sex.matches("[MFU]")) throw new Fail("err.param.sex", "性别不正确");
        JsonObject u = user(c, c.num("userId"));
        u.addProperty("sex", sex);
        return Users.view(u);
    }

    private static JsonElement ban(Call c) throws Fail {
        admin(c);
        JsonObject u = user(c, c.num("userId"));
        u.addProperty("banPostTime", Store.now() + BAN_TIME);
        return Users.view(u);
    }

    private static JsonObject userDetail(Call c, JsonObject u) {
        Users.putExt(c, u);
        JsonObject d = Users.detail(c.store, u);
        FriendCommands.putVisitors(c, d);
        return d;
    }

    private static JsonElement multiUser(Call c) {
        List<JsonObject> found = new ArrayList<>();
        for (String id : c.str("userIds").split(",")) {
            JsonObject u = Users.find(c.store, id.trim());
            if (u == null) continue;
            Users.putExt(c, u);
            found.add(u);
        }
        return Store.list(views(found));
    }

    // ---------- settings ----------

    private static JsonElement getSettings(Call c) throws Fail {
        int me = c.myId();
        JsonArray res = new JsonArray();
        for (JsonObject s : c.store.where("setting", s -> s.get("ownerUserId").getAsInt() == me)) {
            res.add(obj("type", s.get("type"), "settings", s.get("settings")));
        }
        return res;
    }

    private static JsonElement setSetting(Call c) throws Fail {
        JsonObject me = c.me();
        int id = me.get("userId").getAsInt();
        String type = c.need("type");
        String value = "1".equals(c.str("settings")) ? "1" : "0";
        List<JsonObject> rows = c.store.where("setting", s -> s.get("ownerUserId").getAsInt() == id
                && s.get("type").getAsString().equals(type));
        if (rows.isEmpty()) {
            c.store.insert("setting", "id", obj("ownerUserId", id, "type", type, "settings", value));
        } else {
            rows.get(0).addProperty("settings", value);
        }
        if ("antiHarass".equals(type)) me.addProperty("antiHarass", value);
        return obj("type", type, "settings", Integer.parseInt(value));
    }

    // ---------- feature quiz ----------

    private static JsonElement questions(Call c) {
        JsonArray all = Users.questions();
        int n = Math.min(c.num("n", all.size()), all.size());
        JsonArray datas = new JsonArray();
        for (int i = 0; i < n; i++) datas.add(all.get(i));
        JsonObject res = new JsonObject();
        res.add("datas", datas);
        res.addProperty("count", datas.size());
        return res;
    }

    /** Keeps the user's answers (table "answer") and sets featureX and tags from the chosen options. */
    private static JsonElement addAnswer(Call c) throws Fail {
        JsonObject me = c.me();
        int id = me.get("userId").getAsInt();
        JsonArray answers;
        try {
            answers = JsonParser.parseString(c.need("answers")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Fail("err.param.answers", "答案格式不正确");
        }
        JsonArray features = new JsonArray();
        JsonArray tags = new JsonArray();
        c.store.table("answer").removeIf(r -> r.get("ownerUserId").getAsInt() == id);
        for (JsonElement e : answers) {
            JsonObject a = e.getAsJsonObject();
            JsonObject option = a.has("answerId") ? Users.option(a.get("answerId").getAsString()) : null;
            if (option == null) continue;
            c.store.insert("answer", "id", obj("ownerUserId", id, "questionId", a.get("questionId"),
                    "answerId", option.get("id"), "feature", option.get("feature"), "color", option.get("color")));
            features.add(obj("feature", option.get("feature"), "color", option.get("color"), "iconSign", ""));
            tags.add(option.get("feature"));
        }
        if (features.size() == 0) throw new Fail("err.param.answers", "请先答题");
        me.add("featureX", features);
        me.add("tags", tags);
        JsonObject res = new JsonObject();
        res.add("featureX", features.deepCopy());
        return res;
    }

    // ---------- uploads ----------

    /** Stores the uploaded image (field "image") where PosterUtil.genImageUrl looks for its sign. */
    private static JsonElement addImage(Call c) throws Fail {
        JsonObject me = c.me();
        byte[] data = upload(c);
        JsonObject row = c.store.insert("image", "id", obj("ownerUserId", me.get("userId")));
        String sign = "img" + row.get("id").getAsString() + "-" + token() + ext(c, ".jpg");
        row.addProperty("sign", sign);
        c.store.putFile(CDN + "/image/" + sign, data);
        return obj("sign", sign);
    }

    /** Stores a voice for the girl-right application (table "sound"); the application is then under review. */
    private static JsonElement addSound(Call c) throws Fail {
        JsonObject me = c.me();
        byte[] data = upload(c);
        JsonObject row = c.store.insert("sound", "id", obj("ownerUserId", me.get("userId"),
                "sentenceId", c.str("sentenceId"), "type", c.str("type")));
        String sign = "snd" + row.get("id").getAsString() + "-" + token() + ext(c, ".amr");
        row.addProperty("sign", sign);
        c.store.putFile(CDN + "/audio/" + sign, data);
        me.addProperty("rightStatus", "N");
        return obj("sign", sign);
    }

    /** The sentences to read, and the latest voice another user sent as the sample to hear. */
    private static JsonElement soundInfo(Call c) {
        JsonObject me = c.user();
        JsonArray sentences = new JsonArray();
        for (String[] s : SENTENCES) sentences.add(obj("id", s[0], "type", s[1], "content", s[2]));
        JsonObject res = new JsonObject();
        res.add("sentences", sentences);
        String sign = "";
        String owner = "";
        for (JsonObject s : c.store.table("sound")) {
            if (me == null || s.get("ownerUserId").getAsInt() != me.get("userId").getAsInt()) {
                sign = s.get("sign").getAsString();
                owner = s.get("ownerUserId").getAsString();
                Users.putExt(c, Users.find(c.store, owner));
                break;
            }
        }
        res.addProperty("recAudioSign", sign);
        res.addProperty("ownerUserId", owner);
        return res;
    }

    private static byte[] upload(Call c) throws Fail {
        byte[] data = c.files.get("image");
        if (data == null || data.length == 0) throw new Fail("err.param.image", "没有收到文件");
        return data;
    }

    private static String ext(Call c, String dflt) {
        String name = c.fileNames.getOrDefault("image", "");
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot).toLowerCase();
        return ext.matches("\\.[a-z0-9]{1,5}") ? ext : dflt;
    }

    private static String token() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    // ---------- chat permission, blocks, reports ----------

    private static JsonElement checkAuth(Call c) throws Fail {
        int me = c.myId();
        JsonObject other = user(c, c.num("receiverId"));
        int otherId = other.get("userId").getAsInt();
        boolean mine = Users.blocks(c.store, me, otherId);
        boolean theirs = Users.blocks(c.store, otherId, me);
        if (mine && theirs) throw new Fail("err.letter.bothBlackBlock", "你们已互相拉黑");
        if (mine) throw new Fail("err.letter.blackBlock", "对方在你的黑名单中");
        if (theirs) throw new Fail("err.letter.blackBlocked", "你在对方的黑名单中");
        Users.putExt(c, other);
        return obj("receiverId", otherId);
    }

    private static JsonElement addBlack(Call c) throws Fail {
        int me = c.myId();
        int other = user(c, c.num("otherUserId")).get("userId").getAsInt();
        if (other == me) throw new Fail("err.param.otherUserId", "不能拉黑自己");
        if (!Users.blocks(c.store, me, other)) {
            c.store.insert("black", "id", obj("ownerUserId", me, "otherUserId", other, "type", c.str("type")));
        }
        return obj("ownerUserId", me, "otherUserId", other);
    }

    private static JsonElement clearBlack(Call c) throws Fail {
        int me = c.myId();
        int other = c.num("otherUserId");
        c.store.table("black").removeIf(b -> b.get("ownerUserId").getAsInt() == me
                && b.get("otherUserId").getAsInt() == other);
        return obj("ownerUserId", me, "otherUserId", other);
    }

    private static JsonElement prosecute(Call c) throws Fail {
        int me = c.myId();
        JsonObject row = obj("ownerUserId", me, "targetId", c.need("targetId"), "targetType", c.str("targetType"),
                "reportType", c.need("reportType"), "targetOwnerUserId", c.str("targetOwnerUserId"));
        return c.store.insert("prosecute", "id", row);
    }

    // ---------- services ----------

    private static JsonElement addXg(Call c) throws Fail {
        int me = c.myId();
        c.store.table("push").removeIf(r -> r.get("userId").getAsInt() == me);
        return c.store.insert("push", "id", obj("userId", me, "xgToken", c.str("xgToken"),
                "xgTags", c.str("xgTags"), "deviceType", c.str("deviceType"), "version", c.str("version")));
    }

    private static String adImageUrl() {
        return "https://" + CDN + "/image/" + AD_IMAGE;
    }

    /** A placeholder image (banner, cover) filled with one colour. */
    static byte[] placeholderPng(int width, int height, int rgb) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        return png(img);
    }

    /** The image as PNG bytes. */
    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A small HTML page with the title as its heading and the text below. */
    static byte[] page(String title, String text) {
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>\n";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    // ---------- small helpers ----------

    private static void admin(Call c) throws Fail {
        if (!Users.isAdmin(c.me())) throw new Fail("err.auth.noRight", "没有权限");
    }

    private static JsonObject user(Call c, int userId) throws Fail {
        JsonObject u = Users.find(c.store, userId);
        if (u == null) throw new Fail("err.user.notExist", "用户不存在");
        return u;
    }

    private static List<JsonObject> views(List<JsonObject> rows) {
        return rows.stream().map(Users::view).collect(Collectors.toList());
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) a.add(v);
        return a;
    }

    /** A JSON object from key, value pairs (values: JsonElement, String, Number or Boolean). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e.deepCopy());
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean bo) o.addProperty(k, bo);
            else o.addProperty(k, String.valueOf(v));
        }
        return o;
    }
}
