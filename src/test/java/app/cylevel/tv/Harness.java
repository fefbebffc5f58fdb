/*
 * Base class for Robolectric UI tests. Each test starts a Backend from stubs/data before it runs,
 * and the activity and servers are torn down after it. launch stores an account in the luma
 * preferences and builds MainActivity through its lifecycle. The helpers then read the view tree
 * as text, click, tap, press keys and fill dialogs, each idling the main looper briefly so posted
 * work runs. waitFor alternates looper time with real sleeps so background threads and main-thread
 * callbacks both progress, and serveHttps swaps in a custom HTTPS handler for error cases.
 */
package app.cylevel.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Starts the backend stand-in and MainActivity, and reads and drives the screen like a user. */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class Harness {
    protected Backend backend;
    protected ActivityController<MainActivity> controller;
    protected com.sun.net.httpserver.HttpsServer https;
    protected MainActivity activity;

    @Before public void startBackend() throws Exception {
        backend = Backend.start(new File("stubs/data"), 0, new File("target/backend.p12"), 443);
    }

    @After public void stopAll() {
        // The activity goes first so it stops before the servers close; https exists only after
        // serveHttps.
        if (controller != null) controller.pause().stop().destroy();
        backend.stop();
        if (https != null) https.stop(0);
    }

    /** Replaces the stand-in's HTTPS side (weather backend, portal) with answer, for error paths. */
    protected void serveHttps(com.sun.net.httpserver.HttpHandler answer) throws Exception {
        backend.stop();
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream("target/backend.p12")) { store.load(in, "changeit".toCharArray()); }
        javax.net.ssl.KeyManagerFactory keys = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        keys.init(store, "changeit".toCharArray());
        javax.net.ssl.SSLContext ssl = javax.net.ssl.SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; only the server key is needed.
        ssl.init(keys.getKeyManagers(), null, null);
        https = com.sun.net.httpserver.HttpsServer.create(new java.net.InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ssl));
        https.createContext("/", answer);
        https.start();
    }

    protected static void reply(com.sun.net.httpserver.HttpExchange call, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // HttpExchange reads -1 as no body and 0 as chunked, so an empty body sends -1.
        call.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        call.getResponseBody().write(bytes);
        call.close();
    }

    protected String m3u() { return "http://127.0.0.1:" + backend.port() + "/playlist.m3u"; }

    protected String xtream() {
        return "http://127.0.0.1:" + backend.port() + "/get.php?username=demo&password=secret&type=m3u_plus";
    }

    /** Starts the app as after a restart: with the account already kept, or none when null. */
    protected MainActivity launch(String account) {
        // commit writes synchronously, so the activity built next reads the account; with null,
        // any account kept earlier stays.
        if (account != null) activity().getSharedPreferences("luma", 0).edit().putString("account", account).commit();
        // setup drives create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private android.content.Context activity() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    protected MainActivity restart() {
        controller.pause().stop().destroy();
        controller = null;
        // The preferences survive, so launch(null) restarts with the account kept before.
        return launch(null);
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // The limit is 30 s of real time; the failure message carries the screen text.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what + "\n" + screen(), System.currentTimeMillis() < end);
            // Advances 200 ms of looper time, then sleeps 15 ms of real time so worker threads can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    protected View root() { return activity.getWindow().getDecorView(); }

    protected <T extends View> List<T> find(View from, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        // Depth-first, parent before children, starting with from itself; list and click rely on
        // this order.
        if (type.isInstance(from) && test.test(type.cast(from))) found.add(type.cast(from));
        if (from instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) from).getChildCount(); i++)
                found.addAll(find(((ViewGroup) from).getChildAt(i), type, test));
        return found;
    }

    protected String screen() {
        StringBuilder all = new StringBuilder();
        for (TextView t : find(root(), TextView.class, v -> true)) all.append(t.getText()).append(" | ");
        return all.toString();
    }

    protected boolean shows(String text) { return screen().contains(text); }

    protected void click(String text) {
        List<TextView> hits = find(root(), TextView.class, v -> v.getText().toString().equals(text));
        // An exact text match wins; otherwise the first view containing the text is clicked.
        if (hits.isEmpty()) hits = find(root(), TextView.class, v -> v.getText().toString().contains(text));
        assertTrue("no " + text + " on " + screen(), !hits.isEmpty());
        hits.get(0).performClick();
        idle(50);
    }

    /** Taps the text's view on the screen, which puts the window in touch mode as a finger does. */
    protected void tap(String text) {
        View view = find(root(), TextView.class, v -> v.getText().toString().equals(text)).get(0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // Touches 5 px inside the view's top-left corner in window coordinates; a down and an
            // up make one tap.
            android.view.MotionEvent touch = android.view.MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0);
            touch.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
            root().getViewRootImpl().dispatchInputEvent(touch);
        }
        idle(50);
    }

    /** The library's lists: categories first, then the channel list or poster grid. */
    protected android.widget.AbsListView list(int index) {
        return find(root(), android.widget.AbsListView.class, v -> true).get(index);
    }

    protected void choose(int list, int position) {
        android.widget.AbsListView view = list(list);
        // A null view is passed, with the adapter's item id for that position.
        view.performItemClick(null, position, view.getAdapter().getItemId(position));
        idle(50);
    }

    protected void key(int code) {
        // Sends a down and an up so handlers on either edge see the key.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        idle(50);
    }

    protected AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Types into the open prompt and presses OK. */
    protected void type(String text) {
        AlertDialog dialog = dialog();
        // The first EditText in the latest dialog gets the text, then the positive button submits
        // it.
        find(dialog.getWindow().getDecorView(), EditText.class, v -> true).get(0).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    protected String rows(int list) {
        android.widget.AbsListView view = list(list);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each row's view is built fresh from the adapter, its texts joined by spaces and the
            // row ended by |; two rows give e.g. A 1 |B 2 |.
            for (TextView t : find(view.getAdapter().getView(i, null, view), TextView.class, v -> true))
                all.append(t.getText()).append(" ");
            all.append("|");
        }
        return all.toString();
    }
}
