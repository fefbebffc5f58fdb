package app.cylevel.tv;

import java.util.List;
import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda141 implements Consumer {
    public final MainActivity f$0;
    public final PlaylistParser.Entry f$1;

    public MainActivity$$ExternalSyntheticLambda141(MainActivity mainActivity, PlaylistParser.Entry entry) {
        this.f$0 = mainActivity;
        this.f$1 = entry;
    }

    @Override
    public final void accept(Object obj) {
        // Binds one playlist entry to the activity, and each accepted List is passed along with
        // both. A value that is not a List throws ClassCastException.
        MainActivity.$r8$lambda$jUy_k6MbCNPq2YPHMFd_wA4UXMs(this.f$0, this.f$1, (List) obj);
    }
}
