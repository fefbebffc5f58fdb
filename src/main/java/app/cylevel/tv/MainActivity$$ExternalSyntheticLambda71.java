package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda71 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda71(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Passes each accepted playlist entry with the held activity to MainActivity. Values of
        // other types throw ClassCastException.
        MainActivity.$r8$lambda$xT6K9U0sLOq7N1jbHHCEFas71KY(this.f$0, (PlaylistParser.Entry) obj);
    }
}
