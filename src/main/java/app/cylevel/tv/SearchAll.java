/*
 * Forwards the string it accepts to MainActivity.searchAll along with the activity bound at
 * construction.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class SearchAll implements Consumer {
    public final MainActivity activity;

    public SearchAll(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.searchAll(this.activity, (String) obj);
    }
}
