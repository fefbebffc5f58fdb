/*
 * Forwards an accepted string to MainActivity.searchSection with the activity and the section
 * name, both fixed at construction, so one instance serves one section.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class SearchSection implements Consumer {
    public final MainActivity activity;
    public final String section;

    public SearchSection(MainActivity mainActivity, String str) {
        this.activity = mainActivity;
        this.section = str;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.searchSection(this.activity, this.section, (String) obj);
    }
}
