package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda15 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda15(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Sends the held activity and the accepted String to MainActivity. Other value types throw
        // ClassCastException.
        MainActivity.$r8$lambda$NX2l9ysF3U4C80Qty0gsZ0_mw8c(this.f$0, (String) obj);
    }
}
