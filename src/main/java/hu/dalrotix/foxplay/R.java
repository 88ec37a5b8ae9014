package hu.dalrotix.foxplay;

public final class R {
    private R() {}

    public static final class string {
        public static int account_active = 0x7f10001b;
        public static int account_days_left = 0x7f10001c;
        public static int account_days_value = 0x7f10001d;
        public static int account_expired = 0x7f10001e;
        public static int account_expires = 0x7f10001f;
        public static int account_expiry_label = 0x7f100020;
        public static int account_max_conn = 0x7f100021;
        public static int account_qr_hint = 0x7f100022;
        public static int account_qr_title = 0x7f100023;
        public static int account_status = 0x7f100024;
        public static int account_type = 0x7f100025;
        public static int account_type_official = 0x7f100026;
        public static int account_type_trial = 0x7f100027;
        public static int account_username = 0x7f100028;
        public static int app_name = 0x7f10002a;
        public static int btn_checking = 0x7f10002b;
        public static int btn_login = 0x7f10002c;
        public static int btn_play = 0x7f10002d;
        public static int cat_all = 0x7f100035;
        public static int cat_all_movies = 0x7f100036;
        public static int cat_all_series = 0x7f100037;
        public static int cat_count = 0x7f100038;
        public static int cat_count_movies = 0x7f100039;
        public static int cat_count_series = 0x7f10003a;
        public static int cat_favorites = 0x7f10003b;
        public static int ctl_aspect = 0x7f10003e;
        public static int ctl_audio = 0x7f10003f;
        public static int ctl_epg = 0x7f100040;
        public static int ctl_subtitles = 0x7f100041;
        public static int delay_1 = 0x7f100044;
        public static int delay_2 = 0x7f100045;
        public static int delay_3 = 0x7f100046;
        public static int empty_list = 0x7f100048;
        public static int epg_next = 0x7f100049;
        public static int epg_now = 0x7f10004a;
        public static int episode_n = 0x7f10004b;
        public static int error_generic = 0x7f10004c;
        public static int expiry_warn_expired = 0x7f100081;
        public static int expiry_warn_soon = 0x7f100082;
        public static int expiry_warn_title = 0x7f100083;
        public static int favorite_toggle = 0x7f100084;
        public static int field_m3u = 0x7f100085;
        public static int field_password = 0x7f100086;
        public static int field_server = 0x7f100087;
        public static int field_username = 0x7f100088;
        public static int hint_edit = 0x7f100089;
        public static int hint_idle = 0x7f10008a;
        public static int hint_move = 0x7f10008b;
        public static int home_home = 0x7f10008c;
        public static int home_live = 0x7f10008d;
        public static int home_movies = 0x7f10008e;
        public static int home_radios = 0x7f10008f;
        public static int home_series = 0x7f100090;
        public static int home_settings = 0x7f100091;
        public static int home_wishlist = 0x7f100092;
        public static int label_cast = 0x7f100095;
        public static int label_director = 0x7f100096;
        public static int label_movies = 0x7f100097;
        public static int label_series = 0x7f100098;
        public static int label_tv_channels = 0x7f100099;
        public static int lang_en = 0x7f10009a;
        public static int lang_hu = 0x7f10009b;
        public static int list_size_hint = 0x7f10009c;
        public static int live_delay_hint = 0x7f10009d;
        public static int loading = 0x7f10009e;
        public static int login_error_auth = 0x7f10009f;
        public static int login_error_m3u = 0x7f1000a0;
        public static int login_error_network = 0x7f1000a1;
        public static int login_subtitle = 0x7f1000a2;
        public static int login_title = 0x7f1000a3;
        public static int msg_title = 0x7f1000dd;
        public static int ok = 0x7f1000e0;
        public static int pair_hint = 0x7f1000e1;
        public static int pair_portal = 0x7f1000e2;
        public static int pair_title = 0x7f1000e3;
        public static int pair_waiting = 0x7f1000e4;
        public static int parental_cancel = 0x7f1000e5;
        public static int parental_disable = 0x7f1000e6;
        public static int parental_enable = 0x7f1000e7;
        public static int parental_enter_pin = 0x7f1000e8;
        public static int parental_off_desc = 0x7f1000e9;
        public static int parental_on_desc = 0x7f1000ea;
        public static int parental_set_pin = 0x7f1000eb;
        public static int parental_wrong_pin = 0x7f1000ec;
        public static int player_failed = 0x7f1000ed;
        public static int player_retrying = 0x7f1000ee;
        public static int radio_error = 0x7f1000ef;
        public static int radio_hint = 0x7f1000f0;
        public static int radio_live = 0x7f1000f1;
        public static int radio_paused = 0x7f1000f2;
        public static int radios_empty = 0x7f1000f3;
        public static int reconnecting = 0x7f1000f6;
        public static int retry = 0x7f1000f7;
        public static int row_continue = 0x7f1000f8;
        public static int row_recent_added = 0x7f1000f9;
        public static int row_recent_watched = 0x7f1000fa;
        public static int search_hint = 0x7f1000fb;
        public static int season_n = 0x7f1000fd;
        public static int settings_account = 0x7f1000ff;
        public static int settings_actions = 0x7f100100;
        public static int settings_device_code = 0x7f100101;
        public static int settings_language = 0x7f100102;
        public static int settings_list_size = 0x7f100103;
        public static int settings_live_delay = 0x7f100104;
        public static int settings_logout = 0x7f100105;
        public static int settings_mode_m3u = 0x7f100106;
        public static int settings_mode_xc = 0x7f100107;
        public static int settings_parental = 0x7f100108;
        public static int settings_refresh = 0x7f100109;
        public static int settings_version = 0x7f10010a;
        public static int size_1 = 0x7f10010b;
        public static int size_2 = 0x7f10010c;
        public static int size_3 = 0x7f10010d;
        public static int size_4 = 0x7f10010e;
        public static int stage_live = 0x7f10010f;
        public static int stage_movies = 0x7f100110;
        public static int stage_series = 0x7f100111;
        public static int tab_m3u = 0x7f100118;
        public static int tab_pair = 0x7f100119;
        public static int tab_xc = 0x7f10011a;
        public static int track_audio_set = 0x7f10011e;
        public static int track_none = 0x7f10011f;
        public static int track_off = 0x7f100120;
        public static int track_sub_set = 0x7f100121;
        public static int update_downloading = 0x7f100122;
        public static int update_later = 0x7f100123;
        public static int update_message = 0x7f100124;
        public static int update_now = 0x7f100125;
        public static int update_title = 0x7f100126;
        public static int wish_add = 0x7f100127;
        public static int wish_done = 0x7f100128;
        public static int wish_empty = 0x7f100129;
        public static int wish_hint = 0x7f10012a;
        public static int wish_limit = 0x7f10012b;
        public static int wish_placeholder = 0x7f10012c;
        public static int wish_title = 0x7f10012d;
        public static int field_portal_hint = 0x7f10012e;

        private string() {}
    }

    public static final class style {
        public static int Theme_FoxPlay = 0x7f110134;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {}
    }

    public static final class drawable {
        public static int banner = 0x7f08004f;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }
}
