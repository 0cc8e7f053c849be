package com.talvotix.plugin.nativeshare;

public final class R {
    private R() {}

    public static final class xml {
        public static final int provider_paths = 2131820546;

        private xml() {}
    }
}
