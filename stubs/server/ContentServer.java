/*
 * Stand-in for the app's content server, which can't be had: a small working replacement on the
 * JDK's HTTP server. It decodes each request's reqpara (the app's request encoding, see
 * AppUtils.buildRequestUrl) and answers from the catalogue in catalog.json, computed: paging
 * (10 a page, allpage/allnum), the config of the app's channel, class and city filters, new/hot order, keyword search, detail by id,
 * related by category. Sign-in (login, user info, binding, session check) and pay (order, result)
 * are plain stand-ins kept in memory; the pay result answers unpaid unless a test's own call sets
 * it. It also serves the web pages (webdir), the media files, the update APK and the placeholder
 * pictures the data names, all generated.
 *
 * Start: java server.ContentServer [port] (the README gives the Maven command). The AES key is the
 * app's R.string.aeskey, read from src/main/res/values/strings.xml unless -Daeskey is given.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ContentServer {
    private static final int PAGE_SIZE = 10;
    private static final String IV = "1979081541142009";
    private static boolean paid;

    private final HttpServer http;
    private final JsonObject data;
    private final String key;
    private final String base;
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private int nextUserId = 10001;

    public static void main(String[] args) throws Exception {
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("content server on port " + server.getPort());
    }

    public static ContentServer start(int port) throws IOException {
        return new ContentServer(port);
    }

    /** For tests only: whether the pay result answers paid. */
    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    private ContentServer(int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                ContentServer.class.getResourceAsStream("catalog.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("userid").getAsInt(), user.getAsJsonObject());
        }
        key = System.getProperty("aeskey", readAppKey());
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + http.getAddress().getPort();
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api", this::api);
        http.createContext("/web/", this::web);
        http.createContext("/pic/", this::picture);
        http.createContext("/media/", exchange -> sendRanged(exchange, tone(exchange.getRequestURI().getPath()), "audio/wav"));
        http.createContext("/download/", exchange -> sendRanged(exchange, apk(), "application/vnd.android.package-archive"));
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static String readAppKey() {
        try {
            String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<string name=\"aeskey\">([^<]+)</string>").matcher(strings);
            return m.find() ? m.group(1) : "";
        } catch (IOException e) {
            return "";
        }
    }

    // ---------- requests ----------

    /** reqpara is URL-encoded Base64 of the hex text of the AES/CBC encrypted query. */
    private Map<String, String> decode(String query) throws Exception {
        String reqpara = parseQuery(query).get("reqpara");
        String hex = new String(Base64.getMimeDecoder().decode(reqpara), StandardCharsets.UTF_8);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(IV.getBytes()));
        return parseQuery(new String(cipher.doFinal(bytes), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private void api(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            Map<String, String> p = decode(exchange.getRequestURI().getRawQuery());
            answer = answer(p);
            if (answer == null) {
                status = 404;
                answer = "";
            }
        } catch (Exception e) {
            status = 400;
            answer = "";
        }
        send(exchange, status, answer.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    private synchronized String answer(Map<String, String> p) {
        String act = p.getOrDefault("act", "");
        int page = Math.max(1, num(p.get("page")));
        int order = num(p.get("order"));
        int classId = num(p.get("classid"));
        String keyword = p.getOrDefault("keyword", "");
        switch (act) {
            case "config": {
                // the ad and update config of the app's channel (qudao), else the default one
                JsonObject configs = data.getAsJsonObject("config");
                String channel = configs.has(p.getOrDefault("qudao", "")) ? p.get("qudao") : "default";
                return configs.get(channel).getAsString().replace("http://localhost:8090", base);
            }
            case "videos":
                return paged(sorted(filter(list("videos"), classId, keyword), order), page, this::video);
            case "songs":
                return paged(sorted(filter(list("songs"), classId, keyword), order), page, this::song);
            case "albums":
                return paged(sorted(filter(list("albums"), classId, keyword), order), page, this::album);
            case "artists":
                return paged(sorted(filter(list("artists"), classId, keyword), order), page, this::artist);
            case "cates":
                return paged(filter(list("genres"), 0, keyword), page, this::genre);
            case "theatres": {
                List<JsonObject> theatres = new ArrayList<>();
                for (JsonObject t : list("theatres")) {
                    if (num(p.get("cityid")) == 0 || t.get("pid").getAsInt() == num(p.get("cityid"))) {
                        theatres.add(t);
                    }
                }
                return paged(theatres, page, this::theatre);
            }
            case "search":
                return paged(sorted(filter(list("1".equals(p.get("type")) ? "videos" : "songs"), 0, keyword), order), page,
                        "1".equals(p.get("type")) ? this::video : this::song);
            case "classtags":
            case "citytags": {
                JsonArray tags = new JsonArray();
                for (JsonObject g : list(act.equals("citytags") ? "cities" : "genres")) {
                    JsonObject tag = new JsonObject();
                    tag.addProperty("id", g.get("id").getAsInt());
                    tag.addProperty("name", g.get("name").getAsString());
                    tags.add(tag);
                }
                return content(tags);
            }
            case "hotsearch": {
                JsonArray words = new JsonArray();
                int i = 1;
                for (JsonElement w : data.getAsJsonArray("hotwords")) {
                    JsonObject word = new JsonObject();
                    word.addProperty("id", i++);
                    word.addProperty("keyword", w.getAsString());
                    word.addProperty("showtime", 1);
                    words.add(word);
                }
                return content(words);
            }
            case "artistintro": {
                JsonObject a = byId("artists", num(p.get("id")));
                return text(a == null ? "" : a.get("desc").getAsString());
            }
            case "artistsongs":
                return content(map(where("songs", "artist", num(p.get("id"))), this::song));
            case "artistalbums":
                return content(map(where("albums", "artist", num(p.get("id"))), this::album));
            case "albuminfo": {
                JsonObject a = byId("albums", num(p.get("sid")));
                return a == null ? error("no such album") : content(map(List.of(a), this::album));
            }
            case "albumsongs":
                return content(map(where("songs", "album", num(p.get("sid"))), this::song));
            case "content": {
                JsonObject s = byId("songs", num(p.get("id")));
                return text(s == null ? "" : s.get("text").getAsString());
            }
            case "recommend": {
                List<JsonObject> songs = sorted(list("songs"), 1);
                return content(map(songs.subList(0, 1), this::song));
            }
            case "videodetail": {
                JsonObject v = byId("videos", num(p.get("id")));
                return v == null ? error("no such video") : content(map(List.of(v), this::video));
            }
            case "related":
                return content(map(where("videos", "cateid", num(p.get("cateid"))), this::video));
            default:
                return account(act, p);
        }
    }

    // ---------- sign-in and pay: plain stand-ins ----------

    private String account(String act, Map<String, String> p) {
        int userId = num(p.get("userid"));
        JsonObject user = users.get(userId);
        switch (act) {
            case "checkuser":
                return user == null ? userId + ";N" : userId + ";Y;" + token(userId);
            case "qqlogin":
                return login("qqid", p.get("openid"), "qqname", p.get("nickname"), p.get("headimg")).toString();
            case "wxlogin":
                return login("openid", p.get("code"), "wxname", "微信用户", "").toString();
            case "userinfo":
                return user == null ? "{\"userid\":0}" : user.toString();
            case "bindqq":
                return bind(user, "qqid", p.get("openid"), "qqname", p.get("nickname"));
            case "bindwx": {
                JsonObject answer = new JsonObject();
                answer.addProperty("result", bind(user, "openid", p.get("code"), "wxname", "微信用户"));
                answer.addProperty("wxname", "微信用户");
                return answer.toString();
            }
            case "payorder":
                return order(p);
            case "payresult": {
                JsonObject order = orders.get(p.get("outtradeno"));
                if (!paid || order == null || user == null) {
                    return "";
                }
                user.addProperty("isvip", 1);
                user.addProperty("vipdate", "2099-12-31");
                return user.toString();
            }
            default:
                return null;
        }
    }

    private static String token(int userId) {
        return Integer.toHexString(("norvino" + userId).hashCode());
    }

    private JsonObject findUser(String field, String value) {
        for (JsonObject u : users.values()) {
            if (value != null && value.equals(u.get(field).getAsString())) {
                return u;
            }
        }
        return null;
    }

    private JsonObject login(String idField, String id, String nameField, String name, String headimg) {
        if (id == null || id.isEmpty()) {
            JsonObject none = new JsonObject();
            none.addProperty("userid", 0);
            return none;
        }
        JsonObject user = findUser(idField, id);
        if (user == null) {
            user = new JsonObject();
            int userId = nextUserId++;
            user.addProperty("userid", userId);
            for (String f : new String[]{"mobile", "qqid", "qqname", "openid", "wxname", "qianming", "userposition", "idprefix", "vipdate"}) {
                user.addProperty(f, "");
            }
            user.addProperty("mycoin", 0);
            user.addProperty("isvip", 0);
            user.addProperty(idField, id);
            users.put(userId, user);
        }
        user.addProperty(nameField, name);
        user.addProperty("nickname", name);
        user.addProperty("headimg", headimg == null ? "" : headimg);
        return user;
    }

    private String bind(JsonObject user, String idField, String id, String nameField, String name) {
        if (user == null || id == null || id.isEmpty()) {
            return "f";
        }
        JsonObject other = findUser(idField, id);
        if (other != null && other != user) {
            return "e";
        }
        user.addProperty(idField, id);
        user.addProperty(nameField, name);
        return "s";
    }

    private String order(Map<String, String> p) {
        if (!users.containsKey(num(p.get("userid")))) {
            return null;
        }
        String outTradeNo = p.getOrDefault("outtradeno", "");
        JsonObject order = new JsonObject();
        order.addProperty("code", p.get("code"));
        order.addProperty("amount", p.get("amount"));
        orders.put(outTradeNo, order);
        if ("2".equals(p.get("paytype"))) {
            JsonObject wx = new JsonObject();
            wx.addProperty("appId", "wx0000000000000000");
            wx.addProperty("partnerId", "1900000000");
            wx.addProperty("prepayId", "wx" + outTradeNo);
            wx.addProperty("packageValue", "Sign=WXPay");
            wx.addProperty("nonceStr", Integer.toHexString(outTradeNo.hashCode()));
            wx.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.addProperty("sign", Integer.toHexString((outTradeNo + p.get("amount")).hashCode()));
            wx.addProperty("result", "SUCCESS");
            return wx.toString();
        }
        return "out_trade_no=" + outTradeNo + "&total_amount=" + p.get("amount") + "&subject=VIP" + p.get("code")
                + "&sign=" + Integer.toHexString((outTradeNo + p.get("amount")).hashCode());
    }

    // ---------- catalogue ----------

    private List<JsonObject> list(String name) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) {
            items.add(e.getAsJsonObject());
        }
        return items;
    }

    private JsonObject byId(String name, int id) {
        for (JsonObject o : list(name)) {
            if (o.get("id").getAsInt() == id) {
                return o;
            }
        }
        return null;
    }

    private List<JsonObject> where(String name, String field, int value) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject o : list(name)) {
            if (o.get(field).getAsInt() == value) {
                items.add(o);
            }
        }
        return items;
    }

    /** Class filter on cateid (0: all) and keyword in the name, title or category. */
    private List<JsonObject> filter(List<JsonObject> items, int classId, String keyword) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : items) {
            if (classId != 0 && (!o.has("cateid") || o.get("cateid").getAsInt() != classId)) {
                continue;
            }
            String words = (o.has("title") ? o.get("title").getAsString() : o.get("name").getAsString())
                    + (o.has("cateid") ? genreName(o.get("cateid").getAsInt()) : "");
            if (!keyword.isEmpty() && !words.contains(keyword)) {
                continue;
            }
            result.add(o);
        }
        return result;
    }

    /** order 1: most played first; otherwise newest (latest oprtime, then highest id) first. */
    private static List<JsonObject> sorted(List<JsonObject> items, int order) {
        List<JsonObject> result = new ArrayList<>(items);
        Comparator<JsonObject> newest = Comparator.comparing((JsonObject o) -> o.has("oprtime") ? o.get("oprtime").getAsString() : "")
                .thenComparing(o -> o.get("id").getAsInt());
        Comparator<JsonObject> hottest = Comparator.comparing((JsonObject o) -> o.has("playcount") ? o.get("playcount").getAsInt() : 0);
        result.sort((order == 1 ? hottest : newest).reversed());
        return result;
    }

    private interface Shape {
        JsonObject of(JsonObject o);
    }

    private String paged(List<JsonObject> items, int page, Shape shape) {
        int from = Math.min((page - 1) * PAGE_SIZE, items.size());
        JsonObject answer = new JsonObject();
        answer.addProperty("allpage", Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        answer.addProperty("allnum", items.size());
        answer.add("content", map(items.subList(from, Math.min(from + PAGE_SIZE, items.size())), shape));
        return answer.toString();
    }

    private static JsonArray map(List<JsonObject> items, Shape shape) {
        JsonArray array = new JsonArray();
        for (JsonObject o : items) {
            array.add(shape.of(o));
        }
        return array;
    }

    private static String content(JsonArray array) {
        JsonObject answer = new JsonObject();
        answer.add("content", array);
        return answer.toString();
    }

    /** A refused request: an error reply, with no content. */
    private static String error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer.toString();
    }

    private static String text(String html) {
        JsonObject answer = new JsonObject();
        answer.addProperty("content", html);
        return answer.toString();
    }

    private String genreName(int id) {
        JsonObject g = byId("genres", id);
        return g == null ? "" : g.get("name").getAsString();
    }

    private String pic(String name) {
        return base + "/pic/" + name + ".png";
    }

    private JsonObject song(JsonObject s) {
        JsonObject album = byId("albums", s.get("album").getAsInt());
        JsonObject o = new JsonObject();
        o.addProperty("song_id", s.get("id").getAsString());
        o.addProperty("title", s.get("title").getAsString());
        o.addProperty("pic", pic("album_" + album.get("id").getAsInt()));
        o.addProperty("path", base + "/media/song_" + s.get("id").getAsInt() + ".wav");
        o.addProperty("duration", s.get("duration").getAsString());
        o.addProperty("playcount", s.get("playcount").getAsInt());
        o.addProperty("lrc", s.get("text").getAsString());
        o.addProperty("oprtime", s.get("oprtime").getAsString());
        o.addProperty("album_id", album.get("id").getAsString());
        o.addProperty("album_title", album.get("title").getAsString());
        o.addProperty("cateid", s.get("cateid").getAsInt());
        o.addProperty("catename", genreName(s.get("cateid").getAsInt()));
        o.addProperty("coin", s.get("coin").getAsInt());
        return o;
    }

    private JsonObject video(JsonObject v) {
        JsonObject o = new JsonObject();
        o.addProperty("song_id", v.get("id").getAsString());
        o.addProperty("title", v.get("title").getAsString());
        o.addProperty("pic", pic("video_" + v.get("id").getAsInt()));
        o.addProperty("path", base + "/media/video_" + v.get("id").getAsInt() + ".wav");
        o.addProperty("duration", v.get("duration").getAsString());
        o.addProperty("playcount", v.get("playcount").getAsInt());
        o.addProperty("lrc", v.get("desc").getAsString());
        o.addProperty("oprtime", v.get("oprtime").getAsString());
        o.addProperty("album_id", "0");
        o.addProperty("album_title", "");
        o.addProperty("cateid", v.get("cateid").getAsInt());
        o.addProperty("catename", genreName(v.get("cateid").getAsInt()));
        o.addProperty("coin", v.get("coin").getAsInt());
        return o;
    }

    private JsonObject album(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("listid", a.get("id").getAsString());
        o.addProperty("collectnum", String.valueOf(where("songs", "album", a.get("id").getAsInt()).size()));
        o.addProperty("title", a.get("title").getAsString());
        o.addProperty("pic_300", pic("album_" + a.get("id").getAsInt()));
        o.addProperty("catename", genreName(a.get("cateid").getAsInt()));
        o.addProperty("desc", a.get("desc").getAsString());
        return o;
    }

    private JsonObject artist(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.get("id").getAsInt());
        o.addProperty("name", a.get("name").getAsString());
        o.addProperty("pic", pic("artist_" + a.get("id").getAsInt()));
        o.addProperty("cateid", a.get("cateid").getAsInt());
        o.addProperty("catename", genreName(a.get("cateid").getAsInt()));
        o.addProperty("descdetail", a.get("desc").getAsString());
        return o;
    }

    private JsonObject genre(JsonObject g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.get("id").getAsInt());
        o.addProperty("name", g.get("name").getAsString());
        o.addProperty("pic", pic("genre_" + g.get("id").getAsInt()));
        o.addProperty("descdetail", g.get("desc").getAsString());
        return o;
    }

    private JsonObject theatre(JsonObject t) {
        JsonObject o = t.deepCopy();
        o.addProperty("province", byId("cities", t.get("pid").getAsInt()).get("name").getAsString());
        o.addProperty("pic", pic("theatre_" + t.get("id").getAsInt()));
        return o;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------- files ----------

    private void web(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/web/".length());
        Map<String, String> titles = Map.of("yhxy.html", "用户协议", "ystk.html", "隐私政策", "hyfw.html", "会员服务协议", "mianze.html", "免责声明");
        String title = titles.get(name);
        if (title == null) {
            send(exchange, 404, new byte[0], "text/html");
            return;
        }
        String page = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>本页为" + title + "。使用本应用即表示您同意本页内容。</p></body></html>";
        send(exchange, 200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** A solid placeholder picture whose colour follows its name. */
    private void picture(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.45f, 0.75f);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, out.toByteArray(), "image/png");
    }

    /** Two seconds of a tone whose pitch follows the file name, as 8 kHz 16-bit mono WAV. */
    private static byte[] tone(String name) {
        int rate = 8000, samples = rate * 2;
        double pitch = 220 + (name.hashCode() & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++) {
            writeShort(out, (int) (8000 * Math.sin(2 * Math.PI * pitch * i / rate)));
        }
        return out.toByteArray();
    }

    /** The update package: a file of the size an installer expects, with a fixed pattern. */
    private static byte[] apk() {
        byte[] bytes = new byte[256 * 1024];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        writeShort(out, v & 0xFFFF);
        writeShort(out, v >>> 16);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    /** Answers "Range: bytes=N-" with 206 and Content-Range, otherwise the whole body. */
    private static void sendRanged(HttpExchange exchange, byte[] body, String type) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        if (range != null && range.startsWith("bytes=")) {
            start = num(range.substring(6, range.indexOf('-')));
        }
        if (start > 0 && start < body.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            byte[] part = new byte[body.length - start];
            System.arraycopy(body, start, part, 0, part.length);
            send(exchange, 206, part, type);
        } else {
            send(exchange, 200, body, type);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
        exchange.close();
    }
}
