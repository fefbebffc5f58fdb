/*
 * Launches the app on the M3U account, or on the Xtream one when the account property is xtream.
 * It waits for the home forecast or its failure text and saves a screenshot. It then opens Live
 * TV, waits for channels with a NOW line, and saves a second screenshot two seconds later.
 */
package app.cylevel.tv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the backend stand-in, then MainActivity on its M3U playlist (-Daccount=xtream: its Xtream account); screenshots under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start extends Harness {
    /**
     * Draws the decor view into an ARGB bitmap of its own size and writes it as a PNG.
     * FileOutputStream throws if the target directory does not exist.
     */
    private void shot(String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Saved " + file);
    }

    @Test public void start() throws Exception {
        launch("xtream".equals(System.getProperty("account")) ? xtream() : m3u());
        waitFor("weather", () -> shows("°C") || shows("Forecast unavailable"));
        shot("target/home.png");
        find(root(), View.class, v -> "Open Live TV".contentEquals(String.valueOf(v.getContentDescription()))).get(0).performClick();
        waitFor("channels", () -> shows("CHANNELS ·") && shows("NOW"));
        idle(2000);
        shot("target/live-tv.png");
    }
}
