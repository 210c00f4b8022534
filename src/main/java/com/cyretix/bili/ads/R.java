package com.cyretix.bili.ads;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int ic_launcher_monochrome = 0x7f070095;

        private drawable() {
        }
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0503a3;
        public static int purple_500 = 0x7f0503a4;
        public static int purple_700 = 0x7f0503a5;
        public static int teal_200 = 0x7f0503b2;
        public static int teal_700 = 0x7f0503b3;
        public static int white = 0x7f0503b6;

        private color() {
        }
    }

    public static final class id {
        public static int fo_publish_menu = 0x7f080000;
        public static int nav_top_bar = 0x7f080001;
        public static int title = 0x7f080002;
        public static int toolbar_tabs = 0x7f080003;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int xposed_description = 0x7f0f00ad;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_FuckBiliAds = 0x7f10026b;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {
        }
    }
}
