/*
 * Passes an accepted list to MainActivity.showEpisodes along with the activity and the series
 * entry bound at construction, so one instance serves one series.
 */
package app.cylevel.tv;

import java.util.List;
import java.util.function.Consumer;

public final class ShowEpisodes implements Consumer {
    public final MainActivity activity;
    public final PlaylistParser.Entry series;

    public ShowEpisodes(MainActivity mainActivity, PlaylistParser.Entry entry) {
        this.activity = mainActivity;
        this.series = entry;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.showEpisodes(this.activity, this.series, (List) obj);
    }
}
