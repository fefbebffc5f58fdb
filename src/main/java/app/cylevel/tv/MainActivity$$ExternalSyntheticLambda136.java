package app.cylevel.tv;

import java.util.function.Consumer;

public final class MainActivity$$ExternalSyntheticLambda136 implements Consumer {
    public final MainActivity f$0;

    public MainActivity$$ExternalSyntheticLambda136(MainActivity mainActivity) {
        this.f$0 = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Hands the held activity and the accepted value to MainActivity. Anything but a String
        // throws ClassCastException at the cast.
        MainActivity.$r8$lambda$TqX_Iaw1tSB6K0Oj_HYZDcIAfnU(this.f$0, (String) obj);
    }
}
