/*
 * Sends the string it accepts to MainActivity.showMessage for the bound activity; anything but a
 * String throws ClassCastException.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class SavedPlaylistFailed implements Consumer {
    public final MainActivity activity;

    public SavedPlaylistFailed(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.showMessage(this.activity, (String) obj);
    }
}
