// Part of the backend stand-in (see Backend): the CCP IM service, which can't be had. These are not app
// commands: the CCP SDK stand-in (stubs/sdk/.../voice/MessageRelay) sends them. Accounts are voip accounts
// (Users.ccpAccount, what CCP.querySubAccount answers). A message waits in table "imMessage" until its
// receiver's device has taken it in (IM.poll); message files are served from cdn.sample-app.example/im/.
// Also the chat's two downloadable emoji packs (SelfEmojiPanel), as zips of generated placeholder pictures.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Backend.Fail;

final class ImCommands {
    static final String TABLE = "imMessage";
    private static final String LOGINS = "imLogin";
    private static final String FILES = "cdn.sample-app.example/im/";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String EMOJI_STORE = "cdn.emojistore.example/download/emoji/";
    /**
     * First index of each pack in EmotionUtil.getEmojiId's numbering: U+E600-E613 give 600-619 (honey),
     * U+E650-E663 give 650-669 (clock); arrays emoji_code_honey / emoji_code_clock list e600..e613 / e650..e663.
     */
    static final int HONEY_FIRST = 600;
    static final int CLOCK_FIRST = 650;
    static final int PACK_SIZE = 20;

    private ImCommands() {
    }

    static void register(Backend b) {
        b.store.putFile(EMOJI_STORE + "honey.zip", emojiPack(HONEY_FIRST, 0f));
        b.store.putFile(EMOJI_STORE + "alarm.zip", emojiPack(CLOCK_FIRST, 0.5f));
        b.on("IM.connect", ImCommands::connect);
        b.on("IM.send", ImCommands::send);
        b.on("IM.poll", ImCommands::poll);
        b.on("IM.confirm", ImCommands::confirm);
    }

    /** A login of the account: a new token, which ends the token of its earlier login (that device is kicked off). */
    private static JsonElement connect(Call c) throws Fail {
        String account = c.need("account");
        JsonObject login = c.store.find(LOGINS, "account", account);
        if (login == null) {
            login = new JsonObject();
            login.addProperty("account", account);
            c.store.table(LOGINS).add(login);
        }
        login.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        JsonObject res = new JsonObject();
        res.addProperty("token", login.get("token").getAsString());
        return res;
    }

    /** The account whose current login the call's token is. */
    private static String account(Call c) throws Fail {
        String token = c.need("token");
        for (JsonObject login : c.store.table(LOGINS)) {
            if (token.equals(login.get("token").getAsString())) return login.get("account").getAsString();
        }
        throw new Fail("err.im.kickedOff", "This account has logged in on another device");
    }

    /**
     * A text (field message) or file (part "file", fields ext and chunked) message from the caller's account
     * to receiver; res is the stored message, with the server's dateCreated and, for a file, its fileUrl
     * (ending in "fileName=" and the file's name, which the app takes as the local name).
     */
    private static JsonElement send(Call c) throws Fail {
        JsonObject m = new JsonObject();
        m.addProperty("sender", account(c));
        m.addProperty("receiver", c.need("receiver"));
        String msgId = c.need("msgId");
        m.addProperty("msgId", msgId);
        m.addProperty("dateCreated", LocalDateTime.now().format(DATE));
        if (c.params.containsKey("userData")) m.addProperty("userData", c.str("userData"));
        byte[] file = c.files.get("file");
        if (file == null) {
            if (c.params.containsKey("message")) m.addProperty("message", c.str("message"));
        } else {
            String ext = c.str("ext");
            String name = ext.isEmpty() ? msgId : msgId + "." + ext;
            c.store.putFile(FILES + name, file);
            m.addProperty("fileUrl", "https://" + FILES + name + "?fileName=" + name);
            m.addProperty("ext", ext);
            m.addProperty("chunked", Boolean.parseBoolean(c.str("chunked")));
        }
        m.addProperty("delivered", false);
        m.addProperty("confirmed", false);
        return c.store.insert(TABLE, "seq", m);
    }

    /**
     * The messages waiting for the caller's account, oldest first. "after" is the highest seq its device has
     * taken in: those messages are delivered and not sent again.
     */
    private static JsonElement poll(Call c) throws Fail {
        String me = account(c);
        long after;
        try {
            after = Long.parseLong(c.str("after"));
        } catch (NumberFormatException e) {
            after = 0;
        }
        List<JsonObject> waiting = c.store.where(TABLE, m -> me.equals(m.get("receiver").getAsString())
                && !m.get("delivered").getAsBoolean());
        for (JsonObject m : waiting) {
            if (m.get("seq").getAsLong() <= after) m.addProperty("delivered", true);
        }
        waiting.removeIf(m -> m.get("delivered").getAsBoolean());
        waiting.sort(Comparator.comparingLong(m -> m.get("seq").getAsLong()));
        return Store.list(waiting);
    }

    /** Marks the caller's messages with these ids (msgIds, comma-separated) as confirmed. */
    private static JsonElement confirm(Call c) throws Fail {
        String me = account(c);
        List<String> ids = Arrays.asList(c.need("msgIds").split(","));
        List<JsonObject> mine = c.store.where(TABLE, m -> me.equals(m.get("receiver").getAsString())
                && ids.contains(m.get("msgId").getAsString()));
        if (mine.isEmpty()) throw new Fail("err.im.noMessage", "No such message");
        mine.forEach(m -> m.addProperty("confirmed", true));
        JsonObject res = new JsonObject();
        res.addProperty("count", mine.size());
        return res;
    }

    /**
     * A pack as EmotionUtil unzips it into its honey/ or clock/ folder: emoji_<n>.gif (what is sent) and
     * emoji_<n>_preview.png (the panel's picture) for each n of the pack, at the top of the zip.
     */
    private static byte[] emojiPack(int first, float hueShift) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < PACK_SIZE; i++) {
                int color = Color.HSBtoRGB(hueShift + (float) i / PACK_SIZE, 0.75f, 0.9f) & 0xFFFFFF;
                zip.putNextEntry(new ZipEntry("emoji_" + (first + i) + ".gif"));
                ImageIO.write(shape(i, 96, color), "gif", zip);
                zip.putNextEntry(new ZipEntry("emoji_" + (first + i) + "_preview.png"));
                ImageIO.write(shape(i, 64, color), "png", zip);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A solid shape (disc, square, diamond, triangle or ring, by i) of one colour on white. */
    private static BufferedImage shape(int i, int size, int color) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        double r = size * 0.4;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = x + 0.5 - size / 2.0;
                double dy = y + 0.5 - size / 2.0;
                double d = Math.hypot(dx, dy);
                boolean in = switch (i % 5) {
                    case 0 -> d <= r;
                    case 1 -> Math.abs(dx) <= r * 0.85 && Math.abs(dy) <= r * 0.85;
                    case 2 -> Math.abs(dx) + Math.abs(dy) <= r * 1.1;
                    case 3 -> dy <= r * 0.8 && dy >= -r && Math.abs(dx) <= (dy + r) * 0.6;
                    default -> d <= r && d >= r * 0.55;
                };
                img.setRGB(x, y, in ? color : 0xFFFFFF);
            }
        }
        return img;
    }
}
