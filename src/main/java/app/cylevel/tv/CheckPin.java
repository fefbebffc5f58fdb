/*
 * Adapts a string callback to MainActivity.checkPin, binding the activity and the unlocked
 * runnable given at construction.
 */
package app.cylevel.tv;

import java.util.function.Consumer;

public final class CheckPin implements Consumer {
    public final MainActivity activity;
    public final Runnable unlocked;

    public CheckPin(MainActivity mainActivity, Runnable runnable) {
        this.activity = mainActivity;
        this.unlocked = runnable;
    }

    @Override
    public final void accept(Object obj) {
        // The Consumer is raw, so a non-String argument throws ClassCastException at this cast.
        MainActivity.checkPin(this.activity, this.unlocked, (String) obj);
    }
}
