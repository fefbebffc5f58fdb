package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda98 implements Consumer {
    public final MainActivity f$0;
    public final Runnable f$1;

    public MainActivity$$ExternalSyntheticLambda98(MainActivity mainActivity, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = runnable;
    }

    @Override
    public final void accept(Object obj) {
        // Passes the Runnable captured at construction, plus the accepted String, to MainActivity.
        // A non-String value throws ClassCastException.
        MainActivity.$r8$lambda$GqvYFNgKnwfSC9jkqgw8VAhb2dU(this.f$0, this.f$1, (String) obj);
    }
}
