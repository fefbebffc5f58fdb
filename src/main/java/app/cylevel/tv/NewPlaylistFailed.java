/*
 * Hands a received string to MainActivity.showMessage on the bound activity; the cast throws
 * ClassCastException for any other type.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class NewPlaylistFailed implements Consumer {
    public final MainActivity activity;

    public NewPlaylistFailed(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.showMessage(this.activity, (String) obj);
    }
}
