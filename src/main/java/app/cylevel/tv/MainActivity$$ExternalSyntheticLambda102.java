package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda102 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda102(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Passes each accepted value with the held activity to MainActivity. A value that is not a
        // String throws ClassCastException.
        MainActivity.$r8$lambda$hnGIgCLUrlUYZTwSFmzqepgKdAg(this.f$0, (String) obj);
    }
}
