package app.cylevel.tv;

import java.util.Arrays;
import java.util.Locale;

/** Picks the app language from the device and the brand's languages. */
final class I18n {
    private I18n() {
    }

    /** The device language when the brand supports it, else the brand's first language. */
    static String lang() {
        String device = Locale.getDefault().getLanguage();
        return Arrays.asList(Brand.LANGUAGES).contains(device) ? device : Brand.LANGUAGES[0];
    }

    /** Macedonian text only when the app language is "mk", English otherwise. */
    static String t(String mk, String en) {
        return lang().equals("mk") ? mk : en;
    }
}
