/*
 * Builds stable identity keys for channels and fetches the portal's channel-order JSON for the
 * host serving a media playlist. The two static methods are independent; fetch returns the parsed
 * object with no caching.
 */
package app.cylevel.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Client for the portal's channel-order metadata. */
final class ChannelOrderService {
    /**
     * Captures a numeric final path segment, optionally ending .ts or .m3u8: "/live/a/b/1234.ts"
     * yields "1234".
     */
    private static final Pattern STREAM = Pattern.compile("/([0-9]+)(?:\\.(?:ts|m3u8))?$", Pattern.CASE_INSENSITIVE);

    /** Stable channel key: stream id from the URL, else EPG id, else the normalized title. */
    static String key(String playUrl, String tvgId, String title) {
        String path = URI.create(playUrl).getPath();
        Matcher match = STREAM.matcher(path == null ? "" : path);
        if (match.find()) return "stream:" + match.group(1);
        // tvgId must be non-null; an empty id falls through to the title key.
        if (!tvgId.isEmpty()) return "epg:" + tvgId;
        // NFKC plus whitespace collapsing and lowercasing makes "  BBC   One " and "bbc one" both
        // "title:bbc one".
        String name = Normalizer.normalize(title, Normalizer.Form.NFKC).trim()
                .replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return "title:" + name;
    }

    static JSONObject fetch(String mediaPlaylistUrl) throws Exception {
        URL media = new URL(mediaPlaylistUrl);
        // Port is kept only when explicit and non-default: "h:8080" stays, ":80" on http drops to
        // "h".
        String host = media.getHost().toLowerCase(Locale.ROOT) +
                ((media.getPort() > 0 && media.getPort() != media.getDefaultPort()) ? ":" + media.getPort() : "");
        HttpURLConnection http = (HttpURLConnection) new URL(
                BuildConfig.PORTAL_BASE_URL + "/api/channel-order?host=" +
                        URLEncoder.encode(host, "UTF-8")).openConnection();
        // Redirects are not followed, so any 3xx reply fails the 200 check below.
        http.setInstanceFollowRedirects(false); http.setConnectTimeout(5000); http.setReadTimeout(8000);
        try {
            if (http.getResponseCode() != 200) throw new IOException();
            // The body is read under a 1,500,000-byte cap and a deadline 10 seconds from now.
            try (InputStream in = new PlaylistLoader.LimitedInputStream(http.getInputStream(), 1_500_000L,
                    System.nanoTime() + 10_000_000_000L);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) != -1) out.write(b, 0, n);
                JSONObject result = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                // A missing "groups" array makes getJSONArray throw, and more than 500 groups is
                // rejected.
                if (result.getJSONArray("groups").length() > 500) throw new IOException();
                return result;
            }
        } finally { http.disconnect(); }
    }
}
