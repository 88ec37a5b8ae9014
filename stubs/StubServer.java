// Stand-in for the app's outside servers: the IPTV provider's Xtream Codes API and the M3U playlists
// it serves, and the app's own portal (/api/...). JDK only; every answer is computed from the request
// and the data file (stubs/catalog.txt, or -Dstubs.data=<file>). Alone: java stubs/StubServer.java [port] [dataFile]
// XC: /player_api.php, /live|movie|series/<user>/<pass>/<id>.<ext>, /streaming/timeshift.php (silent MP3 media).
// M3U: /get.php?username=&password=&type=m3u_plus[&output=ts|m3u8] is the catalogue; /empty.m3u is "#EXTM3U" only.
// Also /radio/<n>.mp3, /img/<name> (PNG), /app/update.apk; admin: /admin/log, /admin/pair?code=&mode=xc|m3u.
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    // What the portal offers and the XC account's expiry (epoch seconds); tests may change them.
    public volatile int versionCode, wishLimit;
    public volatile String versionName, devMsgId, devMsgTitle, devMsgText, gMsgId, gMsgTitle, gMsgText;
    public volatile long expDate;

    private static final int FRAME = 104, SEG = 153, CLIP = 1149; // MP3 frames of 26 ms: ~4 s, ~30 s
    private final Map<String, List<String[]>> data = new HashMap<>();
    private final Map<String, String> paired = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> wishes = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final String user, pass;
    private long wishId;
    private HttpServer server;
    private ExecutorService pool;

    private StubServer(String file) throws IOException {
        for (String line : Files.readAllLines(Path.of(file), UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                data.computeIfAbsent(line.split(";")[0], k -> new ArrayList<>()).add(line.split(";", -1));
        String[] a = one("account"), v = one("version"), d = one("devmsg"), g = one("gmsg");
        user = a[1]; pass = a[2];
        expDate = now() + Long.parseLong(a[4]) * 86400;
        versionCode = Integer.parseInt(v[1]); versionName = v[2];
        wishLimit = Integer.parseInt(one("wishlimit")[1]);
        devMsgId = d[1]; devMsgTitle = d[2]; devMsgText = d[3];
        gMsgId = g[1]; gMsgTitle = g[2]; gMsgText = g[3];
        for (String[] w : rows("wish")) {
            wishId = Math.max(wishId, Long.parseLong(w[2]));
            wishes.computeIfAbsent(w[1], k -> new ArrayList<>()).add(m("id", Long.parseLong(w[2]), "title", w[3], "done", Integer.parseInt(w[4])));
        }
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(System.getProperty("stubs.data", "stubs/catalog.txt"));
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.setExecutor(s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        s.server.createContext("/", ex -> {
            try { s.handle(ex); } catch (Exception e) { send(ex, 500, "text/plain", e.toString().getBytes(UTF_8)); } finally { ex.close(); }
        });
        s.server.start();
        return s;
    }

    public static void main(String[] a) throws IOException {
        if (a.length > 1) System.setProperty("stubs.data", a[1]);
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 18080);
        System.out.println("stub server at " + s.url());
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Each request served: "METHOD /path?rawQuery", then " " + body for a request with a body. */
    public List<String> requests() { synchronized (log) { return new ArrayList<>(log); } }

    /** From now on /api/device/<deviceCode> answers paired: mode "xc" with the XC account, "m3u" with the playlist url. */
    public void pair(String deviceCode, String mode) { paired.put(deviceCode, mode); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> q = new HashMap<>();
        for (String kv : Objects.toString(ex.getRequestURI().getRawQuery(), "").split("&"))
            if (kv.indexOf('=') > 0) q.put(URLDecoder.decode(kv.replaceAll("=.*", ""), UTF_8), URLDecoder.decode(kv.replaceFirst("[^=]*=", ""), UTF_8));
        if (!path.startsWith("/admin/")) log.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        String[] p = (path + "/ / / /").split("/");
        boolean ok = auth(q.get("username"), q.get("password"));
        switch (p[1]) {
            case "player_api.php" -> json(ex, 200, ok ? xc(q) : m("user_info", m("auth", 0)));
            case "live", "movie", "series" -> stream(ex, p[1], p[2], p[3], p[4], q);
            case "streaming" -> {
                String[] ch = find("live", 1, q.get("stream"));
                if (!ok) send(ex, 403, "", null);
                else if (ch == null || !ch[7].equals("1") || !path.equals("/streaming/timeshift.php")) send(ex, 404, "", null);
                else send(ex, 200, "audio/mpeg", mp3(CLIP));
            }
            case "get.php" -> send(ex, ok ? 200 : 403, "audio/x-mpegurl", ok ? m3u(q.getOrDefault("output", "ts")).getBytes(UTF_8) : null);
            case "empty.m3u" -> send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n".getBytes(UTF_8));
            case "radio" -> send(ex, find("radio", 2, path) == null ? 404 : 200, "audio/mpeg", mp3(find("radio", 2, path) == null ? 0 : CLIP));
            case "img" -> send(ex, 200, "image/png", png(path.hashCode()));
            case "app" -> {
                // The body is a filler byte pattern sized from versionCode, not a valid Android
                // package, so installing it as an update fails; only its length and bytes change
                // when a test raises versionCode.
                byte[] apk = new byte[16384 + versionCode];
                for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + versionCode);
                send(ex, path.equals("/app/update.apk") ? 200 : 404, "application/vnd.android.package-archive", apk);
            }
            case "api" -> portal(ex, p[2], p[3], q, body);
            case "admin" -> {
                if (path.equals("/admin/pair") && q.containsKey("code")) pair(q.get("code"), q.getOrDefault("mode", "xc"));
                send(ex, 200, "text/plain", (String.join("\n", requests()) + "\n").getBytes(UTF_8));
            }
            default -> send(ex, 404, "", null);
        }
    }

    // ---- Xtream Codes ----
    private Object xc(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        long now = now();
        switch (action) {
            case "": {
                String[] a = one("account");
                return m("user_info", m("username", user, "password", pass, "auth", 1, "status", a[3], "exp_date", "" + expDate,
                                "is_trial", a[6], "created_at", "" + (now - Long.parseLong(a[7]) * 86400), "max_connections", a[5]),
                        "server_info", m("url", "127.0.0.1", "port", "" + server.getAddress().getPort(), "timestamp_now", now));
            }
            case "get_live_categories": return categories("livecat");
            case "get_vod_categories": return categories("vodcat");
            case "get_series_categories": return categories("seriescat");
            case "get_live_streams":
                return rows("live").stream().map(r -> m("num", Integer.parseInt(r[2]), "name", r[3], "stream_id", Integer.parseInt(r[1]),
                        "stream_icon", abs(r[4]), "epg_channel_id", r[5], "category_id", r[6], "tv_archive", Integer.parseInt(r[7]))).toList();
            case "get_vod_streams":
                return rows("vod").stream().map(r -> m("name", r[2], "stream_id", Integer.parseInt(r[1]), "stream_icon", abs(r[3]),
                        "added", "" + (now - 86400 * Long.parseLong(r[6])), "category_id", r[4], "container_extension", r[5])).toList();
            case "get_series":
                return rows("series").stream().map(r -> m("name", r[2], "series_id", Integer.parseInt(r[1]), "cover", abs(r[3]),
                        "plot", r[5], "last_modified", "" + (now - 86400 * Long.parseLong(r[6])), "category_id", r[4])).toList();
            case "get_series_info": {
                String[] s = find("series", 1, q.get("series_id"));
                if (s == null) return m();
                Map<String, List<Object>> seasons = new TreeMap<>();
                for (String[] e : rows("ep"))
                    if (e[2].equals(s[1]))
                        seasons.computeIfAbsent(e[3], k -> new ArrayList<>()).add(m("id", e[1],
                                "episode_num", Integer.parseInt(e[4]), "title", e[5], "container_extension", e[6], "season", Integer.parseInt(e[3])));
                return m("info", m("name", s[2], "cover", abs(s[3]), "plot", s[5]), "episodes", seasons);
            }
            case "get_vod_info": {
                String[] v = find("vod", 1, q.get("vod_id"));
                if (v == null) return m("info", List.of());
                return m("info", m("plot", v[7], "genre", v[8], "duration", v[9], "rating", v[10], "director", v[11], "cast", v[12],
                                "releasedate", v[13], "country", v[14], "backdrop_path", v[15].isEmpty() ? List.of() : List.of(abs(v[15]))),
                        "movie_data", m("stream_id", Integer.parseInt(v[1]), "name", v[2], "container_extension", v[5]));
            }
            case "get_short_epg", "get_simple_data_table": {
                boolean all = action.equals("get_simple_data_table");
                String[] ch = find("live", 1, q.get("stream_id"));
                int limit = Integer.parseInt(q.getOrDefault("limit", all ? "99" : "4"));
                List<Object> out = new ArrayList<>();
                Base64.Encoder b = Base64.getEncoder();
                if (ch != null && !ch[8].contains("noepg"))
                    for (long[] t : programmes(ch[1]))
                        if ((all || t[1] > now) && out.size() < limit) // the short EPG starts at the current programme
                            out.add(m("epg_id", ch[5], "title", b.encodeToString(find("epg", 1, ch[1])[(int) t[2]].getBytes(UTF_8)),
                                    "start_timestamp", "" + t[0], "stop_timestamp", "" + t[1],
                                    "now_playing", t[0] <= now && now < t[1] ? 1 : 0, "has_archive", ch[7].equals("1") && t[1] <= now ? 1 : 0));
                return m("epg_listings", out);
            }
            default: return List.of();
        }
    }

    /** {start, stop, title field} of a channel's programmes: one hour each, from 2 hours before this hour. */
    private List<long[]> programmes(String streamId) {
        String[] e = find("epg", 1, streamId);
        List<long[]> out = new ArrayList<>();
        long t0 = now() / 3600 * 3600 - 7200;
        for (int i = 2; e != null && i < e.length; i++) out.add(new long[]{t0 + (i - 2) * 3600L, t0 + (i - 1) * 3600L, i});
        return out;
    }

    /**
     * Whatever the extension (.mkv, .mp4, .ts), a found and authorised stream answers with silent
     * MP3 audio as audio/mpeg, unlike a real IPTV provider, which serves the video in the
     * container the path names.
     */
    private void stream(HttpExchange ex, String kind, String u, String pw, String file, Map<String, String> q) throws IOException {
        String id = file.replaceAll("\\..*", ""), ext = file.substring(id.length());
        String[] row = find(kind.equals("live") ? "live" : kind.equals("movie") ? "vod" : "ep", 1, id);
        boolean hls = ext.equals(".m3u8") && kind.equals("live");
        if (!auth(u, pw)) send(ex, 403, "", null);
        else if (row == null || (hls && row[8].contains("broken"))) send(ex, 404, "", null);
        else if (hls) {
            // a sliding live playlist whose ~4 s segments are this channel's .ts path
            double len = SEG * 1152 / 44100.0;
            long seq = (long) (now() / len);
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + (seq - 2) + "\n");
            // The segment URIs end in .ts, but fetching them gives SEG frames of MP3 audio rather
            // than an MPEG transport stream as a real HLS live feed would, and the playlist
            // carries no #EXT-X-ENDLIST, so a player keeps reloading it as a live window of the
            // three newest segments.
            for (long s = seq - 2; s <= seq; s++) b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%s.ts?seg=%d\n", len, id, s));
            send(ex, 200, "application/vnd.apple.mpegurl", b.toString().getBytes(UTF_8));
        } else send(ex, 200, "audio/mpeg", mp3(q.containsKey("seg") ? SEG : CLIP));
    }

    private String m3u(String output) {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        String url = url() + "/%s/" + URLEncoder.encode(user, UTF_8) + "/" + URLEncoder.encode(pass, UTF_8) + "/%s.%s";
        for (String[] r : rows("live")) entry(b, r[5], r[3], r[4], find("livecat", 1, r[6])[2], String.format(url, "live", r[1], output));
        for (String[] r : rows("vod")) entry(b, "", r[2], r[3], find("vodcat", 1, r[4])[2], String.format(url, "movie", r[1], r[5]));
        for (String[] e : rows("ep")) {
            String[] s = find("series", 1, e[2]);
            entry(b, "", String.format("%s S%02dE%02d", s[2], Integer.parseInt(e[3]), Integer.parseInt(e[4])), s[3],
                    find("seriescat", 1, s[4])[2], String.format(url, "series", e[1], e[6]));
        }
        return b.toString();
    }

    private void entry(StringBuilder b, String tvgId, String name, String logo, String group, String url) {
        b.append(String.format("#EXTINF:-1 tvg-id=\"%s\" tvg-name=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s\n%s\n", tvgId, name, abs(logo), group, name, url));
    }

    // ---- portal ----
    private void portal(HttpExchange ex, String what, String arg, Map<String, String> q, String body) throws IOException {
        if ((what.equals("stutter") || what.equals("wish")) != ex.getRequestMethod().equals("POST")) { json(ex, 405, m()); return; }
        Object r;
        switch (what) {
            case "device" -> {
                String mode = paired.get(arg);
                Map<String, Object> d = m("paired", mode != null);
                if ("xc".equals(mode)) d.putAll(m("mode", "xc", "server", url(), "username", user, "password", pass));
                if ("m3u".equals(mode)) d.putAll(m("mode", "m3u", "m3u_url", url() + "/get.php?username=" + URLEncoder.encode(user, UTF_8)
                        + "&password=" + URLEncoder.encode(pass, UTF_8) + "&type=m3u_plus&output=ts"));
                d.putAll(m("message_id", s(devMsgId), "message_title", s(devMsgTitle), "message_text", s(devMsgText),
                        "gmsg_id", s(gMsgId), "gmsg_title", s(gMsgTitle), "gmsg_text", s(gMsgText)));
                r = d;
            }
            case "stutter" -> r = m("ok", true);
            case "wish" -> {
                String code = field(body, "code"), title = field(body, "title");
                if (code == null || title == null || title.isBlank()) { json(ex, 400, m("error", "code and title needed")); return; }
                synchronized (wishes) {
                    List<Map<String, Object>> list = wishes.computeIfAbsent(code, k -> new ArrayList<>());
                    if (list.size() >= wishLimit) { json(ex, 429, m("error", "limit", "limit", wishLimit)); return; }
                    list.add(m("id", ++wishId, "title", title, "done", 0));
                    r = m("ok", true, "id", wishId);
                }
            }
            case "wishes" -> { synchronized (wishes) { r = m("wishes", new ArrayList<>(wishes.getOrDefault(arg, List.of()))); } }
            case "channel-logo" -> r = Optional.ofNullable(find("logo", 1, q.get("name"))).map(l -> m("logo", abs(l[2]))).orElse(m());
            case "radios" -> r = m("stations", rows("radio").stream().map(s -> m("name", s[1], "url", abs(s[2]), "logo", abs(s[3]))).toList());
            case "radio-now" -> r = rows("radio").stream().filter(s -> abs(s[2]).equals(q.get("url"))).findFirst()
                    .map(s -> m("name", s[1], "title", s[4])).orElse(m());
            case "channel-order" -> r = m("names", tail(one("order")), "hidden", tail(one("hidden")));
            case "app-version" -> r = m("versionCode", versionCode, "versionName", s(versionName), "url", url() + "/app/update.apk");
            case "epg" -> {
                String name = q.getOrDefault("name", ""), id = q.getOrDefault("id", "");
                r = rows("live").stream().filter(c -> c[3].equalsIgnoreCase(name) || (!id.isEmpty() && c[5].equals(id))).findFirst()
                        .map(c -> m("programmes", programmes(c[1]).stream().map(t -> m("title", find("epg", 1, c[1])[(int) t[2]], "start", t[0], "stop", t[1])).toList()))
                        .orElse(m());
            }
            case "title-hu" -> r = Optional.ofNullable(match("titlehu", 2, q.get("title"), q.get("type")))
                    .map(t -> m("title", t[3], "overview", t[4], "id", t[5], "poster", abs(t[6]))).orElse(m());
            case "adult-poster" -> r = Optional.ofNullable(match("adultposter", 1, q.get("name"), null)).map(t -> m("poster", abs(t[2]))).orElse(m());
            case "episodes-hu" -> r = m("episodes", rows("episodeshu").stream().filter(e -> e[1].equals(q.get("tmdb")) && e[2].equals(q.get("season")))
                    .map(e -> m("e", Integer.parseInt(e[3]), "t", e[4])).toList());
            default -> r = null;
        }
        json(ex, r == null ? 404 : 200, r == null ? m() : r);
    }

    /** The row whose words (field col) are among the words of text, of the given type (field 1) when one is given. */
    private String[] match(String kind, int col, String text, String type) {
        String t = " " + norm(s(text)) + " ";
        return rows(kind).stream().filter(r -> (type == null || r[1].equals(type)) && t.contains(" " + norm(r[col]) + " ")).findFirst().orElse(null);
    }

    // ---- helpers ----
    private List<String[]> rows(String kind) { return data.getOrDefault(kind, List.of()); }

    private String[] one(String kind) { return rows(kind).isEmpty() ? new String[]{kind} : rows(kind).get(0); }

    private String[] find(String kind, int col, String value) {
        return rows(kind).stream().filter(r -> r[col].equals(value)).findFirst().orElse(null);
    }

    private Object categories(String kind) {
        return rows(kind).stream().map(r -> m("category_id", r[1], "category_name", r[2])).toList();
    }

    private boolean auth(String u, String p) { return user.equals(u) && pass.equals(p); }

    private String abs(String v) { return v.startsWith("/") ? url() + v : v; }

    private static List<String> tail(String[] row) { return Arrays.asList(row).subList(1, row.length); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String s(String v) { return v == null ? "" : v; }

    private static String norm(String v) { return v.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim(); }

    /** A string field of a JSON object, unescaped. */
    private static String field(String json, String key) {
        Matcher mt = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return !mt.find() ? null : Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(mt.group(1)).replaceAll(e -> Matcher.quoteReplacement(
                e.group(1).length() == 5 ? "" + (char) Integer.parseInt(e.group(1).substring(1), 16) : e.group(1)));
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static String toJson(Object o) {
        StringJoiner j;
        if (o instanceof Map<?, ?> mp) {
            j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : mp.entrySet()) j.add(toJson(e.getKey()) + ":" + toJson(e.getValue()));
        } else if (o instanceof List<?> l) {
            j = new StringJoiner(",", "[", "]");
            for (Object v : l) j.add(toJson(v));
        } else if (o instanceof Number || o instanceof Boolean) return o.toString();
        else {
            StringBuilder b = new StringBuilder("\"");
            for (char c : String.valueOf(o).toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
            return b.append('"').toString();
        }
        return j.toString();
    }

    private static void json(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", toJson(o).getBytes(UTF_8));
    }

    /** Sends the body with its Content-Length; a 403/404 of a non-JSON path, or a null body, sends none. */
    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        if (code == 403 || code == 404 && !type.contains("json")) b = null;
        if (b != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b == null ? -1 : b.length);
        if (b != null) ex.getResponseBody().write(b);
    }

    /** Silent MPEG-1 Layer III: frames of 32 kbit/s, 44.1 kHz, mono, with zero side info and data. */
    private static byte[] mp3(int frames) {
        byte[] b = new byte[frames * FRAME];
        for (int i = 0; i < b.length; i += FRAME) { b[i] = (byte) 0xFF; b[i + 1] = (byte) 0xFB; b[i + 2] = 0x10; b[i + 3] = (byte) 0xC4; }
        return b;
    }

    /** A 1x1 PNG of the given colour. */
    private static byte[] png(int rgb) throws IOException {
        java.awt.image.BufferedImage i = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);
        i.setRGB(0, 0, rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(i, "png", o);
        return o.toByteArray();
    }
}
