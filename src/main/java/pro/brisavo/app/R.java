package pro.brisavo.app;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
        public static int custom_url_scheme = 0x7f110041;
        public static int gcm_defaultSenderId = 0x7f110050;
        public static int google_api_key = 0x7f110054;
        public static int google_app_id = 0x7f110055;
        public static int google_crash_reporting_api_key = 0x7f110056;
        public static int google_storage_bucket = 0x7f110057;
        public static int package_name = 0x7f1100c7;
        public static int project_id = 0x7f1100cd;
        public static int title_activity_main = 0x7f1100d6;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f12000b;
        public static int AppTheme_NoActionBar = 0x7f12000d;
        public static int AppTheme_NoActionBarLaunch = 0x7f12000e;
    }
    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7f080104;
        public static int ic_stat_air = 0x7f0800b9;
        public static int air_logo_large = 0x7f080078;
        public static int ic_call = 0x7f0800a2;
        public static int ic_launcher_background = 0x7f0800ae;
        public static int ic_launcher_foreground = 0x7f0800af;
    }
    public static final class color {
        private color() {}
        public static int brisavo_bg = 0x7f06001b;
        public static int ic_launcher_background = 0x7f06006f;
    }
    public static final class xml {
        private xml() {}
        public static int config = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0003;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_monochrome = 0x7f0e0002;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001d;
    }
    public static final class raw {
        private raw() {}
        public static int air_native = 0x7f100000;
        public static int n_air = 0x7f100002;
        public static int n_bubble = 0x7f100003;
        public static int n_cloud = 0x7f100004;
        public static int n_crystal = 0x7f100005;
        public static int n_drop = 0x7f100006;
        public static int n_glass = 0x7f100007;
        public static int n_harp = 0x7f100008;
        public static int n_kap = 0x7f100009;
        public static int n_kap2 = 0x7f10000a;
        public static int n_kap3 = 0x7f10000b;
        public static int n_knock = 0x7f10000c;
        public static int n_marimba = 0x7f10000d;
        public static int n_nota = 0x7f10000e;
        public static int n_nota2 = 0x7f10000f;
        public static int n_ping = 0x7f100010;
        public static int n_pop = 0x7f100011;
        public static int n_tri = 0x7f100012;
        public static int n_tri2 = 0x7f100013;
        public static int n_tri3 = 0x7f100014;
        public static int n_up = 0x7f100015;
        public static int r_ballad = 0x7f100016;
        public static int r_beethoven9 = 0x7f100017;
        public static int r_boombap = 0x7f100018;
        public static int r_dance = 0x7f100019;
        public static int r_elise = 0x7f10001a;
        public static int r_funk = 0x7f10001b;
        public static int r_grieg = 0x7f10001c;
        public static int r_hrustal = 0x7f10001d;
        public static int r_kolokol = 0x7f10001e;
        public static int r_kosmos2 = 0x7f10001f;
        public static int r_lofi = 0x7f100020;
        public static int r_lounge = 0x7f100021;
        public static int r_marimba2 = 0x7f100022;
        public static int r_mozart = 0x7f100023;
        public static int r_oldschool = 0x7f100024;
        public static int r_puls = 0x7f100025;
        public static int r_rassvet = 0x7f100026;
        public static int r_retro2 = 0x7f100027;
        public static int r_synthwave = 0x7f100028;
        public static int r_trap = 0x7f100029;
        public static int r_tropic = 0x7f10002a;
        public static int r_vals = 0x7f10002b;
        public static int r_vivaldi = 0x7f10002c;
    }
}
