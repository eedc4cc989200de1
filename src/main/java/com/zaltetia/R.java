package com.zaltetia;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ml_bg = 2130837508;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_bg_forest = 2130968587;

        public static int ic_launcher_bg_midnight = 2130968588;

        public static int ic_launcher_bg_sapphire = 2130968589;

        public static int ic_launcher_bg_unified = 2130968590;

        public static int ic_launcher_bg_winamp = 2130968591;

        public static int ic_launcher_fg_forest = 2130968592;

        public static int ic_launcher_fg_midnight = 2130968593;

        public static int ic_launcher_fg_sapphire = 2130968594;

        public static int ic_launcher_fg_unified = 2130968595;

        public static int ic_launcher_fg_winamp = 2130968596;

        public static int ic_launcher_monochrome = 2130968597;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_forest = 2131230721;

        public static int ic_launcher_midnight = 2131230722;

        public static int ic_launcher_round = 2131230723;

        public static int ic_launcher_sapphire = 2131230724;

        public static int ic_launcher_unified = 2131230725;

        public static int ic_launcher_winamp = 2131230726;
    }

    public static final class raw {
        private raw() {
        }

        public static int guide_how_to_use = 2131296256;

        public static int legal_copyright = 2131296257;

        public static int legal_licences = 2131296258;

        public static int legal_privacy = 2131296259;

        public static int legal_terms = 2131296260;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361795;

        public static int donate_url = 2131361807;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_ZalteTia = 2131427337;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131558400;

        public static int data_extraction_rules = 2131558401;
    }
}
