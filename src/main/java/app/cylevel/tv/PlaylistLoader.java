/*
 * Turns an account URL into a playlist. A URL that looks like an Xtream get.php link with username
 * and password is read through the player_api.php JSON calls, and anything else is fetched and
 * handed to PlaylistParser as M3U. load then asks ChannelOrderService for the portal's order and
 * rearranges live channels with order, keeping the provider's order on any failure. Every HTTP
 * read goes through get, which requires status 200 and wraps the body in LimitedInputStream.
 * episodes and guide make further Xtream calls on demand for a series' episodes and a live
 * channel's programme table.
 */
package app.cylevel.tv;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads M3U and Xtream accounts and applies the portal's channel order. */
final class PlaylistLoader {
    private PlaylistLoader() {
    }

    /** Fails the read once more than maxBytes came through or the deadline has passed. */
    static final class LimitedInputStream extends FilterInputStream {
        /**
         * deadlineNanos is an absolute System.nanoTime value, not a duration.
         */
        private final long maxBytes, deadlineNanos;
        /**
         * Bytes delivered so far; skipped bytes count too.
         */
        private long count;

        LimitedInputStream(InputStream in, long maxBytes, long deadlineNanos) {
            super(in);
            this.maxBytes = maxBytes;
            this.deadlineNanos = deadlineNanos;
        }

        /**
         * Called with 0 before each read, so an expired deadline fails the read before it starts,
         * and again with the amount read; -1 at end of stream adds nothing. The deadline test
         * subtracts rather than compares, so it stays right if nanoTime wraps. Example: maxBytes
         * 100 with 90 counted and a read of 20 gives 110 and throws, though those bytes already
         * sit in the caller's buffer.
         */
        private long count(long read) throws IOException {
            if (read > 0) count += read;
            if (count > maxBytes) throw new IOException("Response too large");
            if (System.nanoTime() - deadlineNanos > 0) throw new IOException("Response too slow");
            return read;
        }

        @Override
        public int read() throws IOException {
            count(0);
            int b = super.read();
            // A single byte counts as 1; end of stream (-1) counts as 0.
            count(b < 0 ? 0 : 1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            count(0);
            return (int) count(super.read(b, off, len));
        }

        @Override
        public long skip(long n) throws IOException {
            count(0);
            // Skipped bytes count against the limit as if they had been read.
            return count(super.skip(n));
        }
    }

    /** Account URL split into what the Xtream API needs; user and password stay decoded. */
    private static final class Account {
        final String base, user, pass;

        /**
         * Throws for an unparseable URL; every caller checks xtream first, so both parameters are
         * present here.
         */
        Account(String accountUrl) throws Exception {
            URL url = new URL(accountUrl);
            base = url.getProtocol() + "://" + url.getHost()
                    + (url.getPort() < 0 ? "" : ":" + url.getPort());
            user = param(url, "username");
            pass = param(url, "password");
        }

        /**
         * Re-encodes the decoded values for the query string, so a password holding & or = cannot
         * split the parameters.
         */
        String credentials() throws Exception {
            return "username=" + URLEncoder.encode(user, "UTF-8")
                    + "&password=" + URLEncoder.encode(pass, "UTF-8");
        }

        /**
         * action goes in unencoded, which lets episodes and guide append their own series_id or
         * stream_id parameter to it.
         */
        String call(String action) throws Exception {
            return get(base + "/player_api.php?" + credentials() + "&action=" + action);
        }

        /** Anything but a JSON array of objects throws. */
        List<JSONObject> list(String action) throws Exception {
            // JSONArray throws on a non-array body such as an error object, and getJSONObject
            // throws on a non-object element, so one bad element fails the whole list.
            JSONArray array = new JSONArray(call(action));
            List<JSONObject> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
            return result;
        }

        /** category_id to category_name. */
        Map<String, String> categories(String action) throws Exception {
            // A repeated category_id keeps the last name; ids are compared as text.
            Map<String, String> result = new HashMap<>();
            for (JSONObject o : list(action)) result.put(text(o, "category_id"), text(o, "category_name"));
            return result;
        }

