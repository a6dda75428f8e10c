package com.google.android.gms.plus;

/**
 * Resource IDs used by the plus library.
 */
public final class R {
    private R() { }

    /**
     * Drawable resources used by the plus views.
     */
    public static final class drawable {
        private drawable() { }

        public static final int ic_plusone_medium_off_client = 2131230850;

        public static final int ic_plusone_small_off_client = 2131230851;

        public static final int ic_plusone_standard_off_client = 2131230852;

        public static final int ic_plusone_tall_off_client = 2131230853;
    }
}
