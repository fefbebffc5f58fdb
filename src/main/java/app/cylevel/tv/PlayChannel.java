/*
 * Casts the received object to a PlaylistParser.Entry and passes it with the bound activity to
 * MainActivity.playChannel.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class PlayChannel implements Consumer {
    public final MainActivity activity;

    public PlayChannel(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.playChannel(this.activity, (PlaylistParser.Entry) obj);
    }
}
