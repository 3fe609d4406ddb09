package dji.v5.core;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int indoorpointing_canpass = 2131165334;
        public static int lut = 2131165335;
        public static int lut_dlog_m = 2131165336;
    }

    public static final class id {
        private id() {}

        public static int bt_close = 2131230808;
        public static int webview = 2131231165;
    }

    public static final class layout {
        private layout() {}

        public static int dji_dialog_login = 2131427372;
    }

    public static final class raw {
        private raw() {}

        public static int hms2sdkcode = 2131689472;
        public static int out_mock = 2131689473;
        public static int overexposure = 2131689474;
    }

    public static final class xml {
        private xml() {}

        public static int accessory_filter = 2131951616;
        public static int dji_open_pilot_plugin = 2131951617;
    }
}
