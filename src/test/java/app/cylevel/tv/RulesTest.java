/*
 * Checks the rules behind the screens without the activity: brand renaming and clock text, the
 * WatchHistory resume window and 60-entry trim, and PlaylistCatalog paging by 60, page clamping,
 * group counts, adult groups, lookup by number and the four movie orders. entry() derives each URL
 * from type and number, so the entries differ from one another.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static PlaylistParser.Entry entry(String title, String type, String group, long number, double rating, long added) {
        PlaylistParser.Entry e = new PlaylistParser.Entry(title, "http://p/" + type + "/" + number, group, type,
                "", "", "", number, rating);
        e.added = added;
        return e;
    }

    private static String titles(PlaylistCatalog.Page page) {
        StringBuilder all = new StringBuilder();
        for (PlaylistParser.Entry e : page.entries) all.append(e.title).append(",");
        return all.toString();
    }

    @Test public void brandAndClockGiveWhatTheirCommentsShow() {
        // 3 725 000 ms is 1 h 2 min 5 s, giving 1:02:05. 125 999 ms truncates to 125 s, giving
        // 2:05 with no hour part.
        assertEquals("ch-1.2", Brand.release("1.2"));
        assertEquals("CH TV Sport", Brand.name("MKD Sport"));
        assertEquals("CH TV News · CH TV", Brand.name("MKD News · MKD"));
        assertNull(Brand.name(null));
        assertEquals("1:02:05", WatchHistory.clock(3725000));
        assertEquals("2:05", WatchHistory.clock(125999));
    }

    @Test public void historyKeepsResumablePositionsOnlyAndTrimsTo60() {
        WatchHistory history = new WatchHistory(RuntimeEnvironment.getApplication());
        PlaylistParser.Entry movie = entry("Film", "Movies", "Kino", 1, 0, 0);
        // Each pair is a position and the expected resume point in a one-hour movie. Under 60 000
        // gives 0, 60 000 up to 3 420 000 is kept, and anything later gives 0. Only kept positions
        // appear in continueWatching.
        long[][] cases = {{59_999, 0}, {60_000, 60_000}, {3_420_000, 3_420_000}, {3_420_001, 0}};
        for (long[] c : cases) {
            history.watched("s", "Continue", movie);
            history.position("s", movie.url, c[0], 3_600_000);
            assertEquals(c[1], history.resumeAt("s", movie.url));
            assertEquals(c[1] > 0 ? 1 : 0, history.continueWatching("s", 60).size());
        }
        for (int i = 1; i <= 65; i++) {
            history.watched("s", "Live TV", entry("Ch " + i, "Live TV", "News", i, 0, 0));
            // Advances the clock 2 ms between entries, so their newest-first order is strict.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        }
        // 65 channels trim to 60, dropping Ch 1 to Ch 5, so the oldest left is Ch 6 at index 59.
        assertEquals(60, history.recentCount("s", "Live TV"));
        List<PlaylistParser.Entry> recent = history.recent("s", "Live TV");
        assertEquals("Ch 65", recent.get(0).title);
        assertEquals("Ch 6", recent.get(59).title);
        history.close();
    }

    @Test public void catalogPagesSixtyClampsAndSorts() {
        PlaylistCatalog catalog = new PlaylistCatalog(RuntimeEnvironment.getApplication().getSharedPreferences("t", 0));
        List<PlaylistParser.Entry> entries = new ArrayList<>();
        for (int i = 1; i <= 130; i++) entries.add(entry("Ch " + i, "Live TV", i % 2 == 0 ? "Even" : "Odd", i, 0, 0));
        entries.add(entry("Adult 1", "Live TV", "Adult XXX", 131, 0, 0));
        entries.add(entry("beta", "Movies", "Kino", 1, 7.0, 0));
        entries.add(entry("Alpha", "Movies", "Kino", 2, 9.1, 200));
        entries.add(entry("gamma", "Movies", "Kino", 3, 8.0, 0));
        entries.add(entry("Delta", "Movies", "Kino", 4, 5.5, 300));
        catalog.set("s", entries);
        // All counts 130, without the channel in the adult group. Pages of 60 give 60, 60 and 10,
        // so page 2 starts at Ch 121.
        PlaylistCatalog.Page last = catalog.page("Live TV", "All", "", 2, "s");
        assertEquals(2, last.index);
        assertEquals(130, last.total);
        assertEquals("Ch 121", last.entries.get(0).title);
        assertEquals(10, last.entries.size());
        // A page past the end clamps to the last page, 2, and a query that matches nothing gives
        // page 0.
        assertEquals(2, catalog.page("Live TV", "All", "", 9, "s").index);
        assertEquals(0, catalog.page("Live TV", "All", "nothing", 3, "s").index);
        assertEquals(65, catalog.page("Live TV", "Even", "", 0, "s").total);
        assertEquals(1, catalog.page("Live TV", "Adult XXX", "", 0, "s").total);
        List<PlaylistCatalog.Category> groups = catalog.categories("Live TV", "");
        assertEquals("All", groups.get(0).name);
        assertEquals(130, groups.get(0).count);
        assertTrue(PlaylistCatalog.isAdult("Adult XXX") && !PlaylistCatalog.isAdult("News"));
        assertEquals("Ch 61", catalog.liveByNumber(61).title);
        assertNull(catalog.liveByNumber(999));
        // default keeps input order. added puts the 300 and 200 values first, then the undated
        // titles. rating sorts highest first, and title sorts A to Z regardless of case.
        assertEquals("beta,Alpha,gamma,Delta,", titles(catalog.page("Movies", "All", "", 0, "s", "default")));
        assertEquals("Delta,Alpha,gamma,beta,", titles(catalog.page("Movies", "All", "", 0, "s", "added")));
        assertEquals("Alpha,gamma,beta,Delta,", titles(catalog.page("Movies", "All", "", 0, "s", "rating")));
        assertEquals("Alpha,beta,Delta,gamma,", titles(catalog.page("Movies", "All", "", 0, "s", "title")));
    }
}
