/*
 * Builds every screen inside one FrameLayout root: a home page, or a TVLibraryView for one
 * section, with a full-screen PlayerView and text overlay stacked on top during playback.
 * Playlist, guide and episode work runs on executors and posts results to the main-looper handler
 * before touching views. One lazily built ExoPlayer is shared by the library's preview surface and
 * the full-screen view, while playing, shown and recorded track what it holds. Dialog and callback
 * results return through small Consumer classes such as CheckPin and PlayChannel, which reach
 * private methods via the static helpers at the end.
 */
package app.cylevel.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/** The start: home screen, the library sections, the full-screen player and the dialogs. */
public final class MainActivity extends Activity implements TVLibraryView.Host {
    /**
     * Main-thread queue for the results of background tasks and for the delayed channel jump.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread pools run their tasks one at a time in submission order; this one is only
     * handed to the slideshow.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Runs the library's work, the provider guide, episode lists and the category guide, so these
     * queue behind each other.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Playlist and XMLTV loading; a second account load waits until the first finishes.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Two threads shared by the poster loader.
     */
    private final ExecutorService posters = Executors.newFixedThreadPool(2);
    private final EpgStore epg = new EpgStore();
    /**
     * Channel number typed in full screen, at most six digits, cleared by a jump or by leaving
     * full screen.
     */
    private final StringBuilder digits = new StringBuilder();
    /**
     * One stored Runnable, so removeCallbacks can cancel the pending jump; a new method reference
     * each time would not match the posted one.
     */
    private final Runnable jump = this::jump;
    private SharedPreferences prefs;
    private PlaylistCatalog catalog;
    private PosterLoader images;
    private WatchHistory history;
    private FrameLayout root;
    private CitySlideshow slideshow;
    private TVLibraryView library;
    /**
     * Section and search of the open library, reused to reopen it after a reload or when the
     * search is cleared.
     */
    private String section = "", query = "";
    /**
     * Playlist URL of the loaded account; background tasks copy it into a local first, so a switch
     * during the task does not change which account they read.
     */
    private volatile String source = "";
    private ExoPlayer player;
    private PlayerView full;
    private TextView osd;
    /**
     * playing is the entry loaded into the player, preview or full screen; shown is the one in
     * full screen, whose number the overlay shows; recorded is the one whose progress is saved,
     * the channel rather than the programme for a replay.
     */
    private PlaylistParser.Entry playing, shown, recorded;
    /**
     * Set only by a correct PIN and never stored, so each new activity starts locked.
     */
    private boolean adultOk;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("luma", 0);
        catalog = new PlaylistCatalog(prefs);
        images = new PosterLoader(posters);
        history = new WatchHistory(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101418);
        setContentView(root);
        // The home page shows before the saved account is read and loaded; if a section is opened
        // meanwhile, load() reopens it with the new list.
        home();
        source = prefs.getString("account", "");
        if (!source.isEmpty()) load(source, new SavedPlaylistFailed(this));
    }

    private boolean english() { return !I18n.lang().equals("mk"); }
    private String t(String mk, String en) { return I18n.t(mk, en); }
    /**
     * Rounds to the nearest pixel: 7 dp at density 1.5 gives 10.5 + 0.5, so 11 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private void home() {
        // Closing the library also stops the shared player, so a preview does not keep playing
        // behind the home page.
        closeLibrary();
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(24), dp(18), dp(24), dp(14));
        slideshow = new CitySlideshow(this, english(), () -> openSection("Live TV", ""), network, true);
        // Height 0 with weight 1 lets the slideshow fill what the 46 dp button row leaves.
        page.addView(slideshow, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setPadding(0, dp(10), 0, 0);
        button(buttons, t("Филмови", "Movies"), () -> openSection("Movies", ""));
        button(buttons, t("Серии", "Series"), () -> openSection("Series", ""));
        button(buttons, t("Омилени", "Favourites"), () -> openSection("Favourites", ""));
        button(buttons, t("Пребарај", "Search"), () -> prompt(t("Пребарај", "Search"), "",
                InputType.TYPE_CLASS_TEXT, new SearchAll(this)));
        button(buttons, t("Мои сметки", "Accounts"), this::accounts);
        button(buttons, t("Фотографии и извори", "Photos and sources"), slideshow::showCredits);
        page.addView(buttons, new LinearLayout.LayoutParams(-1, dp(46)));
        root.removeAllViews();
        root.addView(page);
    }

    /**
     * Each button gets width 0 and weight 1, so the row splits its width evenly, with a 6 dp gap
     * after every button.
     */
    private void button(LinearLayout row, String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(13);
        b.setPadding(dp(4), 0, dp(4), 0);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1);
        p.rightMargin = dp(6);
        row.addView(b, p);
    }

    private void openSection(String name, String search) {
        closeLibrary();
        section = name;
        query = search;
        // Dropping the reference keeps onStart and onStop from resuming or stopping a slideshow
        // that is no longer on screen.
        slideshow = null;
        // The library is built with the source current now; a later account switch is picked up by
        // reopening it.
        library = new TVLibraryView(this, english(), name, search, catalog, epg, worker, images, source, this);
        library.setPadding(dp(24), dp(18), dp(24), dp(14));
        root.removeAllViews();
        root.addView(library);
        library.focusChannels();
    }

    private void closeLibrary() {
        if (library == null) return;
        library.dispose();
        // The preview surface goes with the library, so the shared player is stopped and playing
        // cleared; otherwise playFull could treat a later entry with the same URL as already
        // playing.
        if (player != null) player.stop();
        playing = null;
        library = null;
    }

    private void background(ExecutorService executor, Runnable work) {
        // After onDestroy shuts the pools down, new tasks are rejected and dropped here without
        // running.
        try { executor.execute(work); } catch (RejectedExecutionException ignored) { }
    }

    /** Loads an account off the main thread; a failure says so and keeps the old list. */
    private void load(String url, Consumer<String> failed) {
        // Runs on loader. A failed download posts failed with the URL and returns before the
        // catalog, source or saved account are touched.
        Consumer<String> guideFailed = new ProgrammeGuideFailed(this);
        background(loader, () -> {
            PlaylistParser.Playlist list;
            try { list = PlaylistLoader.load(url); } catch (Exception e) {
                handler.post(() -> failed.accept(t("Листата не може да се вчита: ", "Playlist could not be loaded: ") + url));
                return;
            }
            // Catalog, source and saved account change together on the main thread, so views never
            // see a new list under the old source.
            handler.post(() -> {
                catalog.set(url, list.entries);
                source = url;
                prefs.edit().putString("account", url).apply();
                // Reopening rebuilds the library on the new list; it is skipped in full screen
                // because openSection would stop the player.
                if (library != null && full == null) openSection(section, query);
            });
            // Without a guide URL the load ends here.
            if (list.epgUrl.isEmpty()) return;
            try {
                // The guide downloads on the loader thread after the catalog swap was posted, so
                // the list can show before its programmes; it is stored under the same URL as the
                // catalog.
                epg.load(url, list.epgUrl);
                handler.post(() -> { if (library != null) library.refreshGuide(); });
            } catch (Exception e) {
                // A guide failure only shows a message; the playlist stays loaded.
                handler.post(() -> guideFailed.accept(t("Водичот не може да се вчита.", "The programme guide could not be loaded.")));
            }
        });
    }

    private void prompt(String title, String value, int type, Consumer<String> done) {
        EditText input = new EditText(this);
        input.setSingleLine();
        input.setInputType(type);
        input.setText(value);
        // OK hands the trimmed text to done; Cancel closes without calling it.
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton(t("Во ред", "OK"), (d, w) -> done.accept(input.getText().toString().trim()))
                .setNegativeButton(t("Откажи", "Cancel"), null).show();
    }

    private ExoPlayer player() {
        // Built once and reused by preview and full screen until onDestroy releases it.
        if (player != null) return player;
        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            // Any playback error ends up in failed().
            @Override public void onPlayerError(PlaybackException error) { failed(); }
        });
        return player;
    }

    private void play(String url, long at) {
        // A RuntimeException here posts failed() instead of calling it, so the caller's remaining
        // steps run before failed() clears the playback state.
        try {
            // at is the start position in milliseconds; 0 starts from the beginning.
            player().setMediaItem(MediaItem.fromUri(url), at);
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (RuntimeException unsupported) { handler.post(this::failed); }
    }

    private void failed() {
        // Clears playing, leaves full screen with its progress saved, and lets the library react
        // before the message.
        playing = null;
        leaveFull();
        if (library != null) library.playbackError();
        toast(t("Стримот не е достапен.", "Stream unavailable."));
    }

    @Override public void preview(PlaylistParser.Entry entry, PlayerView surface) {
        // Ignored during full screen or without a surface; otherwise the entry always restarts
        // from 0, even with the same URL.
        if (full != null || surface == null) return;
        surface.setPlayer(player());
        playing = entry;
        play(entry.url, 0);
    }

    /**
     * The entry shown is also the one recorded.
     */
    @Override public void fullscreen(PlaylistParser.Entry entry) { playFull(entry, entry); }

    /** Plays entry full screen and records what was watched (a replay records its channel). */
    private void playFull(PlaylistParser.Entry entry, PlaylistParser.Entry watched) {
        // The first call builds the full-screen view and overlay on top of the library; later
        // calls, such as channel steps and jumps, first save the outgoing entry's progress while
        // recorded still names it.
        if (full == null) {
            full = new PlayerView(this);
            full.setBackgroundColor(0xFF000000);
            full.setKeepScreenOn(true);
            root.addView(full, new FrameLayout.LayoutParams(-1, -1));
            osd = new TextView(this);
            osd.setTextSize(22);
            osd.setTextColor(0xFFF4F5F7);
            osd.setShadowLayer(4, 0, 0, 0xFF000000);
            root.addView(osd, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
            osd.setPadding(dp(24), dp(18), 0, 0);
            // The preview surface is detached so the one player renders only in the full-screen
            // view.
            if (library != null && library.playerView() != null) library.playerView().setPlayer(null);
        } else saveProgress();
        full.setPlayer(player());
        full.requestFocus();
        // The same URL as what is already loaded means no restart: opening the previewed channel
        // full screen keeps the stream running.
        boolean same = playing != null && playing.url.equals(entry.url);
        shown = entry;
        recorded = watched;
        playing = entry;
        // Live channels show a three-digit number: 7 and "News" give "007  News".
        osd.setText(entry.type.equals("Live TV") ? String.format(Locale.US, "%03d  %s", entry.number, entry.title) : entry.title);
        // Live streams start at 0; other entries resume at the position history saved for this URL
        // under the current source.
        if (!same) play(entry.url, entry.type.equals("Live TV") ? 0 : history.resumeAt(source, entry.url));
        // History is keyed by the watched entry's type, so a replay counts as its channel.
        history.watched(source, watched.type, watched);
    }

    private void saveProgress() {
        // Live streams have no progress, and without a player there is no position to read.
        if (recorded == null || recorded.type.equals("Live TV") || player == null) return;
        // Files the entry under "Continue" and stores its position and duration from the player.
        history.watched(source, "Continue", recorded);
        history.position(source, recorded.url, player.getCurrentPosition(), player.getDuration());
    }

    private void leaveFull() {
        if (full == null) return;
        // Progress is saved first, while recorded and the player still describe the outgoing item;
        // then the views go and the state is cleared.
        saveProgress();
        if (player != null) player.stop();
        full.setPlayer(null);
        root.removeView(full);
        root.removeView(osd);
        full = null;
        shown = recorded = playing = null;
        // A pending jump and typed digits are dropped so no number fires after leaving.
        handler.removeCallbacks(jump);
        digits.setLength(0);
        if (library != null) { library.playbackStopped(); library.refreshCategories(); library.focusChannels(); }
    }

    /** Full-screen keys of a live channel: up/down and CHANNEL up/down step, digits jump. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Only handled while a live channel is full screen with a library open, and only on key
        // down; all other events take the default path.
        if (full != null && library != null && shown.type.equals("Live TV")
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            // Up and CHANNEL up give 1, down and CHANNEL down give -1, any other key 0.
            int step = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_CHANNEL_UP ? 1
                    : key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_DOWN ? -1 : 0;
            if (step != 0) {
                // The library picks the neighbouring channel and hands it to PlayChannel, which
                // plays it only if it is not null.
                library.stepLive(shown, step, new PlayChannel(this));
                return true;
            }
            if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9) {
                // Digits past the sixth are dropped but still restart the wait.
                if (digits.length() < 6) digits.append(key - KeyEvent.KEYCODE_0);
                osd.setText(digits);
                handler.removeCallbacks(jump);
                // Each digit restarts the 1.5 second wait: pressing 1 then 2 within it jumps to
                // channel 12.
                handler.postDelayed(jump, 1500);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void jump() {
        if (digits.length() == 0 || library == null) return;
        // Six digits at most, so parsing cannot overflow; leading zeros drop, "007" gives 7.
        long number = Long.parseLong(digits.toString());
        digits.setLength(0);
        // The overlay goes back from the typed digits to the current channel before the jump.
        if (shown != null) osd.setText(String.format(Locale.US, "%03d  %s", shown.number, shown.title));
        // PlayChannel ignores a null result.
        library.jumpTo(number, new PlayChannel(this));
    }

    @Override public void onBackPressed() {
        // Back closes full screen first, then the library, and only from home leaves the activity.
        if (full != null) leaveFull();
        else if (library != null) home();
        else super.onBackPressed();
    }

    @Override public void favourite(PlaylistParser.Entry entry) {
        // Toggles under the current source, then lets the open library redraw its favourites.
        catalog.favourite(source, entry);
        if (library != null) library.favouritesChanged();
    }

    @Override public boolean saved(PlaylistParser.Entry entry) { return catalog.saved(source, entry); }

    /** The provider's own guide: Xtream accounts only, an empty answer otherwise. */
    @Override public void guide(PlaylistParser.Entry entry, Consumer<List<EpgStore.Programme>> callback) {
        // source is copied so the task queries the account current at the call.
        String account = source;
        // Non-Xtream accounts answer at once with an empty list, on the calling thread.
        if (!PlaylistLoader.xtream(account)) { callback.accept(Collections.emptyList()); return; }
        Consumer<String> failedGuide = new ProviderGuideFailed(this);
        background(worker, () -> {
            List<EpgStore.Programme> rows;
            // On failure the callback still gets one empty list, posted after the failure message;
            // on success it gets the rows, always on the main thread.
            try { rows = PlaylistLoader.guide(account, entry); } catch (Exception e) {
                rows = Collections.emptyList();
                handler.post(() -> failedGuide.accept(t("Водичот на провајдерот не е достапен.", "The provider's guide is unavailable.")));
            }
            List<EpgStore.Programme> result = rows;
            handler.post(() -> callback.accept(result));
        });
    }

    @Override public void replay(PlaylistParser.Entry entry, EpgStore.Programme program) {
        // The replay entry takes the programme's title, replay URL and description and keeps the
        // channel's other fields; the channel is what gets recorded.
        playFull(new PlaylistParser.Entry(program.title, program.replayUrl, entry.group, entry.type,
                entry.epgId, entry.logo, program.description, entry.number, entry.rating), entry);
    }

    @Override public void accounts() {
        // Prefilled with the saved account URL; OpenAccount passes the answer to account().
        prompt(t("Мои сметки · URL на листата (M3U или Xtream)", "Accounts · playlist URL (M3U or Xtream)"),
                prefs.getString("account", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                new OpenAccount(this));
    }

    @Override public void details(PlaylistParser.Entry entry) {
        // The prefix marks an Xtream series; the remainder is its id, used to fetch episodes on
        // worker and show them through ShowEpisodes, or a message on failure.
        if (entry.url.startsWith("xtream-series:")) {
            String account = source, id = entry.url.substring("xtream-series:".length());
            Consumer<List> episodes = new ShowEpisodes(this, entry);
            Consumer<String> failedEpisodes = new EpisodesFailed(this);
            background(worker, () -> {
                try {
                    List<WatchHistory.Episode> list = PlaylistLoader.episodes(account, id);
                    handler.post(() -> episodes.accept(list));
                } catch (Exception e) {
                    handler.post(() -> failedEpisodes.accept(t("Епизодите не можат да се вчитаат.", "The episodes could not be loaded.")));
                }
            });
            return;
        }
        // A saved position above 0 offers resume; 0 offers plain play.
        long at = history.resumeAt(source, entry.url);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(entry.title)
                .setMessage((entry.rating > 0 ? "★ " + TVLibraryView.score(entry.rating) + " · " : "")
                        + entry.group + "\n\n" + entry.description)
                .setPositiveButton(at > 0 ? t("Продолжи од ", "Resume from ") + WatchHistory.clock(at)
                        : t("Гледај", "Play"), (d, w) -> fullscreen(entry));
        // Clears the saved position before fullscreen, which would otherwise resume from it.
        if (at > 0) dialog.setNeutralButton(t("Гледај од почеток", "Play from start"), (d, w) -> {
            history.forget(source, entry.url);
            fullscreen(entry);
        });
        dialog.show();
    }

    /** A series' episodes by season; the one last played comes first. */
    private void episodes(PlaylistParser.Entry series, List<WatchHistory.Episode> list) {
        // The id is the URL after the "xtream-series:" prefix, as in details.
        String id = series.url.substring("xtream-series:".length());
        List<WatchHistory.Episode> items = new ArrayList<>(list);
        WatchHistory.Episode last = history.lastEpisode(source, id);
        // The last played episode is removed by URL and put first, even when the fetched list
        // lacks it.
        if (last != null) { items.removeIf(e -> e.url.equals(last.url)); items.add(0, last); }
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            WatchHistory.Episode e = items.get(i);
            // Season 2, episode 5 labelled "Pilot" reads "S2 E5 · Pilot", with "▶ " in front when
            // it is the last played.
            labels[i] = (i == 0 && last != null ? "▶ " : "") + "S" + e.season + " E" + e.number + " · " + e.label;
        }
        new AlertDialog.Builder(this).setTitle(series.title).setItems(labels, (d, which) -> {
            WatchHistory.Episode e = items.get(which);
            // The choice is stored as the series' last episode before it plays, so it comes first
            // next time.
            history.episode(source, id, e.url, e.label, e.season, e.number);
            // Episodes play as "Series" entries with no guide id, numbered by episode and carrying
            // the series' logo, group and rating.
            fullscreen(new PlaylistParser.Entry(series.title + " · " + e.label, e.url, series.group,
                    "Series", "", series.logo, series.description, e.number, series.rating));
        }).show();
    }

    @Override public void search() {
        // The answer goes to SearchSection together with the section open now.
        prompt(t("Пребарај", "Search"), "", InputType.TYPE_CLASS_TEXT,
                new SearchSection(this, section));
    }

    /**
     * Reopens the same section without the query.
     */
    @Override public void clearSearch() { openSection(section, ""); }

    /** The category's channels with their current and next programme; choosing one plays it. */
    @Override public void openGuide(String category) {
        // Section, query and source are copied before the task, so it reads the library as it was
        // when the guide was asked for.
        String name = section, search = query, account = source;
        background(worker, () -> {
            List<PlaylistParser.Entry> channels = new ArrayList<>();
            // Walks every page, keeping only live channels; the catalog is filtered again for each
            // page.
            for (int index = 0; ; index++) {
                PlaylistCatalog.Page page = catalog.page(name, category, search, index, account);
                for (PlaylistParser.Entry e : page.entries) if (e.type.equals("Live TV")) channels.add(e);
                // Stops once the pages read cover the total: 130 matches give pages 0, 1 and 2,
                // ending as 3 × 60 reaches 130; with 0 matches only page 0 is read. The 1L keeps
                // the product in long.
                if ((index + 1L) * PlaylistCatalog.PAGE_SIZE >= page.total) break;
            }
            long now = System.currentTimeMillis();
            java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm", Locale.getDefault());
            String[] labels = new String[channels.size()];
            for (int i = 0; i < labels.length; i++) {
                StringBuilder label = new StringBuilder(String.format(Locale.US, "%03d  %s", channels.get(i).number, channels.get(i).title));
                int shownRows = 0;
                for (EpgStore.Programme p : epg.guide(account, channels.get(i), now)) {
                    // Ended programmes are skipped without counting; of the rest only the first
                    // two are shown, each marked NOW if already started, else NEXT.
                    if (p.stop <= now || shownRows++ >= 2) continue;
                    label.append("\n").append(p.start <= now ? t("СЕГА  ", "NOW  ") : t("СЛЕДУВА  ", "NEXT  "))
                            .append(time.format(new java.util.Date(p.start))).append("  ").append(p.title);
                }
                labels[i] = label.toString();
            }
            handler.post(() -> {
                // No dialog if the library closed while the guide was built.
                if (library == null) return;
                // Choosing a row plays that channel full screen; "All" is translated only in the
                // title.
                new AlertDialog.Builder(this).setTitle(t("Водич · ", "Guide · ")
                        + (category.equals("All") ? t("Сите", "All") : category))
                        .setItems(labels, (d, which) -> fullscreen(channels.get(which))).show();
            });
        });
    }

    /**
     * History lists of the current source.
     */
    @Override public List<PlaylistParser.Entry> recent(String kind) { return history.recent(source, kind); }

    @Override public long recentCount(String kind) { return history.recentCount(source, kind); }

    @Override public List<PlaylistParser.Entry> continueList(String kind) {
        // Takes at most RECENT_LIMIT items from continue watching and keeps those of the given
        // type, so fewer may come back.
        List<PlaylistParser.Entry> result = new ArrayList<>();
        for (WatchHistory.Progress p : history.continueWatching(source, WatchHistory.RECENT_LIMIT))
            if (p.entry.type.equals(kind)) result.add(p.entry);
        return result;
    }

    @Override public boolean adultUnlocked() { return adultOk; }

    @Override public void unlockAdult(Runnable unlocked) {
        // Numeric password field; CheckPin hands the answer and unlocked to pin().
        prompt(t("Родителски PIN", "Parental PIN"), "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                new CheckPin(this, unlocked));
    }

    /** The first PIN typed becomes the PIN; the right one unlocks until the app closes. */
    private void pin(Runnable unlocked, String pin) {
        // Empty input is always wrong; with no saved PIN any other input is stored and accepted,
        // e.g. "1234", after which "0000" is refused.
        String saved = prefs.getString("pin", "");
        if (pin.isEmpty() || !saved.isEmpty() && !saved.equals(pin)) { toast(t("Погрешен PIN.", "Wrong PIN.")); return; }
        if (saved.isEmpty()) prefs.edit().putString("pin", pin).apply();
        adultOk = true;
        // unlocked runs only on a match, after the flag is set.
        unlocked.run();
    }

    private void account(String url) {
        // Empty input does nothing; on failure NewPlaylistFailed shows the message and the old
        // list stays.
        if (url.isEmpty()) return;
        toast(t("Листата се вчитува…", "Loading playlist…"));
        load(url, new NewPlaylistFailed(this));
    }

    private void searchIn(String name, String search) {
        // An empty search leaves the current screen as it is.
        if (!search.isEmpty()) openSection(name, search);
    }

    @Override protected void onStart() {
        super.onStart();
        // Only a slideshow still attached, meaning the home page is on screen, is resumed.
        if (slideshow != null && slideshow.isAttachedToWindow()) slideshow.resume();
    }

    @Override protected void onStop() {
        if (slideshow != null) slideshow.stop();
        // Paused rather than stopped, so the loaded item stays.
        if (player != null) player.pause();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // leaveFull saves progress before the player is released and history closed.
        leaveFull();
        closeLibrary();
        if (player != null) player.release();
        // shutdownNow interrupts running tasks, and any later background() submission is rejected
        // and dropped.
        network.shutdownNow();
        worker.shutdownNow();
        loader.shutdownNow();
        posters.shutdownNow();
        // History is closed last, after leaveFull's final save.
        history.close();
        super.onDestroy();
    }

    /**
     * Static entry points for the Consumer classes; a null channel is ignored.
     */
    static void playChannel(MainActivity a, PlaylistParser.Entry channel) {
        if (channel != null) a.fullscreen(channel);
    }

    static void showEpisodes(MainActivity a, PlaylistParser.Entry series, List episodes) {
        a.episodes(series, episodes);
    }

    /**
     * Forwards to pin(); the PIN string comes from CheckPin.
     */
    static void checkPin(MainActivity a, Runnable unlocked, String pin) {
        a.pin(unlocked, pin);
    }

    static void searchSection(MainActivity a, String section, String search) {
        a.searchIn(section, search);
    }

    static void searchAll(MainActivity a, String search) {
        a.searchIn("Search", search);
    }

    static void openAccount(MainActivity a, String url) { a.account(url); }

    static void showMessage(MainActivity a, String message) { a.toast(message); }
}
