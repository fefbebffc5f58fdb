package app.cylevel.tv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** M3U playlist model and parser. */
final class PlaylistParser {
    /** key="value" attributes of #EXTM3U and #EXTINF lines. */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    static final class Entry {
        final String title, url, group, type, epgId, logo, description;
        final long number;
        final double rating;
        /** Provider "added"/"last_modified" time in epoch seconds, 0 when unknown. */
        long added;

        Entry(String title, String url, String group, String type, String epgId, String logo,
              String description, long number, double rating) {
            this.title = title;
            this.url = url;
            this.group = group;
            this.type = type;
            this.epgId = epgId;
            this.logo = logo;
            this.description = description;
            this.number = number;
            this.rating = rating;
        }
    }

    static final class Playlist {
        final List<Entry> entries;
        /** "" when the playlist names no guide. */
        final String epgUrl;

        Playlist(List<Entry> entries, String epgUrl) {
            this.entries = entries;
            this.epgUrl = epgUrl;
        }
    }

    private PlaylistParser() {
    }

    /**
     * Each #EXTINF line pairs with the next non-comment line as its URL. Live channels, movies and
     * series are each numbered 1, 2, 3... in playlist order; tvg-chno is ignored.
     */
    static Playlist parse(String m3u) {
        List<Entry> entries = new ArrayList<>();
        Map<String, Long> counters = new HashMap<>();
        String epgUrl = "";
        Map<String, String> info = null;
        String title = "";
        for (String raw : m3u.split("\r\n|\r|\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTM3U")) {
                Map<String, String> header = attributes(line);
                epgUrl = header.getOrDefault("url-tvg", header.getOrDefault("x-tvg-url", ""));
            } else if (line.startsWith("#EXTINF:")) {
                // The title follows the first comma outside quotes, so quoted groups may hold commas.
                int comma = -1;
                boolean quoted = false;
                for (int i = 0; i < line.length() && comma < 0; i++) {
                    char c = line.charAt(i);
                    if (c == '"') quoted = !quoted;
                    else if (c == ',' && !quoted) comma = i;
                }
                info = attributes(comma < 0 ? line : line.substring(0, comma));
                title = comma < 0 ? "" : line.substring(comma + 1).trim();
            } else if (!line.isEmpty() && !line.startsWith("#") && info != null) {
                String type = type(line);
                long number = counters.merge(type, 1L, Long::sum);
                // A missing or blank group-title falls back to "Other".
                String group = info.getOrDefault("group-title", "").trim();
                entries.add(new Entry(title, line, group.isEmpty() ? "Other" : group, type,
                        info.getOrDefault("tvg-id", ""), info.getOrDefault("tvg-logo", ""), "",
                        number, 0));
                info = null;
            }
        }
        return new Playlist(entries, epgUrl);
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> result = new HashMap<>();
        Matcher match = ATTRIBUTE.matcher(line);
        while (match.find()) result.putIfAbsent(match.group(1).toLowerCase(Locale.ROOT), match.group(2));
        return result;
    }

    /** Only the URL's path counts: "/movie/" makes Movies, "/series/" Series, anything else Live TV. */
    private static String type(String url) {
        int scheme = url.indexOf("://");
        int start = scheme < 0 ? 0 : url.indexOf('/', scheme + 3);
        String path = start < 0 ? "" : url.substring(start).replaceAll("[?#].*", "");
        return path.contains("/movie/") ? "Movies" : path.contains("/series/") ? "Series" : "Live TV";
    }
}
