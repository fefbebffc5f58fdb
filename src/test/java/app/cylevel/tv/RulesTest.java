package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RulesTest {
    @Test public void brandAndClockGiveWhatTheirCommentsShow() {
        assertEquals("ch-1.2", Brand.release("1.2"));
        assertEquals("CH TV Sport", Brand.name("MKD Sport"));
        assertEquals("CH TV News · CH TV", Brand.name("MKD News · MKD"));
        assertNull(Brand.name(null));
        assertEquals("1:02:05", WatchHistory.clock(3725000));
        assertEquals("2:05", WatchHistory.clock(125999));
    }
}
