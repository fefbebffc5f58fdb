/*
 * Relays each received string to MainActivity.showMessage with the activity fixed when this
 * consumer was built.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class ProviderGuideFailed implements Consumer {
    public final MainActivity activity;

    public ProviderGuideFailed(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.showMessage(this.activity, (String) obj);
    }
}
