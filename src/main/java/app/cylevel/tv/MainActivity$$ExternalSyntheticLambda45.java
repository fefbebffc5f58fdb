package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda45 implements Consumer {
    public final MainActivity f$0;
    public final String f$1;

    public MainActivity$$ExternalSyntheticLambda45(MainActivity mainActivity, String str) {
        this.f$0 = mainActivity;
        this.f$1 = str;
    }

    @Override
    public final void accept(Object obj) {
        // Passes the String captured at construction, plus the accepted one, to MainActivity. A
        // non-String value throws ClassCastException.
        MainActivity.$r8$lambda$PCcS3jVu_lzd41tp4gJ17W7RcoU(this.f$0, this.f$1, (String) obj);
    }
}
