package app.cylevel.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

final class TVLibraryView extends LinearLayout {
    interface Host {
        void fullscreen(PlaylistParser.Entry entry);
        default void details(PlaylistParser.Entry entry) { fullscreen(entry); }
        void preview(PlaylistParser.Entry entry, PlayerView surface);
        void favourite(PlaylistParser.Entry entry);
        boolean saved(PlaylistParser.Entry entry);
        void guide(PlaylistParser.Entry entry, java.util.function.Consumer<List<EpgStore.Programme>> callback);
        void replay(PlaylistParser.Entry entry, EpgStore.Programme program);
        void accounts();
        default void search() {}
        default void clearSearch() {}
        default void openGuide(String category) {}
        default java.util.List<PlaylistParser.Entry> recent(String kind) { return java.util.Collections.emptyList(); }
        default long recentCount(String kind) { return 0; }
        default java.util.List<PlaylistParser.Entry> continueList(String kind) { return java.util.Collections.emptyList(); }
        default java.util.Map<String, java.util.List<PlaylistParser.Entry>> charts(String kind) { return java.util.Collections.emptyMap(); }
        default String chartLabel(String key) { return key; }
        default boolean adultUnlocked() { return true; }
        default void unlockAdult(Runnable unlocked) { unlocked.run(); }
    }
    static final String RECENT = "\u0001recent";
    static final String CONTINUE = "\u0001continue";
    static final String CHART = "\u0001chart:";
    static final int RATING = 0xFF2F7DE1;
    static String score(double value) {
        return String.format(java.util.Locale.US, "%.1f", value);
    }
    private final boolean en;
    private final String section, query;
    private final boolean live;
    private final PlaylistCatalog catalog;
    private final EpgStore epg;
    private final ExecutorService worker;
    private final PosterLoader images;
    private final String source;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ListView categories, channels;
    private final android.widget.GridView posters;
    private final Rows rows = new Rows();
    private final Groups groups = new Groups();
    private final List<android.widget.Button> sortButtons = new ArrayList<>();
    private final TextView count;
    private PlayerView preview;
    private TextView caption, status;
    private Button open, favourite, replay;
    private LinearLayout programme;
    private List<PlaylistCatalog.Category> visibleGroups = new ArrayList<>();
    private List<PlaylistParser.Entry> entries = new ArrayList<>();
    private String group = "All";
    private int page, request;
    private long total;
    private PlaylistParser.Entry focused, playing;
    private List<EpgStore.Programme> guideRows = Collections.emptyList();
    private int guideRequest;
    private boolean history;
    private int historyDay;
    private boolean stepPending;
    private boolean disposed, attached;
    private boolean pageLoading, focusListAfterLoad;
    private int selectAfterLoad;
    private static final java.util.Map<String, String> sorts = new java.util.concurrent.ConcurrentHashMap<>();
    private String sort() {
        if (this.live) return "default";
        return sorts.getOrDefault(section, "default");
    }
    private boolean locked(int index) {
        return index >= 0 && index < visibleGroups.size()
                && PlaylistCatalog.isAdult(visibleGroups.get(index).name) && !host.adultUnlocked();
    }
    private void chooseGroup(int index) {
        if (locked(index)) return;
        if (index >= 0 && index < visibleGroups.size()) {
            String next = visibleGroups.get(index).name;
            if (next.equals(group)) return;
            group = next;
            page = 0;
            groups.notifyDataSetChanged();
            loadPage();
        }
    }
    private void openGroup(int index) {
        handler.removeCallbacks(selectGroup);
        if (locked(index)) host.unlockAdult(() -> {
            if (disposed) return;
            loadCategories();
            groups.notifyDataSetChanged();
            chooseGroup(index);
            focusList();
        });
        else {
            chooseGroup(index);
            focusList();
        }
    }
    private final Runnable selectGroup = new Runnable() {
        @Override
        public void run() {
            chooseGroup(categories.getSelectedItemPosition());
        }
    };

