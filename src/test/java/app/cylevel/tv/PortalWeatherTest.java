/*
 * Covers two network answers: the portal channel order that renumbers playlist channels, and the
 * per-city forecast on the home slideshow. The order tests call PlaylistLoader and
 * ChannelOrderService directly. The forecast test replaces the HTTPS reply through serveHttps and
 * counts calls, to show which answers are refused and when cached forecasts stop requests.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalWeatherTest extends Harness {
    /**
     * Joins only Live TV entries as number, title and (group), so a whole numbering compares as
     * one string.
     */
    private static String numbers(List<PlaylistParser.Entry> entries) {
        StringBuilder all = new StringBuilder();
        for (PlaylistParser.Entry e : entries)
            if (e.type.equals("Live TV")) all.append(e.number).append(" ").append(e.title).append(" (").append(e.group).append("),");
        return all.toString();
    }

    @Test public void portalOrderNumbersListedChannelsFirst() throws Exception {
        // With a portal answer, the three listed channels take numbers 1 to 3 before the rest, and
        // the adult channel ends at 8.
        assertEquals("1 RSI LA 1 (CH TV News),2 SRF 1 (CH TV News),3 Teleclub Sport (CH TV Sport),4 RTS 1 (News),"
                + "5 SRF info (News),6 SRF zwei (Sport),7 MySports (Sport),8 Nachtkanal (Adult),",
                numbers(PlaylistLoader.load(m3u()).entries));
        // The same playlist loaded through localhost gets no portal answer and keeps the
        // provider's order, beginning SRF 1 then RTS 1.
        assertTrue("no portal answer keeps the provider's order", numbers(PlaylistLoader.load(
                "http://localhost:" + backend.port() + "/playlist.m3u").entries).startsWith("1 SRF 1 (News),2 RTS 1 (News),"));
    }

    @Test public void portalOrderIsRefusedOnRedirectOrTooManyGroups() throws Exception {
        StringBuilder groups = new StringBuilder("{\"groups\":[{}");
        // Holds 500 empty group objects; each case adds its own closing brackets.
        for (int i = 1; i < 500; i++) groups.append(",{}");
        String[] answer = {""};
        serveHttps(call -> {
            // While the answer is empty the server replies with a 302 redirect, which fetch must
            // refuse with an IOException.
            if (answer[0].isEmpty()) { call.getResponseHeaders().add("Location", "https://portal.example/x"); reply(call, 302, ""); }
            else reply(call, 200, answer[0]);
        });
        String playlist = "http://127.0.0.1:8080/playlist.m3u";
        try { ChannelOrderService.fetch(playlist); fail("redirect"); } catch (java.io.IOException expected) { }
        answer[0] = groups + "]}";
        // 500 groups are accepted, while 501 must throw.
        assertEquals(500, ChannelOrderService.fetch(playlist).getJSONArray("groups").length());
        answer[0] = groups + ",{}]}";
        try { ChannelOrderService.fetch(playlist); fail("501 groups"); } catch (java.io.IOException expected) { }
    }

    @Test public void weatherOfTheShownCityIsRounded() {
        launch(null);
        // Temperatures show in whole degrees, e.g. 21.7 appears as 22°C further below.
        waitFor("zurich", () -> shows("22°C · Sunny\nForecast for "));
        click("‹");
        click("‹");
        waitFor("bern", () -> shows("Bern") && shows("-1°C · Snow"));
    }

    /**
     * Steps away and back to the same slide, then waits for a new request and the expected text.
     */
    private void revisit(AtomicInteger calls, String shown) {
        int before = calls.get();
        click("›");
        click("‹");
        waitFor(shown, () -> calls.get() > before && shows(shown));
    }

    @Test public void badForecastsAreRefusedAndGoodOnesCached() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        AtomicInteger calls = new AtomicInteger();
        Function<String, String>[] answer = new Function[1];
        // The first answer names geneva rather than the city requested, so it is refused.
        answer[0] = city -> "{\"city\":\"geneva\",\"date\":\"" + day.format(new Date()) + "\",\"temperature\":3}";
        serveHttps(call -> {
            calls.incrementAndGet();
            String city = call.getRequestURI().getQuery().substring("city=".length());
            reply(call, 200, answer[0].apply(city));
        });
        // The cache is a static map, so it is cleared by reflection; otherwise forecasts from
        // earlier tests would answer without a request.
        java.lang.reflect.Field cache = CitySlideshow.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        launch(null);
        // Pausing holds the slide, so each revisit asks for the same city.
        click("Ⅱ");
        waitFor("another city", () -> calls.get() == 1 && shows("Forecast unavailable"));
        // Right city but an old date: still refused.
        answer[0] = city -> "{\"city\":\"" + city + "\",\"date\":\"2000-01-01\",\"temperature\":3}";
        revisit(calls, "Forecast unavailable");
        String good = "\"conditionMk\":\"x\",\"conditionEn\":\"Sunny\",\"forecastTime\":\"2026-01-01T12:00:00Z\"";
        // Valid fields padded by 16 400 extra characters are still refused.
        answer[0] = city -> "{\"city\":\"" + city + "\",\"date\":\"" + day.format(new Date()) + "\",\"temperature\":21.7,"
                + good + ",\"pad\":\"" + "x".repeat(16_400) + "\"}";
        revisit(calls, "Forecast unavailable");
        answer[0] = city -> "{\"city\":\"" + city + "\",\"date\":\"" + day.format(new Date()) + "\",\"temperature\":21.7," + good + "}";
        revisit(calls, "22°C · Sunny");
        int fetched = calls.get();
        // Five minutes with no new request shows the good forecast is served from the cache.
        idle(5 * 60_000);
        assertEquals("served from the cache", fetched, calls.get());
    }
}
