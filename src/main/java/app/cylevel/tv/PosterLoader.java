/*
 * Fills an ImageView from a URL. A cached bitmap shows at once; otherwise the view is cleared, and
 * the worker downloads and decodes the image. The main thread then caches it and sets it only if
 * the view's tag still names that URL.
 */
package app.cylevel.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/** Loads logos and posters off the main thread into recycled image views. */
final class PosterLoader {
    private final ExecutorService worker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds at most 96 bitmaps, counted per entry rather than by size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(96);

    PosterLoader(ExecutorService worker) {
        this.worker = worker;
    }

    /** The view's tag remembers the URL it wants; a late image for another URL is dropped. */
    void show(ImageView view, String url) {
        view.setTag(url);
        Bitmap cached = url.isEmpty() ? null : cache.get(url);
        // A null bitmap clears whatever a recycled view showed before.
        view.setImageBitmap(cached);
        if (url.isEmpty() || cached != null) return;
        try {
            worker.execute(() -> {
                Bitmap image = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
                    try (InputStream in = new PlaylistLoader.LimitedInputStream(c.getInputStream(),
                            4_000_000L, System.nanoTime() + 20_000_000_000L)) {
                        image = BitmapFactory.decodeStream(in);
                    } finally { c.disconnect(); }
                } catch (Exception ignored) { }
                Bitmap result = image;
                handler.post(() -> {
                    // Failures are not cached, so the next show for this URL tries again.
                    if (result == null) return;
                    cache.put(url, result);
                    if (url.equals(view.getTag())) view.setImageBitmap(result);
                });
            });
        } catch (RejectedExecutionException ignored) { }
    }
}
