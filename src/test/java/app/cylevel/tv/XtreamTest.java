/*
 * Exercises an Xtream account: channels, movies and series loading, the movie sort bar and its
 * persistence, episodes by season, archive replay from the provider guide, and failures for wrong
 * credentials, a missing playlist and a malformed answer. The last test calls PlaylistLoader
 * directly and runs its own HttpServer for the malformed reply.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.ListView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XtreamTest extends Harness {

    private void section(String button, String heading) {
        click(button);
        waitFor(heading, () -> shows(heading));
    }

    @Test public void xtreamAccountLoadsChannelsMoviesAndSeries() {
        launch(null);
        click("Accounts");
        type(xtream());
        section("Movies", "MOVIES · 4 · 1/1");
        // Movie rows show the rating before the title.
        assertTrue(rows(1), rows(1).startsWith("7.4 Alpenglühen |6.8 Der Bergführer |8.2 Gletscherwelten |"));
        activity.onBackPressed();
        section("Series", "SERIES · 2 · 1/1");
        activity.onBackPressed();
        click("Search");
        type("a");
        // Search results mix types, each with its mark: TV for a channel, 🎬 for a movie and ▣ for
        // a series.
        waitFor("all types", () -> shows("RESULTS: a") && rows(1).contains("TV RSI LA 1") && rows(1).contains("🎬 Alpenglühen")
                && rows(1).contains("▣ Der Bestatter"));
    }

    @Test public void sortBarOrdersPostersAndIsRemembered() {
        launch(xtream());
        section("Movies", "MOVIES · 4 · 1/1");
        click("Recently added");
        // Both orders sort the same four movies. The last choice, Top rated, is still applied
        // after leaving and reopening Movies.
        waitFor("added", () -> rows(1).startsWith("6.8 Der Bergführer |7.4 Alpenglühen |8.2 Gletscherwelten |7.1 Le Léman |"));
        click("Top rated");
        waitFor("rating", () -> rows(1).startsWith("8.2 Gletscherwelten |7.4 Alpenglühen |7.1 Le Léman |"));
        activity.onBackPressed();
        section("Movies", "MOVIES · 4 · 1/1");
        waitFor("kept", () -> rows(1).startsWith("8.2 Gletscherwelten |"));
        click("A – Z");
        waitFor("title", () -> rows(1).startsWith("7.4 Alpenglühen |6.8 Der Bergführer |8.2 Gletscherwelten |7.1 Le Léman |"));
        click("Default");
    }

    @Test public void seriesEpisodesBySeasonAndLastOneFirst() {
        launch(xtream());
        section("Series", "SERIES · 2 · 1/1");
        choose(1, 0);
        waitFor("episodes", () -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
        ListView items = dialog().getListView();
        // Episodes are listed by season, with index 3 the first episode of season 2.
        assertEquals("S1 E1 · Der erste Fall", items.getAdapter().getItem(0));
        assertEquals("S2 E1 · Neuanfang", items.getAdapter().getItem(3));
        items.performItemClick(null, 3, 3);
        idle(50);
        waitFor("plays", () -> shows("Der Bestatter · Neuanfang"));
        activity.onBackPressed();
        choose(1, 0);
        // Reopening builds a new dialog list that puts the last played episode first, marked ▶.
        waitFor("last first", () -> dialog().getListView() != items
                && "▶ S2 E1 · Neuanfang".equals(dialog().getListView().getAdapter().getItem(0)));
    }

    @Test public void providerGuideOffersReplayOfArchivedProgrammes() {
        launch(xtream());
        find(root(), android.view.View.class, v -> "Open Live TV".contentEquals(String.valueOf(v.getContentDescription())))
                .get(0).performClick();
        waitFor("channels", () -> shows("CHANNELS · 7 · 1/1"));
        choose(1, 1);
        click("Guide / Replay");
        // Replay must play a URL under /timeshift/ for the account's user and password path.
        waitFor("archive", () -> shows("↶ Play from start"));
        click("↶ Play from start");
        waitFor("replay plays", () -> {
            Player p = find(root(), PlayerView.class, v -> v.getPlayer() != null).get(0).getPlayer();
            return p.getPlaybackState() == Player.STATE_READY
                    && p.getCurrentMediaItem().localConfiguration.uri.getPath().startsWith("/timeshift/demo/secret/");
        });
    }

    @Test public void failedOrMalformedProviderAnswersThrow() throws Exception {
        String base = "http://127.0.0.1:" + backend.port();
        // Both a wrong password and a path with no playlist must make load throw.
        String[] accounts = {base + "/get.php?username=demo&password=wrong", base + "/nothing.m3u"};
        for (String account : accounts) {
            try { PlaylistLoader.load(account); fail(account); } catch (Exception expected) { }
        }
        com.sun.net.httpserver.HttpServer bad = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // A JSON object where a list is expected counts as malformed. Stopping the server in
        // finally frees it even when the assertion fails.
        bad.createContext("/", call -> reply(call, 200, "{\"not\":\"a list\"}"));
        bad.start();
        try {
            PlaylistLoader.load("http://127.0.0.1:" + bad.getAddress().getPort() + "/get.php?username=a&password=b");
            fail("malformed answer");
        } catch (Exception expected) {
        } finally { bad.stop(0); }
        // Asks the M3U account for the guide of an entry it does not know and expects an empty
        // result rather than an exception.
        assertTrue(PlaylistLoader.guide(m3u(), new PlaylistParser.Entry("x", base + "/stream/101.ts", "", "Live TV",
                "", "", "", 1, 0)).isEmpty());
    }
}
