// Stand-in for the vendor's server, which cannot be had: a small HTTP server on 127.0.0.1 that
// answers every endpoint the app calls (paths in net/SdkConstants), working from its data folder
// (stubs/server/data: packs, error texts, app updates) and keeping what it is sent in a state
// folder. Sign-in is a plain stand-in that lets the app run. As a store it answers unpaid.
// Start: see stubs/server/README.md.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final Pattern LANG_FILE = Pattern.compile("(?:Data|root(?:_[A-Za-z0-9]+)?)_([A-Z]{2})\\.(?:bin|json)");

    private final File data;
    private final File state;
    private final HttpServer http;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> serials = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    public StubServer(int port, File data, File state) throws IOException {
        this.data = data;
        this.state = state;
        state.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public File stateDir() {
        return state;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File state = new File(args.length > 2 ? args[2] : "stubs/server/state");
        StubServer server = new StubServer(port, data, state).start();
        System.out.println("Stub server on http://127.0.0.1:" + server.port() + "/ (data " + data + ", state " + state + ")");
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // An access log, as a web server keeps one: each request's method and whole URL.
            Files.write(new File(state, "access.log").toPath(), (ex.getRequestMethod() + " " + ex.getRequestURI() + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (path.startsWith("/files/")) {
                file(ex, path.substring(7));
                return;
            }
            // A server in maintenance: while state/unavailable exists, every API call gets 503.
            if (new File(state, "unavailable").exists()) {
                send(ex, 503, "text/plain", "unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> files = new LinkedHashMap<>();
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                if (type != null && type.startsWith("multipart/form-data")) {
                    multipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
                } else {
                    p.putAll(query(new String(body, StandardCharsets.UTF_8)));
                }
            }
            String token = ex.getRequestHeaders().getFirst("token");
            JsonObject out;
            switch (path.replaceAll("/+$", "")) {
                case "/api/user/login": out = login(p); break;
                case "/api/user/info": out = userInfo(token); break;
                case "/api/user/code": out = sendCode(p); break;
                case "/api/user/password": out = resetPassword(p); break;
                case "/api/app/list": out = appList(p, ex.getRequestHeaders().getFirst("lang")); break;
                case "/api/app/update": out = update(p.get("AppID")); break;
                case "/api/product/languages": out = languages(); break;
                case "/api/product/member": out = member(); break;
                case "/api/feedback": out = feedback(p, files); break;
                case "/api/error/prompt": out = errorPrompt(p.get("errorCode"), p.get("language")); break;
                case "/api/lang": out = langReport(p.get("lang")); break;
                default:
                    send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception | Error e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- account ------------------------------------------------------------------------------

    /** Any non-empty account signs in; a password set through a reset must match. data = token. */
    private JsonObject login(Map<String, String> p) throws IOException {
        String account = p.getOrDefault("account", "");
        if (account.isEmpty()) return reply(4001, "account is empty");
        String set = props("accounts.properties").getProperty(account);
        if (set != null && !set.equals(p.get("password"))) return reply(4003, "wrong password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        if (p.containsKey("serialNumber")) serials.put(account, p.get("serialNumber"));
        JsonObject o = reply(200, "ok");
        o.addProperty("data", token);
        return o;
    }

    private JsonObject userInfo(String token) {
        String account = token == null ? null : tokens.get(token);
        if (account == null) return reply(401, "not signed in");
        JsonObject d = new JsonObject();
        d.addProperty("account", account);
        d.addProperty("email", account.contains("@") ? account : "");
        d.addProperty("phone", account.matches("\\+?[0-9]{5,}") ? account : "");
        d.addProperty("serialNumber", serials.getOrDefault(account, ""));
        JsonObject o = reply(200, "ok");
        o.add("data", d);
        return o;
    }

    /** Makes a 6-digit code and "mails" it: the text lands in state/mail/<account>.txt. */
    private JsonObject sendCode(Map<String, String> p) throws IOException {
        String account = p.getOrDefault("account", "");
        if (account.isEmpty()) return reply(4001, "account is empty");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(account, code);
        File mail = new File(state, "mail/" + account.replaceAll("[^A-Za-z0-9@._+-]", "_") + ".txt");
        mail.getParentFile().mkdirs();
        Files.write(mail.toPath(), code.getBytes(StandardCharsets.UTF_8));
        return reply(200, "code sent");
    }

    private JsonObject resetPassword(Map<String, String> p) throws IOException {
        String account = p.getOrDefault("account", "");
        String code = codes.get(account);
        if (code == null || !code.equals(p.get("vcode"))) return reply(4002, "wrong verification code");
        String pw = p.getOrDefault("newPassword", "");
        if (pw.isEmpty()) return reply(4004, "password is empty");
        codes.remove(account);
        Properties accounts = props("accounts.properties");
        accounts.setProperty(account, pw);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(state, "accounts.properties")), StandardCharsets.UTF_8)) {
            accounts.store(w, "accounts whose password was reset");
        }
        return reply(200, "password set");
    }

    // ---- store --------------------------------------------------------------------------------

    /** Categories of the packs in data/packs whose release state the channel (softState) takes. */
    private JsonObject appList(Map<String, String> p, String langHeader) throws IOException {
        String lang = p.getOrDefault("languageCode", langHeader == null || langHeader.isEmpty() ? "EN" : langHeader);
        int channel = parseInt(p.get("softState"), 1);
        Map<String, JsonObject> categories = new LinkedHashMap<>();
        for (File pack : packs()) {
            Properties info = packInfo(pack);
            if (parseInt(info.getProperty("state"), 1) > channel) continue;
            if (!isBasic(info) && !langs(pack).contains(lang)) continue;
            JsonObject cat = categories.computeIfAbsent(info.getProperty("classic"), c -> {
                JsonObject o = new JsonObject();
                o.addProperty("classic", c);
                o.addProperty("classic_en", info.getProperty("classic_en"));
                o.add("software", new JsonArray());
                return o;
            });
            String code = pack.getName();
            JsonObject s = new JsonObject();
            s.addProperty("softwareCode", code);
            for (String k : new String[]{"cnname", "enname", "twname"}) s.addProperty(k, info.getProperty(k, code));
            s.addProperty("version", Double.parseDouble(info.getProperty("version", "1.0")));
            s.addProperty("languageVersion", Double.parseDouble(info.getProperty("languageVersion", "1.0")));
            s.addProperty("languageCode", lang);
            s.addProperty("languagePath", "pack/" + code + "_Language_" + lang + ".7z");
            s.addProperty("size", (pack(pack, lang).length + 1023) / 1024 + "KB");
            s.addProperty("logoCn", "logo/" + code + ".png");
            s.addProperty("logoEn", "logo/" + code + ".png");
            s.addProperty("license", "");
            s.addProperty("chargeState", "0");
            cat.getAsJsonArray("software").add(s);
        }
        JsonArray arr = new JsonArray();
        categories.values().forEach(arr::add);
        JsonObject o = reply(200, "ok");
        o.add("data", arr);
        return o;
    }

    /** Software codes of the vehicle packs, as one comma list in data.code. */
    private JsonObject member() throws IOException {
        List<String> list = new ArrayList<>();
        for (File pack : packs()) if (!isBasic(packInfo(pack))) list.add(pack.getName());
        JsonObject d = new JsonObject();
        d.addProperty("code", String.join(",", list));
        JsonObject o = reply(200, "ok");
        o.add("data", d);
        return o;
    }

    /** Every language that a pack holds a Data_<L>.bin or root_*_<L>.json for, EN first. */
    private JsonObject languages() throws IOException {
        TreeSet<String> all = new TreeSet<>();
        for (File pack : packs()) all.addAll(langs(pack));
        JsonArray arr = new JsonArray();
        if (all.remove("EN")) arr.add("EN");
        all.forEach(arr::add);
        JsonObject o = reply(200, "ok");
        o.add("data", arr);
        return o;
    }

    private JsonObject langReport(String lang) throws IOException {
        JsonArray known = languages().getAsJsonArray("data");
        if (lang == null || !known.contains(new JsonPrimitive(lang))) return reply(4005, "language not supported");
        Files.write(new File(state, "language.txt").toPath(), lang.getBytes(StandardCharsets.UTF_8));
        return reply(200, "ok");
    }

    /** Highest <AppID>-<version>.apk in data/update/<AppID>/. */
    private JsonObject update(String appId) {
        File[] apks = appId == null ? null : new File(data, "update/" + appId).listFiles((d, n) -> n.startsWith(appId + "-") && n.endsWith(".apk"));
        if (apks == null || apks.length == 0) return reply(404, "no such app");
        String best = null;
        for (File f : apks) {
            String v = f.getName().substring(appId.length() + 1, f.getName().length() - 4);
            if (best == null || compare(v, best) > 0) best = v;
        }
        JsonObject app = new JsonObject();
        app.addProperty("versions", best);
        app.addProperty("path", "update/" + appId + "/" + appId + "-" + best + ".apk");
        JsonObject d = new JsonObject();
        d.add("app", app);
        JsonObject o = reply(200, "ok");
        o.add("data", d);
        return o;
    }

    /** Text of data/errors/<language>.properties, else EN. */
    private JsonObject errorPrompt(String code, String language) throws IOException {
        for (String l : new String[]{language, "EN"}) {
            File f = new File(data, "errors/" + l + ".properties");
            if (l == null || !f.isFile()) continue;
            String text = load(f).getProperty(String.valueOf(code));
            if (text != null) {
                JsonObject o = reply(200, "ok");
                o.addProperty("data", text);
                return o;
            }
        }
        return reply(404, "no prompt for error " + code);
    }

    /** Keeps the text parts and the files in state/feedback/<n>/. */
    private synchronized JsonObject feedback(Map<String, String> p, Map<String, byte[]> files) throws IOException {
        if (p.getOrDefault("problemDescription", "").isEmpty()) return reply(4006, "problem description is empty");
        File root = new File(state, "feedback");
        root.mkdirs();
        String[] done = root.list();
        File dir = new File(root, String.valueOf(done == null ? 1 : done.length + 1));
        dir.mkdirs();
        Properties fields = new Properties();
        fields.putAll(p);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "fields.properties")), StandardCharsets.UTF_8)) {
            fields.store(w, null);
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            Files.write(new File(dir, new File(f.getKey()).getName()).toPath(), f.getValue());
        }
        return reply(200, "feedback received");
    }

    // ---- files --------------------------------------------------------------------------------

    private void file(HttpExchange ex, String rel) throws IOException {
        byte[] body = null;
        Matcher m = Pattern.compile("pack/([A-Za-z0-9_]+)_Language_([A-Z]{2})\\.7z").matcher(rel);
        Matcher logo = Pattern.compile("logo/([A-Za-z0-9_]+)\\.png").matcher(rel);
        if (m.matches() && new File(data, "packs/" + m.group(1)).isDirectory()) {
            body = pack(new File(data, "packs/" + m.group(1)), m.group(2));
        } else if (logo.matches()) {
            File f = new File(data, "packs/" + logo.group(1) + "/logo.png");
            if (f.isFile()) body = Files.readAllBytes(f.toPath());
        } else if (rel.startsWith("update/") && !rel.contains("..")) {
            File f = new File(data, rel);
            if (f.isFile()) body = Files.readAllBytes(f.toPath());
        }
        if (body == null) send(ex, 404, "text/plain", ("no file " + rel).getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/octet-stream", body);
    }

    /**
     * The pack's tree (all but pack.properties and logo.png) as a 7z; of the language files
     * (Data_<L>.bin) a vehicle pack gives only those of the language asked for.
     */
    byte[] pack(File pack, String lang) throws IOException {
        boolean basic = isBasic(packInfo(pack));
        List<File> list = new ArrayList<>();
        walk(pack, list);
        SeekableInMemoryByteChannel ch = new SeekableInMemoryByteChannel();
        try (SevenZOutputFile out = new SevenZOutputFile(ch)) {
            for (File f : list) {
                String name = pack.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
                if (name.equals("pack.properties") || name.equals("logo.png")) continue;
                Matcher m = LANG_FILE.matcher(f.getName());
                if (!basic && f.isFile() && m.matches() && !m.group(1).equals(lang)) continue;
                SevenZArchiveEntry e = out.createArchiveEntry(f, name);
                out.putArchiveEntry(e);
                if (f.isFile()) out.write(Files.readAllBytes(f.toPath()));
                out.closeArchiveEntry();
            }
        }
        return Arrays.copyOf(ch.array(), (int) ch.size());
    }

    private static void walk(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        Arrays.sort(kids);
        for (File k : kids) {
            out.add(k);
            if (k.isDirectory()) walk(k, out);
        }
    }

    private List<File> packs() {
        File[] dirs = new File(data, "packs").listFiles(File::isDirectory);
        if (dirs == null) return new ArrayList<>();
        Arrays.sort(dirs);
        return Arrays.asList(dirs);
    }

    private TreeSet<String> langs(File pack) {
        List<File> list = new ArrayList<>();
        walk(pack, list);
        TreeSet<String> set = new TreeSet<>();
        for (File f : list) {
            Matcher m = LANG_FILE.matcher(f.getName());
            if (m.matches()) set.add(m.group(1));
        }
        return set;
    }

    private Properties packInfo(File pack) throws IOException {
        return load(new File(pack, "pack.properties"));
    }

    private static boolean isBasic(Properties info) {
        return info.getProperty("classic_en", "").contains("Basic");
    }

    // ---- helpers ------------------------------------------------------------------------------

    private Properties props(String name) throws IOException {
        File f = new File(state, name);
        return f.isFile() ? load(f) : new Properties();
    }

    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static JsonObject reply(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = parseInt(i < x.length ? x[i] : "0", 0) - parseInt(i < y.length ? y[i] : "0", 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            map.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Splits a multipart/form-data body: parts with a filename go to files, the rest to fields. */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] sep = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) files.put(file.group(1), value);
            else if (name.find()) fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
