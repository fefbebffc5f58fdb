package app.cylevel.tv;

import android.util.Xml;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;

/** XMLTV programme guides, one per source, keyed by channel id. */
final class EpgStore {
    static final class Programme {
        /** Epoch milliseconds. */
        final long start, stop;
        final String title, description;
        /** "" when the programme cannot be replayed. */
        final String replayUrl;

        Programme(long start, long stop, String title, String description, String replayUrl) {
            this.start = start;
            this.stop = stop;
            this.title = title;
            this.description = description;
            this.replayUrl = replayUrl;
        }
    }

    /** Source to channel id to programmes sorted by start; each guide is replaced whole. */
    private final Map<String, Map<String, List<Programme>>> guides = new ConcurrentHashMap<>();

    void load(String source, String xmltvUrl) throws Exception {
        PlaylistLoader.get(xmltvUrl, in -> { load(source, in); return null; });
    }

    /**
     * Keeps the first title and desc of each programme. A programme whose start or stop is missing
     * or unreadable is skipped; times without an offset are read in Brand.TIME_ZONE.
     */
    void load(String source, InputStream xmltv) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(xmltv, null);
        SimpleDateFormat zoned = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        SimpleDateFormat local = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        local.setTimeZone(TimeZone.getTimeZone(Brand.TIME_ZONE));
        Map<String, List<Programme>> channels = new HashMap<>();
        String channel = null, title = "", description = "";
        long start = 0, stop = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
             event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG && name.equals("programme")) {
                channel = parser.getAttributeValue(null, "channel");
                title = description = "";
                try {
                    start = time(parser.getAttributeValue(null, "start"), zoned, local);
                    stop = time(parser.getAttributeValue(null, "stop"), zoned, local);
                } catch (Exception e) {
                    channel = null;
                }
            } else if (event == XmlPullParser.START_TAG && channel != null) {
                if (name.equals("title") && title.isEmpty()) title = parser.nextText().trim();
                else if (name.equals("desc") && description.isEmpty()) description = parser.nextText().trim();
            } else if (event == XmlPullParser.END_TAG && name.equals("programme") && channel != null) {
                channels.computeIfAbsent(channel, key -> new ArrayList<>())
                        .add(new Programme(start, stop, title, description, ""));
                channel = null;
            }
        }
        for (List<Programme> list : channels.values()) list.sort(Comparator.comparingLong(p -> p.start));
        guides.put(source, channels);
    }

    /** now is not used for filtering: the caller picks past, current and next itself. */
    List<Programme> guide(String source, PlaylistParser.Entry entry, long now) {
        Map<String, List<Programme>> channels = guides.get(source);
        List<Programme> programmes = channels == null ? null : channels.get(entry.epgId);
        return programmes == null ? Collections.emptyList() : Collections.unmodifiableList(programmes);
    }

    /** Example: "20261217180000 +0100"; only the first 14 digits and the offset count. */
    private static long time(String value, SimpleDateFormat zoned, SimpleDateFormat local)
            throws Exception {
        String offset = value.substring(14).trim();
        return offset.isEmpty() ? local.parse(value.substring(0, 14)).getTime()
                : zoned.parse(value.substring(0, 14) + " " + offset).getTime();
    }
}
