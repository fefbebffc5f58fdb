/*
 * Drives the home slideshow with no account. Stepping back from the first slide reaches Lucerne,
 * so stepping wraps in both directions, and the 15-second advance goes from Lucerne to Zurich. A
 * pause made with Ⅱ survives restart() and stops the advance.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Harness {
    @Test public void slideshowStepsCitiesAndRemembersPause() {
        launch(null);
        assertTrue(screen(), shows("Zurich") && shows("„The early bird catches the worm.“") && shows("Today · 20"));
        click("›");
        assertTrue(shows("Geneva"));
        click("‹");
        click("‹");
        assertTrue(shows("Lucerne"));
        idle(15_500);
        assertTrue("advances every 15 s", shows("Zurich"));
        click("Ⅱ");
        restart();
        assertTrue("pause is kept", shows("▶") && shows("Zurich"));
        idle(31_000);
        assertTrue(shows("Zurich"));
    }
}