    TVLibraryView(Context context, boolean english, String section, PlaylistCatalog catalog,
                  EpgStore epg, ExecutorService worker, PosterLoader images, String source, Host host) {
        this(context, english, section, "", catalog, epg, worker, images, source, host);
    }
    TVLibraryView(Context context, boolean english, String section, String query,
                  PlaylistCatalog catalog, EpgStore epg, ExecutorService worker, PosterLoader images,
                  String source, Host host) {
        super(context);
        en = english;
        this.section = section;
        this.query = query == null ? "" : query.trim();
        live = section.equals("Live TV") || section.equals("Favourites")
                || section.equals("Search");
        this.catalog = catalog;
        this.epg = epg;
        this.worker = worker;
        this.images = images;
        this.source = source;
        this.host = host;
        setOrientation(HORIZONTAL);
        {
        LinearLayout first = column();
        first.setPadding(0, 0, dp(10), 0);
        addView(first, new LayoutParams(0, -1, live ? .22f : .20f));
        if (!section.equals("Search") && !section.equals("Favourites")) {
        android.widget.Button searchButton = button(this.query.isEmpty()
                ? t("\u2315  \u041f\u0440\u0435\u0431\u0430\u0440\u0430\u0458", "\u2315  Search") : "\u2715  " + this.query,
                () -> { if (this.query.isEmpty()) host.search(); else host.clearSearch(); });
        searchButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LayoutParams searchParams = new LayoutParams(-1, dp(32));
        searchParams.bottomMargin = dp(6);
        first.addView(searchButton, searchParams);
        }
        first.addView(text(section.equals("Search")
                        ? t("\u0420\u0415\u0417\u0423\u041b\u0422\u0410\u0422\u0418: ", "RESULTS: ") + this.query
                        : this.query.isEmpty() ? t("\u041a\u0410\u0422\u0415\u0413\u041e\u0420\u0418\u0418", "CATEGORIES")
                                : t("\u041f\u0420\u0415\u0411\u0410\u0420\u0423\u0412\u0410\u040a\u0415: ", "SEARCH: ") + this.query,
                11, 0xFFA2A9B2));
        categories = new ListView(context);
        categories.setId(generateViewId());
        categories.setDrawSelectorOnTop(true);
        categories.setDividerHeight(dp(3));
        categories.setAdapter(groups);
        categories.setSelector(bg(0x22FFFFFF, 0xFFF4F5F7));
        categories.setItemsCanFocus(false);
        first.addView(categories, new LayoutParams(-1, 0, 1));
        categories.setOnItemClickListener((adapter, view, position, id) -> openGroup(position));
        categories.setOnKeyListener((view, key, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                openGroup(categories.getSelectedItemPosition());
                return true;
            }
            return false;
        });
        }
        {
        LinearLayout second = column();
        second.setPadding(0, 0, dp(live ? 10 : 0), 0);
        addView(second, new LayoutParams(0, -1, live ? .30f : .80f));
        count = text(t("\u0421\u0435 \u0432\u0447\u0438\u0442\u0443\u0432\u0430\u2026", "Loading\u2026"),
                11, 0xFFA2A9B2);
        second.addView(count);
        channels = new ListView(context);
        channels.setId(generateViewId());
        channels.setDrawSelectorOnTop(true);
        channels.setDividerHeight(dp(3));
        channels.setAdapter(rows);
        channels.setSelector(bg(0x22FFFFFF, 0xFFF4F5F7));
        posters = new android.widget.GridView(context);
        posters.setId(generateViewId());
        posters.setDrawSelectorOnTop(true);
        posters.setNumColumns(5);
        posters.setHorizontalSpacing(dp(10));
        posters.setVerticalSpacing(dp(10));
        posters.setAdapter(rows);
        posters.setSelector(bg(0x22FFFFFF, 0xFFF4F5F7));
        if (!live) second.addView(sortBar(), new LayoutParams(-1, dp(34)));
        android.widget.AbsListView active = live ? channels : posters;
        second.addView(active, new LayoutParams(-1, 0, 1));
        active.setOnItemClickListener((adapter, view, position, id) -> {
            if (position >= entries.size()) return;
            PlaylistParser.Entry entry = entries.get(position);
            focus(entry);
            activate(entry);
            rows.notifyDataSetChanged();
        });
        active.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (position < entries.size()) focus(entries.get(position));
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        active.setOnKeyListener((view, key, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            int selected = active.getSelectedItemPosition();
            int width = live ? 1 : posters.getNumColumns();
            if (key == KeyEvent.KEYCODE_DPAD_LEFT && (live || selected < 0 || selected % width == 0)) {
                focusCategories();
                return true;
            }
            if (key == KeyEvent.KEYCODE_DPAD_RIGHT && live && open != null) {
                PlaylistParser.Entry candidate = selected >= 0 && selected < entries.size()
                        ? entries.get(selected) : focused;
                if (candidate != null && candidate.type.equals("Live TV")
                        && (playing == null || !playing.url.equals(candidate.url))) {
                    playing = candidate;
                    host.preview(candidate, preview);
                    rows.notifyDataSetChanged();
                }
                open.requestFocus();
                return true;
            }
            if (pageLoading) return false;
            if (((key == KeyEvent.KEYCODE_DPAD_DOWN && selected >= entries.size() - width)
                    || key == KeyEvent.KEYCODE_PAGE_DOWN) && (page + 1L) * PlaylistCatalog.PAGE_SIZE < total) {
                selectAfterLoad = Math.max(0, selected % width);
                page++;
                loadPage();
                return true;
            }
            if (((key == KeyEvent.KEYCODE_DPAD_UP && selected >= 0 && selected < width)
                    || key == KeyEvent.KEYCODE_PAGE_UP) && page > 0) {
                selectAfterLoad = PlaylistCatalog.PAGE_SIZE - width + Math.max(0, selected);
                page--;
                loadPage();
                return true;
            }
            return false;
        });
        active.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            public void onScrollStateChanged(android.widget.AbsListView view, int state) {
                if (state != SCROLL_STATE_IDLE || pageLoading || view.getFirstVisiblePosition() <= 0
                        || view.getLastVisiblePosition() != entries.size() - 1
                        || (page + 1L) * PlaylistCatalog.PAGE_SIZE >= total) return;
                page++;
                selectAfterLoad = 0;
                loadPage();
            }
            public void onScroll(android.widget.AbsListView view, int first, int visible, int all) {}
        });
        categories.setNextFocusRightId(active.getId());
        active.setNextFocusLeftId(categories.getId());
        }
        if (live) {
        LinearLayout third = column();
        addView(third, new LayoutParams(0, -1, .48f));
        preview = new PlayerView(context);
        preview.setUseController(false);
        preview.setFocusable(false);
        preview.setKeepScreenOn(true);
        third.addView(preview, new LayoutParams(-1, dp(174)));
        caption = text(t("\u0418\u0437\u0431\u0435\u0440\u0438 \u043a\u0430\u043d\u0430\u043b", "Choose a channel"), 18, 0xFFF4F5F7);
        caption.setTypeface(null, Typeface.BOLD);
        caption.setMaxLines(2);
        third.addView(caption);
        status = text(t("OK: \u043f\u0440\u0435\u0433\u043b\u0435\u0434 \u00b7 \u0414\u0435\u0441\u043d\u043e: \u0446\u0435\u043b \u0435\u043a\u0440\u0430\u043d \u0438 Replay",
                "OK: preview \u00b7 Right: full screen and Replay"), 11, 0xFFA2A9B2);
        third.addView(status);
        LinearLayout controls = new LinearLayout(context);
        open = button(t("\u25b6 \u0426\u0435\u043b \u0435\u043a\u0440\u0430\u043d", "\u25b6 Full screen"),
                () -> { if (focused != null) activateFull(focused); });
        open.setId(generateViewId());
        favourite = button("\u2661", () -> { if (focused != null) host.favourite(focused); });
        favourite.setContentDescription(t("\u0414\u043e\u0434\u0430\u0458 \u0438\u043b\u0438 \u043e\u0442\u0441\u0442\u0440\u0430\u043d\u0438 \u043e\u043c\u0438\u043b\u0435\u043d", "Toggle favourite"));
        replay = button(t("\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u0430 / Replay", "Guide / Replay"), () -> {
            history = !history;
            drawGuide();
        });
        controls.addView(open, new LayoutParams(0, dp(32), 1));
        LayoutParams favParams = new LayoutParams(dp(42), dp(32)); favParams.leftMargin = dp(6);
        controls.addView(favourite, favParams);
        LayoutParams repParams = new LayoutParams(0, dp(32), 1); repParams.leftMargin = dp(6);
        controls.addView(replay, repParams);
        android.widget.Button gridButton = button("\ud83d\udcc5 " + t("\u0412\u043e\u0434\u0438\u0447", "Guide"),
                () -> host.openGuide(group));
        LayoutParams gridParams = new LayoutParams(0, dp(32), 1); gridParams.leftMargin = dp(6);
        controls.addView(gridButton, gridParams);
        third.addView(controls);
        open.setNextFocusLeftId(channels.getId());
        open.setOnKeyListener((view, key, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_LEFT) {
                channels.requestFocus();
                return true;
            }
            return false;
        });
        programme = column();
        ScrollView scroller = new ScrollView(context);
        scroller.addView(programme);
        third.addView(scroller, new LayoutParams(-1, 0, 1));
        }
        loadCategories();
        loadPage();
    }

    private String recentKind() {
        return section.equals("Live TV") || section.equals("Movies")
                || section.equals("Series") ? section : null;
    }

    private void loadCategories() {
        enqueue(() -> {
            List<PlaylistCatalog.Category> visible =
                    new ArrayList<>(catalog.categories(section, query));
            String kind = recentKind();
            if (kind != null && query.isEmpty()) {
                long recent = host.recentCount(kind);
                if (recent > 0) visible.add(Math.min(1, visible.size()),
                        new PlaylistCatalog.Category(RECENT, recent));
                if (!kind.equals("Live TV")) {
                    int queued = host.continueList(kind).size();
                    if (queued > 0) visible.add(Math.min(1, visible.size()),
                            new PlaylistCatalog.Category(CONTINUE, queued));
                    int placement = Math.min(1, visible.size());
                    for (var board : host.charts(kind).entrySet()) {
                        int required = board.getKey().equals("trending") ? 1 : 3;
                        if (board.getValue().size() >= required) {
                            visible.add(placement, new PlaylistCatalog.Category(
                                    CHART + board.getKey(), board.getValue().size()));
                            placement++;
                        }
                    }
                }
            }
            handler.post(() -> {
                if (disposed) return;
                visibleGroups = visible;
                groups.notifyDataSetChanged();
            });
        });
    }

    private final Runnable guideTick = new Runnable() { @Override public void run() {
        if (attached) {
        // Do not replace the schedule while the viewer holds it.
        if (programme == null || !programme.hasFocus()) refreshGuide();
        handler.postDelayed(this, 60_000);
    } } };
    private Button button(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(0xFFF4F5F7);
        button.setPadding(dp(9), 0, dp(9), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setBackground(bg(0xFF20242A, 0xFF343A42));
        button.setOnFocusChangeListener((view, focused) ->
                button.setBackground(bg(focused ? 0xFFE53B43 : 0xFF20242A, 0xFF343A42)));
        button.setOnClickListener(view -> action.run());
        return button;
    }
    private android.widget.Button sortButton(String value, String label) {
        android.widget.Button button = button(label, () -> {
            if (value.equals(sort())) return;
            sorts.put(section, value);
            page = 0;
            markSort();
            loadPage();
        });
        button.setTag(value);
        button.setNextFocusDownId(posters.getId());
        LayoutParams params = new LayoutParams(0, -1, 1); params.rightMargin = dp(6);
        button.setLayoutParams(params);
        sortButtons.add(button);
        return button;
    }
    private LinearLayout sortBar() {
        LinearLayout row = new LinearLayout(getContext());
        row.setPadding(0, dp(2), 0, dp(6));
        String[][] modes = {
            {"default", t("\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0434\u043d\u043e", "Default")},
            {"added", t("\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u043e \u0434\u043e\u0434\u0430\u0434\u0435\u043d\u0438", "Recently added")},
            {"rating", t("\u041d\u0430\u0458\u0434\u043e\u0431\u0440\u043e \u043e\u0446\u0435\u043d\u0435\u0442\u0438", "Top rated")},
            {"title", t("\u0410 \u2013 \u0428", "A \u2013 Z")} };
        for (String[] mode : modes) row.addView(sortButton(mode[0], mode[1]));
        markSort();
        return row;
    }
    private void markSort() {
        for (android.widget.Button button : sortButtons) {
            boolean current = button.getTag().equals(sort());
            button.setTextColor(current ? 0xFFF4F5F7 : 0xFFA2A9B2);
            button.setOnFocusChangeListener((view, focused) -> view.setBackground(bg(
                    focused ? 0xFFE53B43 : current ? 0xFF653039 : 0xFF20242A, 0xFF343A42)));
            button.setBackground(bg(button.hasFocus()
                    ? 0xFFE53B43 : current ? 0xFF653039 : 0xFF20242A, 0xFF343A42));
        }
    }
    private void focusList() {
        if (pageLoading) { focusListAfterLoad = true; return; }
        (live ? channels : posters).requestFocus();
    }
    private void focusCategories() {
        for (int index = 0; index < visibleGroups.size(); index++)
            if (visibleGroups.get(index).name.equals(group)) {
                int first = categories.getFirstVisiblePosition();
                View row = categories.getChildAt(index - first);
                if (row != null) categories.setSelectionFromTop(index, row.getTop());
                else categories.setSelection(index);
            }
        categories.requestFocus();
    }
    private void activate(PlaylistParser.Entry entry) {
        if (entry.type.equals("Live TV") && live) {
            if (playing != null && playing.url.equals(entry.url)) host.fullscreen(entry);
            else {
                playing = entry;
                host.preview(entry, preview);
                status.setText(t("OK \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e: \u0446\u0435\u043b \u0435\u043a\u0440\u0430\u043d", "OK again: full screen"));
            }
        } else activateFull(entry);
    }
    private void activateFull(PlaylistParser.Entry entry) {
        if (entry.type.equals("Movies") || entry.url.startsWith("xtream-series:"))
            host.details(entry); else host.fullscreen(entry);
    }
    private void enqueue(Runnable work) {
        if (disposed || worker.isShutdown()) return;
        try { worker.execute(() -> { if (!disposed) try { work.run(); } catch (Exception failure) {
            handler.post(() -> { if (disposed) return; if (status != null) status.setText(
                    "ADMIN_ORDER".equals(failure.getMessage()) ? t(
                    "\u0420\u0435\u0434\u043e\u0441\u043b\u0435\u0434\u043e\u0442 \u0433\u043e \u0437\u0430\u0434\u0430\u0432\u0430 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u043e\u0442 \u0432\u043e MKD /admin.",
                    "Order is managed by your administrator in MKD /admin.") :
                    t("\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u0458\u0430\u0442\u0430 \u043d\u0435 \u0443\u0441\u043f\u0435\u0430. \u041e\u0431\u0438\u0434\u0438 \u0441\u0435 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e.",
                            "Operation failed. Please retry.")); });
        } }); } catch (RejectedExecutionException ignored) {}
    }
    private String heading() {
        if (section.equals("Series"))
            return t("\u0421\u0415\u0420\u0418\u0418", "SERIES");
        if (section.equals("Movies"))
            return t("\u0424\u0418\u041b\u041c\u041e\u0412\u0418", "MOVIES");
        if (section.equals("Search"))
            return t("\u041d\u0410\u0421\u041b\u041e\u0412\u0418", "TITLES");
        return t("\u041a\u0410\u041d\u0410\u041b\u0418", "CHANNELS");
    }

    private class Groups extends BaseAdapter {
        public int getCount() { return visibleGroups.size(); }
        public Object getItem(int index) { return visibleGroups.get(index); }
        public long getItemId(int index) { return index; }
        public View getView(int position, View convert, ViewGroup parent) {
            PlaylistCatalog.Category category = visibleGroups.get(position);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(9), dp(9), dp(9), dp(9));
            boolean active = group.equals(category.name);
            row.setBackground(bg(active ? 0xFF653039 : 0xFF20242A, 0));
            String label;
            if (category.name.equals("All")) label = t("\u0421\u0438\u0442\u0435", "All");
            else if (category.name.equals(RECENT))
                label = "\ud83d\udd58 " + t("\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u043e \u0433\u043b\u0435\u0434\u0430\u043d\u0438", "Recently watched");
            else if (category.name.equals(CONTINUE))
                label = "\u25b6 " + t("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438 \u0441\u043e \u0433\u043b\u0435\u0434\u0430\u045a\u0435", "Continue watching");
            else if (category.name.startsWith(CHART))
                label = host.chartLabel(category.name.substring(CHART.length()));
            else label = (PlaylistCatalog.isAdult(category.name) && !host.adultUnlocked() ? "\ud83d\udd12 " : "")
                    + category.name;
            TextView name = text(label, 13, 0xFFF4F5F7); name.setMaxLines(2);
            row.addView(name, new LayoutParams(0, -2, 1));
            row.addView(text(String.valueOf(category.count), 12, active ? 0xFFF4F5F7 : 0xFFA2A9B2));
            return row;
        }
    }
    private class Rows extends BaseAdapter {
        public int getCount() { return entries.size(); }
        public Object getItem(int position) { return entries.get(position); }
        public long getItemId(int position) { return entries.get(position).number; }
        public View getView(int position, View convert, ViewGroup parent) {
            PlaylistParser.Entry entry = entries.get(position);
            if (live) {
                LinearLayout row = new LinearLayout(getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(7), dp(5), dp(7), dp(5));
                row.setBackground(bg(playing != null && playing.url.equals(entry.url)
                        ? 0xFF653039 : 0xFF20242A, 0xFF343A42));
                row.addView(text(section.equals("Search")
                        ? (entry.type.equals("Live TV") ? "TV"
                        : entry.type.equals("Movies") ? "\ud83c\udfac" : "\u25a3")
                        : String.format(Locale.US, "%03d", entry.number), 11, 0xFFA2A9B2),
                        new LayoutParams(dp(31), -2));
                ImageView logo = new ImageView(getContext());
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setBackgroundColor(0xFF15191E);
                row.addView(logo, new LayoutParams(dp(35), dp(28)));
                images.show(logo, entry.logo);
                if (entry.logo.isEmpty()) logo.setImageDrawable(new MacedoniaIcon(
                        entry.type.equals("Live TV") ? "tv" : "film", 0xFF708091));
                String heart = host.saved(entry) ? "\u2605 " : "";
                TextView name = text(heart + entry.title, 14, 0xFFF4F5F7);
                name.setMaxLines(1);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setPadding(dp(7), 0, 0, 0);
                row.addView(name, new LayoutParams(0, -2, 1));
                row.setContentDescription(entry.number + " \u00b7 " + entry.title);
                row.setMinimumHeight(dp(44));
                return row;
            }
            LinearLayout card = column();
            card.setPadding(dp(4), dp(4), dp(4), dp(6));
            card.setBackground(bg(0xFF20242A, 0xFF343A42));
            FrameLayout artwork = new FrameLayout(getContext());
            ImageView poster = new ImageView(getContext());
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(0xFF15191E);
            artwork.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            images.show(poster, entry.logo);
            if (entry.logo.isEmpty()) {
                poster.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                poster.setImageDrawable(new MacedoniaIcon("film", 0xFF708091));
            }
            if (entry.rating > 0) {
                TextView badge = text(score(entry.rating), 11, 0xFFFFFFFF);
                badge.setTypeface(null, Typeface.BOLD);
                badge.setPadding(dp(5), dp(1), dp(5), dp(1));
                GradientDrawable badgeBg = new GradientDrawable();
                badgeBg.setColor(RATING);
                badgeBg.setCornerRadius(dp(4));
                badge.setBackground(badgeBg);
                FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(
                        -2, -2, Gravity.TOP | Gravity.START);
                placement.setMargins(dp(5), dp(5), 0, 0);
                artwork.addView(badge, placement);
            }
            card.addView(artwork, new LayoutParams(-1, dp(162)));
            String heart = host.saved(entry) ? "\u2605 " : "";
            TextView title = text(heart + entry.title, 12, 0xFFF4F5F7);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setPadding(dp(2), dp(5), dp(2), 0);
            card.addView(title, new LayoutParams(-1, dp(36)));
            card.setContentDescription(entry.title + (entry.rating > 0 ? " \u00b7 " + score(entry.rating) : ""));
            return card;
        }
    }

    private void loadPage() {
        pageLoading = true;
        int token = ++request, wanted = page;
        String selectedGroup = group;
        handler.postDelayed(() -> {
            if (token != request || worker.isShutdown()) return;
            enqueue(() -> {
                try {
                    PlaylistCatalog.Page value = selectedGroup.equals(RECENT) ? ((java.util.function.Supplier<PlaylistCatalog.Page>) () -> {
                        var results = host.recent(recentKind());
                        return new PlaylistCatalog.Page(results, results.size(), 0);
                    }).get() : selectedGroup.equals(CONTINUE) ? ((java.util.function.Supplier<PlaylistCatalog.Page>) () -> {
                        var results = host.continueList(recentKind());
                        return new PlaylistCatalog.Page(results, results.size(), 0);
                    }).get() : selectedGroup.startsWith(CHART) ? ((java.util.function.Supplier<PlaylistCatalog.Page>) () -> {
                        var results = host.charts(recentKind()).get(selectedGroup.substring(CHART.length()));
                        if (results == null) results = java.util.Collections.emptyList();
                        return new PlaylistCatalog.Page(results, results.size(), 0);
                    }).get() : catalog.page(section, selectedGroup, query, wanted, source, sort());
                    handler.post(() -> {
                        if (token != request) return;
                        entries = value.entries;
                        page = value.index;
                        total = value.total;
                        count.setText(heading() + " \u00b7 " + total + " \u00b7 " + (page + 1) + "/" + Math.max(1, (total + PlaylistCatalog.PAGE_SIZE - 1) / PlaylistCatalog.PAGE_SIZE));
                        rows.notifyDataSetChanged();
                        pageLoading = false;
                        int anchor = Math.min(Math.max(0, entries.size() - 1), selectAfterLoad);
                        if (!entries.isEmpty()) (live ? channels : posters).setSelection(anchor);
                        selectAfterLoad = 0;
                        if (focusListAfterLoad) {
                            focusListAfterLoad = false;
                            (live ? channels : posters).requestFocus();
                        }
                        if (!entries.isEmpty()) focus(entries.get(anchor));
                        else {
                            focused = null;
                            if (live) { caption.setText(t("\u041d\u0435\u043c\u0430 \u043d\u0430\u0441\u043b\u043e\u0432\u0438", "No titles"));
                                programme.removeAllViews();
                                programme.addView(text(t("\u0418\u0437\u0431\u0435\u0440\u0438 \u0434\u0440\u0443\u0433\u0430 \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u0458\u0430 \u0438\u043b\u0438 \u043e\u0441\u0432\u0435\u0436\u0438 \u0458\u0430 \u043b\u0438\u0441\u0442\u0430\u0442\u0430.",
                                        "Choose another category or refresh your playlist."), 14, 0xFFA2A9B2));
                                open.setEnabled(false); favourite.setEnabled(false); }
                        }
                    });
                } catch (Exception ignored) { handler.post(() -> { pageLoading = false; (status != null ? status : count).setText(t(
                        "\u041e\u0441\u0432\u0435\u0436\u0438 \u0458\u0430 \u043b\u0438\u0441\u0442\u0430\u0442\u0430 \u043e\u0434 \u041c\u043e\u0438 \u0441\u043c\u0435\u0442\u043a\u0438.",
                        "Refresh your playlist in Accounts.")); }); }
            });
        }, 180);
    }
    private void focus(PlaylistParser.Entry entry) {
        focused = entry;
        if (!live) return;
        open.setEnabled(true);
        favourite.setEnabled(true);
        caption.setText(entry.title);
        favourite.setText(host.saved(entry) ? "\u2605" : "\u2661");
        boolean liveChannel = entry.type.equals("Live TV");
        replay.setVisibility(liveChannel ? VISIBLE : GONE);
        open.setText(t(liveChannel ? "\u25b6 \u0426\u0435\u043b \u0435\u043a\u0440\u0430\u043d"
                : entry.type.equals("Movies") ? "\u2139 \u0414\u0435\u0442\u0430\u043b\u0438" : "\u25b6 \u0413\u043b\u0435\u0434\u0430\u0458",
                liveChannel ? "\u25b6 Full screen"
                : entry.type.equals("Movies") ? "\u2139 Details" : "\u25b6 Play"));
        if (liveChannel) refreshGuide();
        else { programme.removeAllViews(); programme.addView(text(t(
                entry.type.equals("Movies") ? "\u0424\u0438\u043b\u043c \u00b7 " : "\u0421\u0435\u0440\u0438\u0458\u0430 \u00b7 ",
                entry.type.equals("Movies") ? "Movie \u00b7 " : "Series \u00b7 ") + entry.group, 13, 0xFFA2A9B2)); }
    }
    void refreshGuide() {
        PlaylistParser.Entry entry = focused;
        if (entry == null || !live || !entry.type.equals("Live TV") || worker.isShutdown()) return;
        int token = ++guideRequest;
        enqueue(() -> { List<EpgStore.Programme> value;
            try { value = epg.guide(source, entry, System.currentTimeMillis()); }
            catch (Exception ignored) { value = java.util.Collections.emptyList(); }
            List<EpgStore.Programme> result = value;
            handler.post(() -> { if (disposed || focused != entry || token != guideRequest) return;
                guideRows = result; drawGuide();
                handler.postDelayed(() -> { // Ask the host for its guide only if this channel is still focused.
                    if (disposed || focused != entry || token != guideRequest) return;
                    host.guide(entry, items -> { if (disposed || focused != entry || token != guideRequest) return;
                        if (!items.isEmpty()) guideRows = items; drawGuide(); }); }, 350); });
        });
    }
    private void drawGuide() {
        if (disposed || programme == null) return;
        programme.removeAllViews();
        long now = System.currentTimeMillis();
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat(
                history ? "dd.MM HH:mm" : "HH:mm", Locale.getDefault());
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(java.util.Calendar.HOUR_OF_DAY, 0);
        day.set(java.util.Calendar.MINUTE, 0); day.set(java.util.Calendar.SECOND, 0);
        day.set(java.util.Calendar.MILLISECOND, 0); day.add(java.util.Calendar.DATE, -historyDay);
        long start = day.getTimeInMillis(); day.add(java.util.Calendar.DATE, 1);
        long end = day.getTimeInMillis();
        if (history) {
            LinearLayout dayRow = new LinearLayout(getContext());
            android.widget.Button previous = button("\u2039 " + t("\u041f\u0440\u0435\u0442\u0445\u043e\u0434\u0435\u043d \u0434\u0435\u043d", "Previous day"),
                    () -> { historyDay++; drawGuide(); });
            previous.setEnabled(historyDay < 30);
            android.widget.Button next = button(t("\u0421\u043b\u0435\u0434\u0435\u043d \u0434\u0435\u043d", "Next day") + " \u203a",
                    () -> { historyDay--; drawGuide(); });
            next.setEnabled(historyDay > 0);
            dayRow.addView(previous, new LayoutParams(0, dp(32), 1));
            dayRow.addView(next, new LayoutParams(0, dp(32), 1));
            programme.addView(dayRow);
            programme.addView(text(new java.text.SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
                    .format(new java.util.Date(start)), 13, 0xFFA2A9B2));
        }
        int shown = 0;
        for (EpgStore.Programme program : guideRows) {
            boolean past = program.stop <= now;
            if ((history && (!past || program.start < start || program.start >= end))
                    || (!history && past)) continue;
            if (!history && shown >= 40) break;
            shown++;
            String state = past ? t("\u041f\u0420\u0415\u0422\u0425\u041e\u0414\u041d\u041e  ", "PAST  ")
                    : program.start <= now ? t("\u0421\u0415\u0413\u0410  ", "NOW  ")
                    : t("\u0421\u041b\u0415\u0414\u0423\u0412\u0410  ", "NEXT  ");
            String line = state + time.format(new java.util.Date(program.start))
                    + " \u2013 " + time.format(new java.util.Date(program.stop)) + "  " + program.title;
            LinearLayout guideRow = column();
            guideRow.setFocusable(true); // Lets the remote reach each programme and expand its description.
            guideRow.setPadding(dp(6), dp(6), dp(6), dp(6));
            TextView title = text(line, 14, 0xFFF4F5F7); title.setPadding(0, 0, 0, dp(3));
            guideRow.addView(title);
            TextView description = text(program.description, 12, 0xFFA2A9B2);
            description.setMaxLines(2); description.setVisibility(program.description.isEmpty() ? GONE : VISIBLE);
            guideRow.addView(description);
            guideRow.setOnFocusChangeListener((view, selected) -> {
                view.setBackground(selected ? bg(0x22FFFFFF, 0xFFF4F5F7) : null);
                description.setMaxLines(selected ? 40 : 2);
            });
            guideRow.setOnKeyListener((view, key, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    channels.requestFocus();
                    return true;
                }
                return false;
            });
            programme.addView(guideRow);
            if (!program.replayUrl.isEmpty()) {
                PlaylistParser.Entry channel = focused;
                programme.addView(button(t("\u21b6 \u0413\u043b\u0435\u0434\u0430\u0458 \u043e\u0434 \u043f\u043e\u0447\u0435\u0442\u043e\u043a", "\u21b6 Play from start"),
                        () -> host.replay(channel, program)), new LayoutParams(-1, dp(34)));
            }
        }
        if (shown == 0) programme.addView(text(history
                ? t("\u041d\u0435\u043c\u0430 \u043f\u0440\u0435\u0442\u0445\u043e\u0434\u043d\u0438 \u0435\u043c\u0438\u0441\u0438\u0438 \u043e\u0434 \u043f\u0440\u043e\u0432\u0430\u0458\u0434\u0435\u0440\u043e\u0442.",
                "No past programmes supplied by the provider.")
                : t("\u0421\u0435 \u043f\u0440\u043e\u0432\u0435\u0440\u0443\u0432\u0430 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u0441\u043a\u0430\u0442\u0430 \u0448\u0435\u043c\u0430. \u0410\u043a\u043e \u043e\u0441\u0442\u0430\u043d\u0435 \u043f\u0440\u0430\u0437\u043d\u0430, \u043e\u0441\u0432\u0435\u0436\u0438 EPG \u0432\u043e \u041f\u043e\u0441\u0442\u0430\u0432\u043a\u0438.",
                "Checking programme guide. If it stays empty, refresh EPG in Settings."), 14, 0xFFA2A9B2));
        if (history) programme.addView(text(t("Replay \u0441\u0435 \u043f\u043e\u0458\u0430\u0432\u0443\u0432\u0430 \u0441\u0430\u043c\u043e \u043a\u043e\u0433\u0430 \u043f\u0440\u043e\u0432\u0430\u0458\u0434\u0435\u0440\u043e\u0442 \u0458\u0430 \u043e\u0437\u043d\u0430\u0447\u0443\u0432\u0430 \u0435\u043c\u0438\u0441\u0438\u0458\u0430\u0442\u0430 \u043a\u0430\u043a\u043e \u0434\u043e\u0441\u0442\u0430\u043f\u043d\u0430 \u0432\u043e \u0430\u0440\u0445\u0438\u0432\u0430.",
                "Replay appears when the provider marks a programme as available in its archive."), 12, 0xFFA2A9B2));
    }
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (live && preview != null) {
            ViewGroup.LayoutParams params = preview.getLayoutParams();
            params.height = Math.min((int) (height * .52f), (int) (width * .48f * 9 / 16));
            preview.setLayoutParams(params);
        } else if (posters != null) posters.setNumColumns(Math.max(3, Math.min(7, (int) (width * .80f / dp(128)))));
    }
    void stepLive(PlaylistParser.Entry origin, int direction, java.util.function.Consumer<PlaylistParser.Entry> callback) {
        if (disposed || stepPending || pageLoading || !live || !origin.type.equals("Live TV")) return;
        stepPending = true;
        int wanted = page; String selectedGroup = group, search = query;
        List<PlaylistParser.Entry> currentEntries = new ArrayList<>(entries);
        enqueue(() -> {
            PlaylistParser.Entry resolved = null; PlaylistCatalog.Page loaded = null;
            List<PlaylistParser.Entry> pool = currentEntries; int pageIndex = wanted;
            int current = -1;
            for (int i = 0; i < pool.size(); i++) if (pool.get(i).url.equals(origin.url)) current = i;
            if (current >= 0) for (int next = current + direction;;) {
                if (next < 0 || next >= pool.size()) {
                    int nextPage = pageIndex + direction;
                    if (nextPage < 0 || (long) nextPage * PlaylistCatalog.PAGE_SIZE >= total) break;
                    try { loaded = catalog.page(section, selectedGroup, search, nextPage, source); }
                    catch (RuntimeException failure) { handler.post(() -> stepPending = false); throw failure; }
                    pageIndex = loaded.index; pool = loaded.entries;
                    if (pool.isEmpty()) break;
                    next = direction > 0 ? 0 : pool.size() - 1;
                }
                PlaylistParser.Entry candidate = pool.get(next);
                if (candidate.type.equals("Live TV")) { resolved = candidate; break; }
                next += direction;
            }
            PlaylistParser.Entry finalChannel = resolved; PlaylistCatalog.Page finalPage = loaded;
            handler.post(() -> {
                stepPending = false;
                if (disposed || finalChannel == null) return;
                if (finalPage != null) {
                    entries = finalPage.entries; page = finalPage.index; total = finalPage.total;
                }
                playing = finalChannel; focus(finalChannel); rows.notifyDataSetChanged();
                for (int i = 0; i < entries.size(); i++)
                    if (entries.get(i).url.equals(finalChannel.url)) channels.setSelection(i);
                callback.accept(finalChannel);
            });
        });
    }
    void jumpTo(long number, java.util.function.Consumer<PlaylistParser.Entry> callback) {
        if (disposed || !live || number < 1) { callback.accept(null); return; }
        String selectedGroup = group;
        enqueue(() -> {
            PlaylistParser.Entry match = null;
            if (selectedGroup.equals("All") || selectedGroup.equals(RECENT)
                    || selectedGroup.equals(CONTINUE) || section.equals("Search")
                    || section.equals("Favourites")) match = catalog.liveByNumber(number);
            else {
                int target = (int) ((number - 1) / PlaylistCatalog.PAGE_SIZE), offset = (int) ((number - 1) % PlaylistCatalog.PAGE_SIZE);
                PlaylistCatalog.Page value = catalog.page(section, selectedGroup, query, target, source);
                if (value.index == target && offset < value.entries.size()) match = value.entries.get(offset);
            }
            PlaylistParser.Entry result = match;
            handler.post(() -> { if (!disposed) callback.accept(result); });
        });
    }
    void refreshCategories() { if (!disposed && !live) loadCategories(); }
    void playbackError() { if (status != null) status.setText(t("\u0421\u0442\u0440\u0438\u043c\u043e\u0442 \u043d\u0435 \u0435 \u0434\u043e\u0441\u0442\u0430\u043f\u0435\u043d. \u0418\u0437\u0431\u0435\u0440\u0438 \u0434\u0440\u0443\u0433 \u043a\u0430\u043d\u0430\u043b.",
            "Stream unavailable. Choose another channel.")); playing = null; }
    PlayerView playerView() { return preview; }
    void focusChannels() { (live ? channels : posters).requestFocus(); }
    void favouritesChanged() {
        if (focused != null && favourite != null) favourite.setText(host.saved(focused) ? "\u2605" : "\u2661");
        rows.notifyDataSetChanged();
        if (section.equals("Favourites")) {
            loadPage();
            loadCategories();
        }
    }
    void playbackStopped() { playing = null; rows.notifyDataSetChanged(); }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; handler.postDelayed(guideTick, 60_000); }
    @Override protected void onDetachedFromWindow() {
        attached = false; handler.removeCallbacks(guideTick); super.onDetachedFromWindow();
    }
    void dispose() { disposed = true; request++; handler.removeCallbacksAndMessages(null); }
    private LinearLayout column() {
        LinearLayout result = new LinearLayout(getContext());
        result.setOrientation(VERTICAL);
        return result;
    }
    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }
    private GradientDrawable bg(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(7));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }
    private String t(String macedonian, String english) {
        return I18n.t(macedonian, english);
    }
}
