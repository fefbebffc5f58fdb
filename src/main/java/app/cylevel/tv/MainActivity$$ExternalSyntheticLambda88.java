package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda88 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda88(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Relays the accepted String and the held activity to MainActivity. A non-String value
        // throws ClassCastException.
        MainActivity.$r8$lambda$jpE3eaGkeCeH3_4NnonXlq5FwCw(this.f$0, (String) obj);
    }
}
