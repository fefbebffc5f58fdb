package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda139 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda139(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Relays each accepted value, together with the held activity, to MainActivity. A
        // non-String value throws ClassCastException.
        MainActivity.$r8$lambda$trBHgmawfrxQ6wlt8lxnHBnJv98(this.f$0, (String) obj);
    }
}
