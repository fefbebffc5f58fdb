/*
 * Passes a string it is given to MainActivity.showMessage for the activity stored at construction;
 * non-strings fail the cast.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class ProgrammeGuideFailed implements Consumer {
    public final MainActivity activity;

    public ProgrammeGuideFailed(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.showMessage(this.activity, (String) obj);
    }
}