        /**
         * Builds base/kind/user/pass/id.extension, e.g. base/live/U/P/101.ts, with user and pass
         * inserted as they are.
         */
        String stream(String kind, String id, String extension) {
            return base + "/" + kind + "/" + user + "/" + pass + "/" + id + "." + extension;
        }
    }

    /** Reads an HTTP body as it arrives. */
    interface Body<T> {
        /**
         * Runs while the connection is open; the stream is closed once it returns.
         */
        T read(InputStream in) throws Exception;
    }

    static String get(String url) throws Exception {
        // Collects the whole body in memory and decodes it as UTF-8; the 64 MiB bound in get caps
        // the buffer.
        return get(url, in -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        });
    }

    /** GET with status 200 required and the body bounded to 64 MiB and 60 seconds. */
    static <T> T get(String url, Body<T> body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take 10 s and each single read 20 s; the 60 s deadline below bounds the
        // whole body.
        http.setConnectTimeout(10_000);
        http.setReadTimeout(20_000);
        try {
            int code = http.getResponseCode();
            // Any status other than 200, including other 2xx codes, throws with the code in the
            // message.
            if (code != 200) throw new IOException("HTTP " + code);
            // 64L << 20 is 67,108,864 bytes; the deadline is taken after the status arrives, so it
            // covers only the body.
            try (InputStream in = new LimitedInputStream(http.getInputStream(), 64L << 20,
                    System.nanoTime() + 60_000_000_000L)) {
                return body.read(in);
            }
        } finally {
            // Runs on success and failure, after the stream has closed.
            http.disconnect();
        }
    }

    /** Example: http://h:8080/get.php?username=U&password=P&type=m3u_plus. */
    static boolean xtream(String url) {
        try {
            URL parsed = new URL(url);
            return parsed.getPath().endsWith("/get.php") && param(parsed, "username") != null
                    && param(parsed, "password") != null;
        } catch (Exception e) {
            // Any parse failure, such as a missing scheme, answers false, so the URL is treated as
            // M3U.
            return false;
        }
    }

    static PlaylistParser.Playlist load(String accountUrl) throws Exception {
        PlaylistParser.Playlist playlist = xtream(accountUrl) ? xtreamPlaylist(new Account(accountUrl))
                : PlaylistParser.parse(get(accountUrl));
        List<PlaylistParser.Entry> entries = playlist.entries;
        // The portal order is optional: any failure keeps the provider's order.
        try {
            entries = order(entries, ChannelOrderService.fetch(accountUrl));
        } catch (Exception ignored) {
        }
        // The guide URL stays the provider's even when the entries were reordered.
        return new PlaylistParser.Playlist(entries, playlist.epgUrl);
    }

    /** Live streams, then movies, then series, each keeping the provider's "num". */
    private static PlaylistParser.Playlist xtreamPlaylist(Account account) throws Exception {
        // Six API calls run in turn, each category map before its list; an error in any of them
        // fails the whole load.
        List<PlaylistParser.Entry> entries = new ArrayList<>();
        Map<String, String> groups = account.categories("get_live_categories");
        for (JSONObject o : account.list("get_live_streams")) {
            // Live channels carry the provider's epg_channel_id and a .ts URL; num reads 0 when
            // missing.
            entries.add(new PlaylistParser.Entry(text(o, "name"),
                    account.stream("live", text(o, "stream_id"), "ts"), group(groups, o), "Live TV",
                    text(o, "epg_channel_id"), text(o, "stream_icon"), "", o.optLong("num"), 0));
        }
        // Movies build their URL from container_extension and keep rating and added time; a
        // missing rating reads 0.
        groups = account.categories("get_vod_categories");
        for (JSONObject o : account.list("get_vod_streams")) {
            PlaylistParser.Entry entry = new PlaylistParser.Entry(text(o, "name"),
                    account.stream("movie", text(o, "stream_id"), extension(o)), group(groups, o),
                    "Movies", "", text(o, "stream_icon"), "", o.optLong("num"),
                    o.optDouble("rating", 0));
            entry.added = o.optLong("added");
            entries.add(entry);
        }
        groups = account.categories("get_series_categories");
        for (JSONObject o : account.list("get_series")) {
            PlaylistParser.Entry entry = new PlaylistParser.Entry(text(o, "name"),
                    "xtream-series:" + text(o, "series_id"), group(groups, o), "Series", "",
                    text(o, "cover"), text(o, "plot"), o.optLong("num"), o.optDouble("rating", 0));
            entry.added = o.optLong("last_modified");
            entries.add(entry);
        }
        return new PlaylistParser.Playlist(entries,
                account.base + "/xmltv.php?" + account.credentials());
    }

