package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda113 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda113(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Forwards the accepted value and the held activity to MainActivity. A non-String value
        // fails the cast with ClassCastException.
        MainActivity.$r8$lambda$xRMMlupnIV3QwKlPjIhGZpE4GAg(this.f$0, (String) obj);
    }
}
