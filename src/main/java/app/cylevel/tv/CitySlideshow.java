/*
 * Builds a TV home-screen panel that cycles through cities read from a bundled JSON asset. For
 * each city it shows a photo, name, saying, today's date and a forecast, plus a focusable area
 * that runs the supplied openTv callback. The constructor builds the view tree once and shows the
 * first city. advance, the pause button and the timers all go through showCity and schedule. A
 * main-looper Handler drives a 15-second slide timer and a 60-second weather refresh, both gated
 * on flags kept by resume, stop and the window attach callbacks. Forecasts are fetched on the
 * injected executor, cached per city id in a map shared by all instances, and applied only if no
 * newer load or stop happened meanwhile.
 */
package app.cylevel.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class CitySlideshow extends FrameLayout {
    /**
     * Static, so cached forecasts outlive any one instance; a concurrent map because executor
     * threads write it while the main thread reads it.
     */
    private static final Map<String, Weather> cache = new ConcurrentHashMap<>();
    private final JSONArray cities;
    private final boolean english, networkEnabled;
    private final SharedPreferences prefs;
    private final ExecutorService network;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView photo;
    private final TextView cityLabel, dateLabel, weatherLabel, quote;
    private final Button pause;
    /**
     * The last submitted fetch, cancelled with interruption when a newer load starts or on stop.
     */
    private Future<?> pending;
    private int index;
    /**
     * Incremented by every loadWeather and by stop; a response whose captured value no longer
     * equals this is dropped.
     */
    private long request;
    /**
     * active is set by resume and stop, attached by the window callbacks; timers and fetches run
     * only when both hold. paused is persisted in preferences.
     */
    private boolean active, attached, paused;
    private final Runnable slideTick = () -> advance(1);
    private final Runnable weatherTick = new Runnable() {
        @Override public void run() {
            // Re-posts itself only while active and attached, so once stop clears the handler or
            // the view detaches, the refresh chain ends.
            if (active && attached) { loadWeather(); handler.postDelayed(this, 60_000L); }
        }
    };

    CitySlideshow(Context ctx, boolean english, Runnable openTv,
            ExecutorService network, boolean networkEnabled) {
        super(ctx);
        this.english = english;
        this.network = network;
        this.networkEnabled = networkEnabled;
        prefs = ctx.getSharedPreferences("luma", 0);
        // Restores the persisted pause state, so a paused slideshow stays paused the next time
        // this view is built.
        paused = prefs.getBoolean("slideshow_paused", false);
        // Reads the whole asset into memory; a missing file or malformed JSON becomes an
        // IllegalStateException, so construction fails instead of producing an empty slideshow.
        try (InputStream in = ctx.getAssets().open("cities.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            cities = new JSONArray(out.toString("UTF-8"));
        } catch (Exception e) { throw new IllegalStateException("Missing city assets", e); }
        // Clipping to the outline makes the photo's corners follow the 8dp rounded background.
        setBackground(bg(0xFF20242A, 0)); setClipToOutline(true);
        photo = new ImageView(ctx); photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photo, new LayoutParams(-1, -1));
        View scrim = new View(ctx);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xE607121A, 0x700D151B, 0x40101C26}));
        addView(scrim, new LayoutParams(-1, -1));

        FrameLayout action = new FrameLayout(ctx);
        action.setFocusable(true); action.setClickable(true);
        action.setContentDescription(t("Отвори ТВ во живо", "Open Live TV"));
        action.setOnClickListener(v -> openTv.run());
        // The focus ring is drawn as a foreground, so it sits above the child views: a white
        // stroke when focused, none otherwise.
        action.setOnFocusChangeListener((v, f) -> action.setForeground(bg(0, f ? 0xFFF4F5F7 : 0)));
        // Full width and 174dp tall; gravity 48 is Gravity.TOP.
        addView(action, at(-1, 174, 48, 0, 0, 0, 0));
        TextView eyebrow = text(10, 0xFFD5DDE4);
        eyebrow.setText(t(Brand.CH ? "НИЗ ШВАЈЦАРИЈА" : "НИЗ МАКЕДОНИЈА",
                Brand.CH ? "ACROSS SWITZERLAND" : "ACROSS MACEDONIA"));
        action.addView(eyebrow, at(220, 20, Gravity.LEFT | Gravity.TOP, 22, 17, 0, 0));
        TextView title = text(34, 0xFFF4F5F7); title.setTypeface(null, Typeface.BOLD);
        title.setText(t("ТВ во живо", "Live TV"));
        action.addView(title, at(245, 46, Gravity.LEFT | Gravity.TOP, 22, 60, 0, 0));
        TextView open = text(14, 0xFFF4F5F7); open.setText(t("▶   Отвори ТВ", "▶   Open live TV"));
        open.setGravity(Gravity.CENTER); open.setBackground(bg(0xFFE53B43, 0));
        action.addView(open, at(136, 37, Gravity.LEFT | Gravity.TOP, 22, 115, 0, 0));

        LinearLayout meta = new LinearLayout(ctx);
        meta.setOrientation(LinearLayout.VERTICAL); meta.setGravity(Gravity.END);
        meta.setPadding(dp(12), dp(9), dp(12), dp(9));
        meta.setBackground(bg(0xCC101921, 0x40445566));
        cityLabel = text(18, 0xFFF4F5F7); cityLabel.setTypeface(null, Typeface.BOLD);
        dateLabel = text(11, 0xFFC1CCD6); weatherLabel = text(14, 0xFFF4F5F7);
        weatherLabel.setGravity(Gravity.END); meta.addView(cityLabel);
        meta.addView(dateLabel); meta.addView(weatherLabel);
        // Width 170dp; the height of -2 passes through at() unchanged as WRAP_CONTENT.
        addView(meta, at(170, -2, Gravity.RIGHT | Gravity.TOP, 0, 14, 15, 0));

        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(15), dp(5), dp(10), dp(5));
        bar.setBackgroundColor(0xE6101921);
        LinearLayout quoteBox = new LinearLayout(ctx);
        quoteBox.setOrientation(LinearLayout.VERTICAL);
        TextView qt = text(9, 0xFF9CAEBB);
        qt.setText(t(Brand.CH ? "НАРОДНА МУДРОСТ" : "НАРОДНА ПОГОВОРКА",
                Brand.CH ? "SWISS SAYING" : "MACEDONIAN PROVERB"));
        quoteBox.addView(qt); quote = text(14, 0xFFF1F3F5); quoteBox.addView(quote);
        // Zero width with weight 1 gives the quote all the width the three 28dp buttons leave
        // over.
        bar.addView(quoteBox, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(control("‹", t("Претходен град", "Previous city"), () -> advance(-1)),
                new LinearLayout.LayoutParams(dp(28), dp(32)));
        pause = control(paused ? "▶" : "Ⅱ",
                t("Паузирај слајдшоу", "Pause slideshow"), () -> {
            // The write is applied asynchronously; schedule then starts a fresh 15-second timer
            // when unpaused, or only cancels the pending one when paused.
            paused = !paused; prefs.edit().putBoolean("slideshow_paused", paused).apply();
            updatePause(); schedule();
        });
        bar.addView(pause, new LinearLayout.LayoutParams(dp(28), dp(32)));
        bar.addView(control("›", t("Следен град", "Next city"), () -> advance(1)),
                new LinearLayout.LayoutParams(dp(28), dp(32)));
        addView(bar, at(-1, 53, Gravity.BOTTOM, 0, 0, 0, 0));
        // showCity loads index 0, but active is still false, so its weather step shows a cached
        // forecast or the loading text without fetching; the fetch comes once attaching calls
        // resume.
        updatePause(); showCity();
    }

    private String t(String mk, String en) { return I18n.t(mk, en); }
    /**
     * Rounds to the nearest pixel, e.g. 15dp at density 1.5 gives (int)(22.5 + 0.5) = 23.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private GradientDrawable bg(int color, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(8));
        if (stroke != 0) d.setStroke(dp(1), stroke); return d;
    }
    private TextView text(int size, int color) {
        TextView t = new TextView(getContext()); t.setTextSize(size); t.setTextColor(color); return t;
    }
    // Non-negative sizes are in dp; negative values are MATCH_PARENT / WRAP_CONTENT.
    private LayoutParams at(int w, int h, int g, int l, int t, int r, int b) {
        // Negative sizes are passed through unscaled, while margins are always scaled.
        LayoutParams p = new LayoutParams(w >= 0 ? dp(w) : w, h >= 0 ? dp(h) : h, g);
        p.setMargins(dp(l), dp(t), dp(r), dp(b)); return p;
    }
    private Button control(String label, String describe, Runnable action) {
        Button b = new Button(getContext()); b.setText(label); b.setTextSize(16);
        b.setPadding(0, 0, 0, 0); b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinHeight(0); b.setMinimumHeight(0);
        b.setTextColor(0xFFF4F5F7); b.setBackground(bg(0xFF29333E, 0));
        b.setContentDescription(describe);
        // Focused buttons turn red with a white stroke; unfocused ones return to the plain dark
        // fill.
        b.setOnFocusChangeListener((v, f) -> b.setBackground(bg(f? 0xFFE53B43:0xFF29333E, f? 0xFFF4F5F7:0)));
        b.setOnClickListener(v -> action.run()); return b;
    }
    private void updatePause() {
        pause.setText(paused ? "▶" : "Ⅱ");
        pause.setContentDescription(paused ? t("Продолжи слајдшоу", "Resume slideshow")
                : t("Паузирај слајдшоу", "Pause slideshow"));
    }
    private String today() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formats in the brand time zone rather than the device's, so it matches the date field
        // checked against responses and cache entries.
        f.setTimeZone(TimeZone.getTimeZone(Brand.TIME_ZONE)); return f.format(new Date());
    }
    /**
     * Removing before posting keeps repeated resume calls from starting a second refresh chain;
     * the posted tick loads weather at once.
     */
    void resume() { active = true; schedule(); handler.removeCallbacks(weatherTick); handler.post(weatherTick); }
    /**
     * Bumping request makes any already-posted result stale; removing all messages clears both the
     * slide and weather ticks.
     */
    void stop() { active = false; request++; handler.removeCallbacksAndMessages(null); if (pending != null) pending.cancel(true); }
    private void schedule() {
        // Any pending tick is removed first, so at most one is queued and every manual advance
        // restarts the full 15 seconds.
        handler.removeCallbacks(slideTick); if (active && attached && !paused) handler.postDelayed(slideTick, 15_000L);
    }
    /**
     * Adding the length keeps the result non-negative, e.g. with 5 cities, index 0 and d = -1
     * gives (0 - 1 + 5) % 5 = 4. Requires at least one city, since % by zero throws
     * ArithmeticException.
     */
    void advance(int d) { index = (index + d + cities.length()) % cities.length(); showCity(); schedule(); }
    int currentIndex() { return index; }
    static String cityName(JSONObject city) {
        // A field named after the current language wins unless that language is mk; otherwise
        // I18n.t picks between the mk and en fields.
        String l = I18n.lang(); return city.has(l) && !l.equals("mk") ? city.optString(l) : I18n.t(city.optString("mk"), city.optString("en"));
    }
    static String cityQuote(JSONObject city) {
        JSONObject q = city.optJSONObject("quotes");
        // A per-language entry in quotes wins; otherwise the plain quote field is used, which is
        // empty text when absent.
        return q != null && q.has(I18n.lang()) ? q.optString(I18n.lang()) : city.optString("quote");
    }
    private void showCity() {
        JSONObject c = cities.optJSONObject(index);
        // The photo asset is named by the city id plus .jpg; if it can't be opened, the image is
        // cleared.
        try (InputStream in = getContext().getAssets().open(c.optString("id") + ".jpg")) {
            photo.setImageDrawable(Drawable.createFromStream(in, null));
        } catch (IOException e) { photo.setImageDrawable(null); }
        // Changing city also reloads weather, which cancels the previous city's fetch.
        cityLabel.setText(cityName(c)); quote.setText("„" + cityQuote(c) + "“"); loadWeather();
    }
    private void paintWeather(JSONObject w) {
        try {
            // The forecast time is parsed as UTC (the Z is matched literally) and shown as HH:mm
            // in the brand time zone.
            SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            src.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat out = new SimpleDateFormat("HH:mm", Locale.US);
            out.setTimeZone(TimeZone.getTimeZone(Brand.TIME_ZONE));
            // The temperature is rounded, e.g. 21.7 shows as 22 and -0.7 as -1. A missing field or
            // unparsable time falls to the catch.
            weatherLabel.setText(Math.round(w.getDouble("temperature")) + "°C · "
                    + t(w.getString("conditionMk"), w.getString("conditionEn"))
                    + "\n" + t("Прогноза за ", "Forecast for ")
                    + out.format(src.parse(w.getString("forecastTime"))));
        } catch (Exception e) { weatherLabel.setText(t("Прогнозата не е достапна", "Forecast unavailable")); }
    }
    private void loadWeather() {
        // Each load gets a new request id; responses for older ids are ignored.
        long mine = ++request; if (pending != null) pending.cancel(true);
        dateLabel.setText(t("Денес · ", "Today · ") + today());
        String id = cities.optJSONObject(index).optString("id");
        Weather cached = cache.get(id);
        // A hit must be under 30 minutes old and carry today's date, so an entry cached before
        // midnight is fetched again.
        if (cached != null && cached.until > System.currentTimeMillis()
                && today().equals(cached.data.optString("date"))) { paintWeather(cached.data); return; }
        weatherLabel.setText(t("Се вчитува прогнозата…", "Loading forecast…"));
        // When inactive, detached or offline, the loading text stays until a later load replaces
        // it.
        if (!active || !attached || !networkEnabled) return;
        pending = network.submit(() -> {
            JSONObject data = null; HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("https://ch.tv-backend.example/api/weather?city=" + id).openConnection();
                // Connect and read timeouts bound how long a fetch can block an executor thread.
                c.setConnectTimeout(10_000); c.setReadTimeout(12_000);
                // A non-200 status goes to the catch, giving a null result and the unavailable
                // text.
                if (c.getResponseCode() != 200) throw new IOException();
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[1024];
                    // Refuse bodies larger than 16 KiB.
                    for (int n; (n = in.read(b)) != -1; ) {
                        if (out.size() + n > 16_384) throw new IOException(); out.write(b, 0, n);
                    }
                    data = new JSONObject(out.toString("UTF-8"));
                    // Only a response for the requested city, dated today, with a finite
                    // temperature is cached; anything else counts as a failure.
                    if (!id.equals(data.getString("city"))
                            || !today().equals(data.getString("date"))
                            || !Double.isFinite(data.getDouble("temperature")))
                        throw new IOException();
                    cache.put(id, new Weather(data));
                }
            } catch (Exception ignored) { data = null; }
            finally { if (c != null) c.disconnect(); }
            // An effectively final copy is needed for capture in the posted lambda.
            JSONObject result = data;
            handler.post(() -> {
                // Stale results are dropped: after two quick advances the first fetch carries mine
                // = 1 while request is 2, so it paints nothing.
                if (mine != request || !active || !attached) return;
                if (result != null) paintWeather(result);
                else weatherLabel.setText(t("Прогнозата не е достапна", "Forecast unavailable"));
            });
        });
    }
    void showCredits() {
        StringBuilder credits = new StringBuilder();
        // Each city contributes its name, author, license, license link and source, separated by
        // blank lines.
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.optJSONObject(i);
            credits.append(cityName(c)).append(" — ").append(c.optString("author")).append("\n")
                    .append(c.optString("license")).append("\n")
                    .append(c.optString("licenseUrl")).append("\n")
                    .append(c.optString("source")).append("\n\n");
        }
        credits.append(t(
                "Фотографиите се намалени и приспособени за екранот.\n\nВреме: ",
                "Photos resized and cropped for display.\n\nWeather: "))
                .append("MET Norway · https://www.met.no/\nCC BY 4.0 · https://creativecommons.org/licenses/by/4.0/\n")
                .append(t(Brand.CH ? "Температурата е заокружена; описите се преведени.\nПоговорки: народни изреки од швајцарските јазични региони."
                        : "Температурата е заокружена; описите се преведени.\nПоговорки: македонско народно творештво.",
                        "Temperatures rounded; descriptions translated.\n"
                                + (Brand.CH ? "Sayings: traditional proverbs from the Swiss language regions." : "Proverbs: traditional Macedonian folklore.")))
                .append("\n\n")
                .append(t("Податоци за филмови и серии (оценки, описи, актери, трејлери): TMDB · https://www.themoviedb.org/",
                        "Movie and series data (ratings, overviews, cast, trailers): TMDB · https://www.themoviedb.org/"))
                .append("\nThis product uses the TMDB API but is not endorsed or certified by TMDB.");
        // The OK button has no listener and simply dismisses the dialog.
        new AlertDialog.Builder(getContext()).setTitle(t("Фотографии и извори", "Photos and sources"))
                .setMessage(credits.toString())
                .setPositiveButton(t("Во ред", "OK"), null).show();
    }
    /**
     * attached is set before resume, so schedule and the weather tick see it as true.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; resume(); }
    /**
     * attached is cleared before stop, so a weather tick still running sees the view as detached.
     */
    @Override protected void onDetachedFromWindow() { attached = false; stop(); super.onDetachedFromWindow(); }
    /**
     * A cache entry that expires 30 minutes after it is created.
     */
    private static class Weather { JSONObject data; long until;
        Weather(JSONObject d) { data = d; until = System.currentTimeMillis() + 30 * 60_000L; } }
}