    /**
     * Each portal key takes every live entry with that key the first time it is listed. Listed
     * channels get the portal's group name and the numbers 1..n; unlisted live channels follow in
     * their old order, then movies and series unchanged.
     */
    static List<PlaylistParser.Entry> order(List<PlaylistParser.Entry> entries, JSONObject order) {
        // Live entries grouped by portal key in first-seen order; several entries can share one
        // key.
        Map<String, List<PlaylistParser.Entry>> live = new LinkedHashMap<>();
        List<PlaylistParser.Entry> result = new ArrayList<>(), other = new ArrayList<>();
        for (PlaylistParser.Entry entry : entries) {
            // Movies and series keep their order among themselves and always land after every live
            // channel.
            if (!entry.type.equals("Live TV")) other.add(entry);
            else live.computeIfAbsent(ChannelOrderService.key(entry.url, entry.epgId, entry.title),
                    key -> new ArrayList<>()).add(entry);
        }
        JSONArray groups = order.optJSONArray("groups");
        // Missing groups or channels arrays and non-object groups are skipped rather than failing.
        for (int g = 0; groups != null && g < groups.length(); g++) {
            JSONObject group = groups.optJSONObject(g);
            JSONArray channels = group == null ? null : group.optJSONArray("channels");
            for (int c = 0; channels != null && c < channels.length(); c++) {
                // remove lets a key count once: a second listing finds null and is skipped.
                // Numbers run on result.size() + 1 across all groups, so they stay continuous.
                // Example: live A, B, C with keys a, b, c and a group News listing c then a gives
                // C as 1 and A as 2, both in News.
                List<PlaylistParser.Entry> listed = live.remove(channels.optString(c));
                if (listed == null) continue;
                for (PlaylistParser.Entry entry : listed) {
                    result.add(renumber(entry, Brand.name(group.optString("name")), result.size() + 1));
                }
            }
        }
        // Keys still in live were never listed; walking entries again keeps their old order, so in
        // the example B becomes 3 with its own group.
        for (PlaylistParser.Entry entry : entries) {
            String key = entry.type.equals("Live TV")
                    ? ChannelOrderService.key(entry.url, entry.epgId, entry.title) : null;
            if (key != null && live.containsKey(key)) {
                result.add(renumber(entry, entry.group, result.size() + 1));
            }
        }
        // Movies and series are appended without renumbering.
        result.addAll(other);
        return result;
    }

