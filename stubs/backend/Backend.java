// Backend stand-in for tests and the start: the IPTV provider (M3U, XMLTV, Xtream player_api, streams),
// the weather backend and the channel-order portal, answering from the data files in stubs/data and
// from each request (Host header, query, current time). Row columns: see the header of catalog.tsv.
package backend;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;
    private static final String JSON = "application/json; charset=utf-8";
    private static final ZoneId ZURICH = ZoneId.of("Europe/Zurich");
    private static final DateTimeFormatter XMLTV =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss '+0000'").withZone(ZoneOffset.UTC);
    /** /stream/ID.ext; with credentials /live/, /movie/, /series/U/P/ID.ext, /timeshift/U/P/MINUTES/START/ID.ts */
    private static final Pattern MEDIA = Pattern.compile(
            "/(stream|live|movie|series|timeshift)/(?:([^/]+)/([^/]+)/)?(?:(\\d{1,6})/([^/]+)/)?(\\d+)\\.\\w+");

    /** Already-serialized JSON, inserted as is by obj(). */
    record Raw(String json) {}
    /** One programme of a channel's guide, times in epoch ms. */
    record Slot(long start, long stop, String title, String desc) {}

    private final File dir;
    private final Map<String, List<String[]>> rows = new HashMap<>();  // by row kind: live, movie, show, weather...
    private final String user, password;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<HttpServer> servers = new ArrayList<>();

    private Backend(File dir) throws IOException {
        this.dir = dir;
        for (String file : new String[] {"catalog.tsv", "weather.tsv"}) {
            for (String line : Files.readAllLines(new File(dir, file).toPath(), UTF_8)) {
                String[] r = line.split("\t", -1);
                if (!line.isBlank() && !line.startsWith("#")) rows.computeIfAbsent(r[0], k -> new ArrayList<>()).add(r);
            }
        }
        user = all("account").get(0)[1];
        password = all("account").get(0)[2];
    }

    public static Backend start(File dataDir, int httpPort, File keyStore, int httpsPort) throws Exception {
        Backend b = new Backend(dataDir);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        b.servers.add(HttpServer.create(new InetSocketAddress(local, httpPort), 0));
        if (keyStore != null) {
            char[] pass = "changeit".toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
            keys.init(KeyStore.getInstance(keyStore, pass), pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            b.servers.add(https);
        }
        for (HttpServer s : b.servers) { s.createContext("/", b::handle); s.setExecutor(b.pool); s.start(); }
        return b;
    }

    public int port() { return servers.get(0).getAddress().getPort(); }

    /** Interrupting the handlers first closes their sockets, so a stalled HTTPS client cannot block stop(0). */
    public void stop() {
        pool.shutdownNow();
        for (HttpServer s : servers) s.stop(0);
    }

    /** An IOException (the client hung up) goes to the server, which drops the connection. */
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = (ex instanceof HttpsExchange ? "https://" : "http://") + host;
            URI uri = ex.getRequestURI();
            Map<String, String> q = new HashMap<>();
            for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
            }
            long now = System.currentTimeMillis();
            boolean ok = auth(q.get("username"), q.get("password"));
            switch (uri.getPath()) {
                case "/playlist.m3u" -> send(ex, true, "audio/x-mpegurl", m3u(base, ""));
                case "/epg.xml" -> send(ex, true, "application/xml", xmltv(now));
                case "/get.php" -> send(ex, ok, "audio/x-mpegurl", ok ? m3u(base, "/" + user + "/" + password) : null);
                case "/xmltv.php" -> send(ex, ok, "application/xml", ok ? xmltv(now) : null);
                case "/player_api.php" -> send(ex, ok, JSON, ok ? api(q, base, now) : null);
                case "/api/weather" -> send(ex, true, JSON, weather(q.get("city"), now));
                case "/api/channel-order" -> send(ex, true, JSON, portal(q.get("host")));
                default -> media(ex, uri.getPath(), now);
            }
        }
    }

    /** 401 unless ok, 404 when there is no body, else 200 with the body. */
    private static void send(HttpExchange ex, boolean ok, String type, String body) throws IOException {
        int code = !ok ? 401 : body == null ? 404 : 200;
        byte[] bytes = (code == 200 ? body : code == 401 ? "Unauthorized\n" : "Not found\n").getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? type : "text/plain");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private boolean auth(String u, String p) { return user.equals(u) && password.equals(p); }

    // ---- playlists and guide

    /** The M3U; cred "" gives the plain /stream/ URLs, "/U/P" the Xtream ones. */
    private String m3u(String base, String cred) {
        String epg = cred.isEmpty() ? "/epg.xml" : "/xmltv.php?username=" + URLEncoder.encode(user, UTF_8)
                + "&password=" + URLEncoder.encode(password, UTF_8);
        StringBuilder s = new StringBuilder("#EXTM3U url-tvg=\"" + base + epg + "\"\n");
        String entry = "#EXTINF:-1 tvg-id=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s\n%s\n";
        for (String[] l : all("live")) {
            String url = base + (cred.isEmpty() ? "/stream/" : "/live" + cred + "/") + l[1];
            s.append(String.format(entry, l[4], logo(base, l[1], l[6]), cat("live", l[3]), l[2],
                    url + (l[7].equals("m3u8") ? ".m3u8" : ".ts")));
        }
        for (String[] m : all("movie")) {
            s.append(String.format(entry, "", logo(base, m[1], m[8]), cat("vod", m[3]), m[2],
                    base + "/movie" + cred + "/" + m[1] + "." + m[5]));
        }
        for (String[] r : all("series")) {
            for (String[] e : all("episode")) {
                if (e[3].equals(r[1])) s.append(String.format(entry, "", logo(base, r[1], r[6]), cat("series", r[3]),
                        r[2] + " S" + e[5] + "E" + e[6], base + "/series" + cred + "/" + e[1] + ".mp4"));
            }
        }
        return s.toString();
    }

    private String xmltv(long now) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (String[] l : all("live")) {
            for (Slot p : l[4].isEmpty() ? List.<Slot>of() : schedule(l[1], now)) {
                s.append(String.format("<programme start=\"%s\" stop=\"%s\" channel=\"%s\"><title>%s</title>"
                        + "<desc>%s</desc></programme>\n", XMLTV.format(Instant.ofEpochMilli(p.start)),
                        XMLTV.format(Instant.ofEpochMilli(p.stop)), xml(l[4]), xml(p.title), xml(p.desc)));
            }
        }
        return s.append("</tv>\n").toString();
    }

    /**
     * A channel's guide: its shows back to back, cycling from the epoch on (so every request agrees),
     * from the hour 3 days before now until the hour 2 days after now.
     */
    private List<Slot> schedule(String id, long now) {
        List<String[]> shows = new ArrayList<>();
        List<Slot> out = new ArrayList<>();
        long cycle = 0;
        for (String[] r : all("show")) {
            if (r[1].equals(id)) { shows.add(r); cycle += Long.parseLong(r[2]) * 60_000; }
        }
        long from = (now - 3 * DAY) / HOUR * HOUR, to = from + 5 * DAY;
        for (long t = cycle == 0 ? to : from / cycle * cycle, i = 0; t < to; i++) {
            String[] show = shows.get((int) (i % shows.size()));
            long stop = t + Long.parseLong(show[2]) * 60_000;
            if (stop > from) out.add(new Slot(t, stop, show[3], show[4]));
            t = stop;
        }
        return out;
    }

    // ---- Xtream player_api

    private String api(Map<String, String> q, String base, long now) {
        List<String> out = new ArrayList<>();
        String action = q.getOrDefault("action", "");
        int num = 1;
        switch (action) {
            // With no action only auth and username come back, while an Xtream player_api login
            // answer also carries further user_info fields, such as status and expiry, and a
            // server_info object.
            case "" -> { return obj("user_info", new Raw(obj("auth", 1, "username", user))); }
            case "get_live_categories", "get_vod_categories", "get_series_categories" -> {
                for (String[] c : all("category")) {
                    if (!action.equals("get_" + c[1] + "_categories")) continue;
                    out.add(obj("category_id", c[2], "category_name", c[3]));
                }
            }
            case "get_live_streams" -> {
                for (String[] l : all("live")) out.add(obj("num", num++, "name", l[2], "stream_id", new Raw(l[1]),
                        "stream_icon", logo(base, l[1], l[6]), "epg_channel_id", l[4], "category_id", l[3],
                        "tv_archive", new Raw(l[5])));
            }
            case "get_vod_streams" -> {
                for (String[] m : all("movie")) out.add(obj("num", num++, "name", m[2], "stream_id", new Raw(m[1]),
                        "stream_icon", logo(base, m[1], m[8]), "rating", m[6], "added", m[7], "category_id", m[3],
                        "container_extension", m[5]));
            }
            case "get_series" -> {
                for (String[] s : all("series")) out.add(obj("num", num++, "name", s[2], "series_id", new Raw(s[1]),
                        "cover", logo(base, s[1], s[6]), "plot", s[7], "rating", s[4], "last_modified", s[5],
                        "category_id", s[3]));
            }
            case "get_series_info" -> { return seriesInfo(base, q.get("series_id")); }
            case "get_simple_data_table" -> { return dataTable(q.get("stream_id"), now); }
            default -> { return null; }
        }
        return "[" + String.join(",", out) + "]";
    }

    private String seriesInfo(String base, String id) {
        String[] s = find("series", id);
        if (s == null) return null;
        Map<Integer, StringJoiner> seasons = new TreeMap<>();
        for (String[] e : all("episode")) {
            if (e[3].equals(id)) seasons.computeIfAbsent(Integer.valueOf(e[5]), k -> new StringJoiner(",", "[", "]"))
                    .add(obj("id", e[1], "episode_num", new Raw(e[6]), "title", e[2], "container_extension", "mp4",
                            "season", new Raw(e[5])));
        }
        StringJoiner episodes = new StringJoiner(",", "{", "}");
        seasons.forEach((n, list) -> episodes.add("\"" + n + "\":" + list));
        return obj("info", new Raw(obj("name", s[2], "cover", logo(base, id, s[6]), "plot", s[7])),
                "episodes", new Raw(episodes.toString()));
    }

    private String dataTable(String id, long now) {
        String[] l = find("live", id);
        if (l == null) return null;
        StringJoiner out = new StringJoiner(",", "[", "]");
        Base64.Encoder b64 = Base64.getEncoder();
        for (Slot p : schedule(id, now)) {
            out.add(obj("title", b64.encodeToString(p.title.getBytes(UTF_8)),
                    "description", b64.encodeToString(p.desc.getBytes(UTF_8)), "start_timestamp", "" + p.start / 1000,
                    "stop_timestamp", "" + p.stop / 1000, "has_archive", l[5].equals("1") && p.stop <= now ? 1 : 0));
        }
        return obj("epg_listings", new Raw(out.toString()));
    }

    // ---- weather and portal

    private String weather(String city, long now) {
        String[] w = find("weather", city);
        return w == null ? null : obj("city", city, "date", LocalDate.now(ZURICH).toString(), "temperature",
                new Raw(w[2]), "conditionMk", w[3], "conditionEn", w[4],
                "forecastTime", Instant.ofEpochMilli(now / HOUR * HOUR).toString());
    }

    /** The portal file of a host without its port: "127.0.0.1:8080" reads portal/127.0.0.1.json. */
    private String portal(String host) throws IOException {
        String h = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d*$", "");
        File f = new File(dir, "portal/" + h + ".json");
        return h.matches("[a-z0-9.-]+") && f.isFile() ? Files.readString(f.toPath()) : null;
    }

    // ---- media: logos and WAV streams

    private void media(HttpExchange ex, String path, long now) throws IOException {
        Matcher m = MEDIA.matcher(path);
        File png = new File(dir, path);
        String kind = m.matches() ? m.group(1) : "";
        if (path.matches("/logo/\\d+\\.png") && png.isFile()) {
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length());
            Files.copy(png.toPath(), ex.getResponseBody());
        } else if (kind.isEmpty() // /stream/ takes no credentials, /live/ needs them, only /timeshift/ has MINUTES
                || (m.group(2) == null ? kind.matches("live|timeshift") : kind.equals("stream"))
                || kind.equals("timeshift") != (m.group(4) != null)) {
            send(ex, true, "", null);
        } else if (m.group(2) != null && !auth(m.group(2), m.group(3))) {
            send(ex, false, "", null);
        } else if (kind.equals("timeshift")) {
            timeshift(ex, find("live", m.group(6)), Long.parseLong(m.group(4)), m.group(5), now);
        } else {
            String[] r = find(kind.equals("series") ? "episode" : kind.equals("movie") ? "movie" : "live", m.group(6));
            // Every live, movie or episode stream is answered with a silent WAV, with live
            // channels fixed at 600 seconds, whatever extension the URL asks for; an Xtream-style
            // provider instead serves the actual video in the requested container, such as MPEG-TS
            // or HLS.
            wav(ex, r == null ? -1 : !r[0].equals("live") ? Integer.parseInt(r[4]) : r[7].equals("missing") ? -1 : 600);
        }
    }

    /** A past programme of an archived channel, capped at 15 minutes; the start time is Zurich time. */
    private void timeshift(HttpExchange ex, String[] live, long minutes, String time, long now) throws IOException {
        long start;
        try {
            start = LocalDateTime.parse(time, DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")).atZone(ZURICH)
                    .toInstant().toEpochMilli();
        } catch (DateTimeException e) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        boolean past = live != null && live[5].equals("1") && !live[7].equals("missing") && start < now && minutes > 0;
        wav(ex, past ? (int) Math.min(minutes * 60, 900) : -1);
    }

    /** A PCM WAV (8000 Hz, 8-bit, mono) of silence, written a second at a time; -1 seconds gives 404. */
    private static void wav(HttpExchange ex, int seconds) throws IOException {
        if (seconds < 0) { send(ex, true, "", null); return; }
        int size = seconds * 8000;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(UTF_8)).putInt(36 + size).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(UTF_8)).putInt(size);
        byte[] silence = new byte[8000];
        Arrays.fill(silence, (byte) 128);
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, 44 + size);
        ex.getResponseBody().write(h.array());
        for (int left = size; left > 0; left -= 8000) ex.getResponseBody().write(silence, 0, Math.min(8000, left));
    }

    // ---- small helpers

    private List<String[]> all(String kind) { return rows.getOrDefault(kind, List.of()); }

    private String[] find(String kind, String id) {
        for (String[] r : all(kind)) if (r[1].equals(id)) return r;
        return null;
    }

    private String cat(String kind, String id) {
        for (String[] c : all("category")) if (c[1].equals(kind) && c[2].equals(id)) return c[3];
        return "Other";
    }

    private static String logo(String base, String id, String has) {
        return has.equals("1") ? base + "/logo/" + id + ".png" : "";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A JSON object from key, value pairs; Strings are quoted, numbers and Raw go in as they are. */
    private static String obj(Object... kv) {
        StringJoiner s = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            s.add("\"" + kv[i] + "\":" + (v instanceof String t ? str(t) : v instanceof Raw r ? r.json : v));
        }
        return s.toString();
    }

    private static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
