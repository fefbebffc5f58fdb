/*
 * Forwards each string it receives to MainActivity.showMessage for the activity bound at
 * construction.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class EpisodesFailed implements Consumer {
    public final MainActivity activity;

    public EpisodesFailed(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.showMessage(this.activity, (String) obj);
    }
}
