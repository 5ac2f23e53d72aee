package com.bridatix.aligner;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f030000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int banner_invite = 0x7f010001;
        public static final int ic_alert = 0x7f010002;
        public static final int ic_back = 0x7f010003;
        public static final int ic_bell = 0x7f010004;
        public static final int ic_calendar = 0x7f010005;
        public static final int ic_camera = 0x7f010006;
        public static final int ic_chart = 0x7f010007;
        public static final int ic_check = 0x7f010008;
        public static final int ic_chevron = 0x7f010009;
        public static final int ic_clock = 0x7f01000a;
        public static final int ic_cloud = 0x7f01000b;
        public static final int ic_doctor = 0x7f01000c;
        public static final int ic_download = 0x7f01000d;
        public static final int ic_edit = 0x7f01000e;
        public static final int ic_flame = 0x7f01000f;
        public static final int ic_gear = 0x7f010010;
        public static final int ic_gift = 0x7f010011;
        public static final int ic_hospital = 0x7f010012;
        public static final int ic_image = 0x7f010013;
        public static final int ic_info = 0x7f010014;
        public static final int ic_keypad = 0x7f010015;
        public static final int ic_lock = 0x7f010016;
        public static final int ic_logout = 0x7f010017;
        public static final int ic_mail = 0x7f010018;
        public static final int ic_phone = 0x7f010019;
        public static final int ic_plus = 0x7f01001a;
        public static final int ic_power = 0x7f01001b;
        public static final int ic_qr = 0x7f01001c;
        public static final int ic_scan = 0x7f01001d;
        public static final int ic_sparkle = 0x7f01001e;
        public static final int ic_stat = 0x7f01001f;
        public static final int ic_sync = 0x7f010020;
        public static final int ic_target = 0x7f010021;
        public static final int ic_timer = 0x7f010022;
        public static final int ic_tooth = 0x7f010023;
        public static final int ic_trash = 0x7f010024;
        public static final int ic_upload = 0x7f010025;
        public static final int ic_user = 0x7f010026;
        public static final int logo = 0x7f010027;
        public static final int logo_small = 0x7f010028;
        public static final int splash_icon = 0x7f010029;
        public static final int tab_appt = 0x7f01002a;
        public static final int tab_appt_off = 0x7f01002b;
        public static final int tab_me = 0x7f01002c;
        public static final int tab_me_off = 0x7f01002d;
        public static final int tab_stats = 0x7f01002e;
        public static final int tab_stats_off = 0x7f01002f;
        public static final int tab_today = 0x7f010030;
        public static final int tab_today_off = 0x7f010031;
        public static final int tab_tray = 0x7f010032;
        public static final int tab_tray_off = 0x7f010033;
    }
}
