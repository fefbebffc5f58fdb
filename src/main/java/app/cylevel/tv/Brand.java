package app.cylevel.tv;

/**
 * Small package-level switch holding the product identity.
 */
final class Brand {

    /** true = Swiss build. */
    static final boolean CH = true;

    /** Logical application name, independent of the localized launcher label. */
    static final String NAME = "CH TV";

    /** Supported languages in preference order. */
    static final String[] LANGUAGES = new String[]{"de", "fr", "it", "en"};

    /** Timezone fallback where the portal sends none. */
    static final String TIME_ZONE = "Europe/Zurich";

    private Brand() {
    }

    /** Keep updater assets unmistakably tied to this product. */
    static String release(String releaseName) {
        // With CH set, "1.2" becomes "ch-1.2".
        return CH ? "ch-" + releaseName : releaseName;
    }

    /** Replaces the MKD product token in portal titles with this product's name. */
    static String name(String portalName) {
        // A null title passes through unchanged; every "MKD" occurrence is replaced, e.g. "MKD
        // Sport" becomes "CH TV Sport".
        return CH && portalName != null ? portalName.replace("MKD", NAME) : portalName;
    }

}
