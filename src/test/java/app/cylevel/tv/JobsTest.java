/*
 * Runs the main user jobs through the activity: opening each home section, the full-screen channel
 * keys, the programme guide, favourites, search filtering, movie resume, recently watched channels
 * and the parental PIN. Views are found by type or content description, and choose(list, row)
 * picks a row. waitFor polls until the screen reflects asynchronous work. Six tests launch on the
 * m3u() account and the movie test on xtream(). restart() checks which state persists.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest extends Harness {
    private Player player() {
        // Returns the player of the first PlayerView that has one, or null when no view has a
        // player, as after leaving playback.
        for (PlayerView v : find(root(), PlayerView.class, p -> p.getPlayer() != null)) return v.getPlayer();
        return null;
    }

    private void section(String button, String heading) {
        click(button);
        waitFor(heading, () -> shows(heading));
    }

    private void liveTv() {
        find(root(), android.view.View.class, v -> "Open Live TV".contentEquals(String.valueOf(v.getContentDescription())))
                .get(0).performClick();
        waitFor("channels", () -> shows("CHANNELS · 7 · 1/1"));
    }

    /**
     * Choosing the same row twice goes full screen: the first OK starts the preview and the second
     * expands it. A second PlayerView appearing marks the switch.
     */
    private void fullScreen(int row) {
        choose(1, row);
        choose(1, row);
        waitFor("full screen", () -> find(root(), PlayerView.class, p -> true).size() == 2);
    }

    private void item(int index) {
        ListView items = dialog().getListView();
        // Clicks the given position in the open dialog's list, then idles 50 ms so the click's
        // handlers run before the caller checks the screen.
        items.performItemClick(null, index, index);
        idle(50);
    }

    @Test public void homeButtonsOpenEverySection() {
        launch(m3u());
        section("Movies", "MOVIES · 4 · 1/1");
        activity.onBackPressed();
        section("Series", "SERIES · 9 · 1/1");
        activity.onBackPressed();
        click("Photos and sources");
        assertTrue(shadowOf(dialog()).getTitle().toString().equals("Photos and sources"));
        dialog().dismiss();
        click("Search");
        // type("") submits an empty query into the search input; the home screen must stay
        // unchanged.
        type("");
        assertTrue("an empty query changes nothing", shows("Photos and sources"));
        click("Search");
        type("srf");
        waitFor("results", () -> shows("RESULTS: srf") && shows("TITLES · 3 · 1/1"));
        activity.onBackPressed();
        section("Favourites", "CHANNELS · 0");
        activity.onBackPressed();
        click("Accounts");
        // The accounts dialog's first text field must already hold the account that launch was
        // given, here the M3U URL.
        assertEquals(m3u(), find(dialog().getWindow().getDecorView(), android.widget.EditText.class, v -> true)
                .get(0).getText().toString());
    }

    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d);
    }

    @Test public void fullScreenKeysStepAndJumpChannels() {
        launch(m3u());
        liveTv();
        fullScreen(1);
        assertTrue(shows("002  SRF 1"));
        // DPAD_UP steps to the next channel number, 002 to 003, and CHANNEL_DOWN steps back to
        // 002.
        key(KeyEvent.KEYCODE_DPAD_UP);
        waitFor("next channel", () -> shows("003  Teleclub Sport"));
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        waitFor("previous channel", () -> shows("002  SRF 1"));
        // A typed digit is applied only after the idle, jumping to 006. Typing 9 twice asks for
        // 99, which does not exist, so 006 stays shown.
        key(KeyEvent.KEYCODE_6);
        idle(1600);
        waitFor("typed number", () -> shows("006  SRF zwei"));
        key(KeyEvent.KEYCODE_9);
        key(KeyEvent.KEYCODE_9);
        idle(2000);
        assertTrue("no channel 99", shows("006  SRF zwei"));
        activity.onBackPressed();
        idle(100);
        // Back leaves full screen and removes the second PlayerView, leaving exactly one.
        assertEquals(1, find(root(), PlayerView.class, p -> true).size());
    }

    @Test public void guideShowsNowNextPastAndPlaysFromTheGuideList() {
        launch(m3u());
        liveTv();
        choose(1, 1);
        waitFor("guide", () -> shows("NOW  ") && shows("NEXT  ") && shows("Tagesschau"));
        click("Guide / Replay");
        assertTrue(shows("PAST  ") && shows("Previous day"));
        click("📅 Guide");
        waitFor("guide list", () -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
        // Adapter item 1 must hold channel 002 as three lines: number and name, then NOW, then
        // NEXT. item(3) then starts channel 004 from the list.
        String first = dialog().getListView().getAdapter().getItem(1).toString();
        assertTrue(first, first.matches("002  SRF 1\nNOW  [^\n]+\nNEXT  [^\n]+"));
        item(3);
        waitFor("plays from guide", () -> shows("004  RTS 1"));
    }

    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    @Test public void favouritesAreStarredListedAndKept() {
        launch(m3u());
        liveTv();
        choose(1, 2);
        // ♡ stars the selected channel 003, whose row then shows ★ before its name. The favourite
        // must survive restart().
        click("♡");
        waitFor("starred", () -> shows("★ Teleclub Sport"));
        restart();
        section("Favourites", "CHANNELS · 1 · 1/1");
        assertTrue(rows(1), rows(1).contains("★ Teleclub Sport"));
        choose(1, 0);
        // Tapping the ★ of the only favourite unstars it and empties the list to CHANNELS · 0.
        tap("★");
        waitFor("removed", () -> shows("CHANNELS · 0"));
    }

    @Test public void searchFiltersASectionAndClears() {
        launch(m3u());
        liveTv();
        click("Search");
        type("");
        assertTrue(shows("CHANNELS · 7 · 1/1"));
        click("Search");
        type("SRF");
        // SRF matches three of the seven channels. The ✕ SRF chip clears the filter and brings
        // back the categories and all seven.
        waitFor("filtered", () -> shows("SEARCH: SRF") && shows("CHANNELS · 3 · 1/1"));
        click("✕  SRF");
        waitFor("cleared", () -> shows("CATEGORIES") && shows("CHANNELS · 7 · 1/1"));
    }

    @Test public void movieDetailsResumeAndContinueWatching() {
        launch(xtream());
        section("Movies", "MOVIES · 4 · 1/1");
        choose(1, 2);
        AlertDialog details = dialog();
        assertEquals("Play", details.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until playback passes 62 s, above the 60 000 ms minimum below which no resume
        // point is kept.
        waitFor("played a while", () -> player() != null && player().getCurrentPosition() > 62_000);
        activity.onBackPressed();
        waitFor("continue", () -> rows(0).contains("Continue watching 1") && rows(0).contains("Recently watched 1"));
        choose(1, 2);
        String resume = dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
        // The label is minutes:seconds, e.g. Resume from 1:02; the optional leading 1 allows
        // minutes up to 19.
        assertTrue(resume, resume.matches("Resume from 1?\\d:\\d\\d"));
        // The neutral button plays from the start, after which the stored resume point for this
        // movie must be 0.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        // Positions are keyed by the account string and the movie's stream URL, built here from
        // the local backend port.
        assertEquals("played from the start", 0, new WatchHistory(activity).resumeAt(xtream(),
                "http://127.0.0.1:" + backend.port() + "/movie/demo/secret/203.mp4"));
    }

    @Test public void recentlyWatchedChannelsAreListedNewestFirst() {
        launch(m3u());
        liveTv();
        // Watching 001 and then 004 in full screen records both. After restart the list shows the
        // newest, 004, first.
        fullScreen(0);
        activity.onBackPressed();
        fullScreen(3);
        activity.onBackPressed();
        restart();
        liveTv();
        waitFor("recent", () -> rows(0).contains("Recently watched 2"));
        choose(0, 1);
        waitFor("list", () -> rows(1).startsWith("004 RTS 1 |001 RSI LA 1 |"));
    }

    @Test public void adultCategoriesNeedTheParentalPin() {
        launch(m3u());
        liveTv();
        // Category row 5 is the locked adult group. An empty PIN gives the Wrong PIN. toast and
        // keeps the 🔒 mark.
        choose(0, 5);
        type("");
        assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(0).contains("🔒 Adult"));
        choose(0, 5);
        type("1234");
        waitFor("unlocked", () -> rows(1).startsWith("008 Nachtkanal"));
        // The unlock does not outlast restart(): 0000 is refused and 1234 has to be entered again.
        restart();
        liveTv();
        choose(0, 5);
        type("0000");
        assertEquals("Wrong PIN.", ShadowToast.getTextOfLatestToast());
        choose(0, 5);
        type("1234");
        waitFor("unlocked again", () -> rows(1).startsWith("008 Nachtkanal"));
    }
}
