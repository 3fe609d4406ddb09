package com.dormerex.pilotplugin;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int rpas_logo = 2131165408;
        public static int ic_zap = 2131165333;
        public static int ic_logout = 2131165324;
        public static int ic_close = 2131165322;
        public static int ic_chevron = 2131165319;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_rpas_wilco = 2131558400;
        public static int ic_rpas_wilco_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int dji_open_pilot_plugin_name = 2131756182;
        public static int dji_open_pilot_plugin_description = 2131756180;
        public static int dji_open_pilot_plugin_developer = 2131756181;
    }

    public static final class xml {
        private xml() {}

        public static int dji_open_pilot_plugin = 2131951617;
    }
}
