/*
 * Forwards the received string, cast from Object, to MainActivity.openAccount together with the
 * activity held since construction.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class OpenAccount implements Consumer {
    public final MainActivity activity;

    public OpenAccount(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        MainActivity.openAccount(this.activity, (String) obj);
    }
}
