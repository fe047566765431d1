// Stand-in for the app's backend server, which can't be had: it answers the app's API
// (https://www.sample-app.example/s/api, form or multipart POST with the command in field "cmd")
// from what the app stored in it, serves uploaded files back from https://cdn.sample-app.example,
// and the plain-HTTP pages and packs the app fetches. It runs on 127.0.0.1 inside the JVM that runs
// the app; that JVM resolves the hosts to 127.0.0.1 (stubs/backend/hosts) and trusts its
// certificate (README). State lives in memory (Store) for the life of the server.
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Logger;

public final class Backend {
    public static final Logger LOG = Logger.getLogger("standin");
    private static final String KEY = "standin.backend.servers";
    /** The loopback address it listens on; the hosts file of the app's JVM points there. */
    private static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    private static Backend current;

    /** One command: reads the call, changes the store, returns "res" (and may set "ext"). */
    public interface Command { JsonElement run(Call c) throws Fail; }

    /** A refused command: the envelope carries err, errMsg and errUserMsg. */
    public static final class Fail extends Exception {
        final String err;
        public Fail(String err, String userMsg) { super(userMsg); this.err = err; }
    }

    final Map<String, Command> commands = new HashMap<>();
    public final Store store = new Store();
    private final Object[] servers;

    private Backend(Object[] servers) { this.servers = servers; }

    /** Sets the answer to a command; the one it replaces. */
    public Command on(String cmd, Command command) { return commands.put(cmd, command); }

    /** Passes the command's own answer through edit before it goes out. */
    public void edit(String cmd, Consumer<JsonObject> edit) {
        Command real = commands.get(cmd);
        on(cmd, c -> {
            JsonElement res = real.run(c);
            edit.accept(res.getAsJsonObject());
            return res;
        });
    }

    /** The running stand-in, started on first use. */
    public static synchronized Backend get() {
        if (current == null) current = start();
        return current;
    }

    /** A fresh stand-in with an empty store (tests start from nothing). */
    public static synchronized Backend reset() {
        if (current != null) current.stop();
        current = start();
        return current;
    }

    private static Backend start() {
        try {
            // A server left by another class loader of this JVM (a second Robolectric sandbox) holds the ports.
            Object old = System.getProperties().get(KEY);
            if (old instanceof Object[]) for (Object s : (Object[]) old) ((HttpServer) s).stop(0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
            Backend b = new Backend(new Object[]{https, http});
            Commands.registerAll(b);
            https.createContext("/", b::handle);
            http.createContext("/", b::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            http.setExecutor(Executors.newCachedThreadPool());
            https.start();
            http.start();
            System.getProperties().put(KEY, b.servers);
            return b;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public void stop() {
        for (Object s : servers) ((HttpServer) s).stop(0);
        System.getProperties().remove(KEY, servers);
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore", "target/standin.p12");
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            if ("/s/api".equals(path) && "POST".equals(ex.getRequestMethod())) {
                api(ex);
                return;
            }
            byte[] file = store.file(host + path);
            if (file == null) file = store.file(path);
            if (file == null) {
                LOG.info("GET " + host + path + " -> 404");
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, Store.mime(path), file);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Call c;
        synchronized (store) {
            c = new Call(this, ex);
        }
        JsonObject out = new JsonObject();
        Command command = commands.get(c.cmd);
        synchronized (store) {
            try {
                if (command == null) throw new Fail("err.cmd.unknown", "Unknown command " + c.cmd);
                JsonElement res = command.run(c);
                out.addProperty("err", "ok");
                out.add("res", res);
                if (c.ext.size() > 0) out.add("ext", c.ext);
            } catch (Fail f) {
                out.addProperty("err", f.err);
                out.addProperty("errMsg", f.getMessage());
                out.addProperty("errUserMsg", f.getMessage());
            }
        }
        String json = new GsonBuilder().serializeNulls().create().toJson(out);
        if (!"IM.poll".equals(c.cmd)) LOG.info(c.cmd + " " + c.params + " -> " + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
