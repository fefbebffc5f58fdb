/*
 * Checks the Live TV library of the M3U account: categories with counts, numbered channel rows,
 * filtering by group, preview then full-screen playback, and the message for streams that cannot
 * play. It also checks that a saved account is kept across restart and that a URL that fails to
 * load leaves the loaded channels in place.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends Harness {
    private Player player() {
        for (PlayerView v : find(root(), PlayerView.class, p -> p.getPlayer() != null)) return v.getPlayer();
        return null;
    }

    private void openLiveTv() {
        find(root(), android.view.View.class, v -> "Open Live TV".contentEquals(String.valueOf(v.getContentDescription())))
                .get(0).performClick();
        waitFor("channels", () -> shows("CHANNELS · 7 · 1/1"));
    }

    @Test public void liveTvListsCategoriesAndNumberedChannels() {
        launch(m3u());
        openLiveTv();
        waitFor("categories", () -> rows(0).startsWith("All 7 |"));
        assertTrue(rows(0), rows(0).contains("News 2 |") && rows(0).contains("🔒 Adult 1 |"));
        assertTrue(rows(1), rows(1).contains("001 RSI LA 1 |002 SRF 1 |") && rows(1).contains("004 RTS 1 |"));
        // Category row 4 holds two channels, 006 and 007, so the count drops to 2.
        choose(0, 4);
        waitFor("group", () -> shows("CHANNELS · 2 · 1/1") && rows(1).startsWith("006 SRF zwei |007 MySports |"));
    }

    @Test public void previewThenFullScreenAndStreamErrors() {
        launch(m3u());
        openLiveTv();
        choose(1, 1);
        waitFor("preview plays", () -> player() != null && player().getPlaybackState() == Player.STATE_READY);
        assertTrue(shows("OK again: full screen"));
        choose(1, 1);
        waitFor("full screen", () -> find(root(), PlayerView.class, p -> true).size() == 2);
        assertTrue(shows("002  SRF 1"));
        activity.onBackPressed();
        idle(100);
        // After back no PlayerView keeps a player, so the preview's player is gone too.
        assertTrue(find(root(), PlayerView.class, p -> p.getPlayer() != null).isEmpty());
        // Row 4 (channel 005) gets a 404 and row 6 (channel 007) is an HLS stream; both must end
        // in the same unavailable message.
        choose(1, 4);
        waitFor("404 stream", () -> shows("Stream unavailable. Choose another channel."));
        choose(1, 2);
        choose(1, 6);
        waitFor("hls stream", () -> shows("Stream unavailable. Choose another channel."));
    }

    @Test public void accountIsKeptAndABadUrlKeepsTheList() {
        launch(null);
        click("Accounts");
        type(m3u());
        openLiveTv();
        restart();
        openLiveTv();
        activity.onBackPressed();
        click("Accounts");
        // The backend serves no playlist at this path, so a toast reports the failure. The later
        // openLiveTv calls, including after restart, still expect all 7 channels.
        type("http://127.0.0.1:" + backend.port() + "/nothing.m3u");
        waitFor("message", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Playlist could not be loaded"));
        openLiveTv();
        restart();
        openLiveTv();
    }
}