    /** Seasons in order, episodes by number within a season; empty for a non-Xtream account. */
    static List<WatchHistory.Episode> episodes(String accountUrl, String seriesId) throws Exception {
        List<WatchHistory.Episode> result = new ArrayList<>();
        // A non-Xtream account gets an empty list without any network call.
        if (!xtream(accountUrl)) return result;
        Account account = new Account(accountUrl);
        // series_id is encoded here because call appends action as it stands.
        JSONObject info = new JSONObject(account.call("get_series_info&series_id="
                + URLEncoder.encode(seriesId, "UTF-8")));
        JSONObject seasons = info.optJSONObject("episodes");
        // A missing episodes object leaves the list empty; each season value must be an array or
        // getJSONArray throws.
        for (Iterator<String> keys = seasons == null ? null : seasons.keys();
             keys != null && keys.hasNext(); ) {
            JSONArray list = seasons.getJSONArray(keys.next());
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                // Each URL is base/series/user/pass/id.extension, with mp4 when no
                // container_extension is given; a missing season or episode_num reads 0.
                result.add(new WatchHistory.Episode(seriesId,
                        account.stream("series", text(o, "id"), extension(o)), text(o, "title"),
                        o.optInt("season"), o.optInt("episode_num")));
            }
        }
        // The sort is stable, so episodes with equal season and number keep the provider's order.
        result.sort(Comparator.comparingInt((WatchHistory.Episode e) -> e.season)
                .thenComparingInt(e -> e.number));
        return result;
    }

    /**
     * Titles and descriptions arrive base64 encoded. Example replay URL for a 60-minute programme
     * starting 2025-12-17 17:00 UTC: base/timeshift/U/P/60/2025-12-17:18-00/101.ts.
     */
    static List<EpgStore.Programme> guide(String accountUrl, PlaylistParser.Entry channel)
            throws Exception {
        List<EpgStore.Programme> result = new ArrayList<>();
        // Only an Xtream account with a /live/ channel URL gets a guide; others return empty
        // without a call.
        if (!xtream(accountUrl) || !channel.url.contains("/live/")) return result;
        Account account = new Account(accountUrl);
        String path = new URL(channel.url).getPath();
        // The stream id is the last path segment without its extension: /live/U/P/101.ts gives
        // 101.
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (id.lastIndexOf('.') >= 0) id = id.substring(0, id.lastIndexOf('.'));
        JSONObject table = new JSONObject(account.call("get_simple_data_table&stream_id="
                + URLEncoder.encode(id, "UTF-8")));
        JSONArray listings = table.getJSONArray("epg_listings");
        // Start times are formatted in Brand.TIME_ZONE rather than the device's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(Brand.TIME_ZONE));
        for (int i = 0; i < listings.length(); i++) {
            JSONObject o = listings.getJSONObject(i);
            // Timestamps are epoch seconds; missing ones read 0.
            long start = o.optLong("start_timestamp"), stop = o.optLong("stop_timestamp");
            // Only has_archive equal to 1 gives a replay URL. The duration is in whole minutes:
            // start 3600 and stop 7200 give 60, so the id part reads 60/<formatted start>/101
            // before .ts.
            String replay = o.optInt("has_archive") != 1 ? "" : account.stream("timeshift",
                    (stop - start) / 60 + "/" + format.format(new Date(start * 1000)) + "/" + id, "ts");
            // Times become milliseconds; title and description are base64, and malformed text
            // throws from Base64.decode, failing the whole guide.
            result.add(new EpgStore.Programme(start * 1000, stop * 1000, base64(text(o, "title")),
                    base64(text(o, "description")), replay));
        }
        result.sort(Comparator.comparingLong(p -> p.start));
        return result;
    }

    /**
     * Entry's constructor takes no added time, so the copy sets it afterwards; the original entry
     * is left unchanged.
     */
    private static PlaylistParser.Entry renumber(PlaylistParser.Entry entry, String group, long number) {
        PlaylistParser.Entry copy = new PlaylistParser.Entry(entry.title, entry.url, group, entry.type,
                entry.epgId, entry.logo, entry.description, number, entry.rating);
        copy.added = entry.added;
        return copy;
    }

    /** Decoded value of the first such query parameter, null when absent. */
    private static String param(URL url, String name) throws Exception {
        // A URL without a query has no parameters. Names are compared after decoding, and a pair
        // without = has an empty value. Example: a=1&username=U%20V gives U V for username.
        for (String pair : url.getQuery() == null ? new String[0] : url.getQuery().split("&")) {
            int equals = pair.indexOf('=');
            if (URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8").equals(name)) {
                return URLDecoder.decode(equals < 0 ? "" : pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    /** JSON null and missing values read as "". */
    private static String text(JSONObject o, String name) {
        // isNull is true for a missing key and for JSON null alike; numbers come back as text,
        // e.g. stream_id 101 as 101.
        return o.isNull(name) ? "" : o.optString(name);
    }

    private static String group(Map<String, String> groups, JSONObject o) {
        // Unknown or missing category ids fall back to Other, the same fallback the M3U parser
        // uses for a blank group.
        String name = groups.get(text(o, "category_id"));
        return name == null ? "Other" : name;
    }

    /** A missing container_extension defaults to mp4. */
    private static String extension(JSONObject o) {
        String extension = text(o, "container_extension");
        return extension.isEmpty() ? "mp4" : extension;
    }

    private static String base64(String value) {
        // Base64.DEFAULT accepts line breaks in the input; the decoded bytes are read as UTF-8.
        return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
