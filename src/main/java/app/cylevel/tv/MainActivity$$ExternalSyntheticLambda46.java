package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda46 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda46(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Forwards the held activity and the accepted String to MainActivity. Any other type
        // throws ClassCastException.
        MainActivity.$r8$lambda$g4H66CgZtsW8y0e__wCye4bA804(this.f$0, (String) obj);
    }
}
