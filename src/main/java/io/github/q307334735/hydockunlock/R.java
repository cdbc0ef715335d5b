package io.github.q307334735.hydockunlock;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int alipay_reward = 0x7f040004;
        public static int app_background = 0x7f040005;
        public static int ic_launcher_background = 0x7f04000c;
        public static int ic_launcher_foreground = 0x7f04000d;
        public static int ic_launcher_monochrome = 0x7f04000e;
        public static int ic_shortcut_dock = 0x7f04000f;
        public static int wechat_reward = 0x7f04001d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090003;
        public static int app_subtitle = 0x7f090004;
        public static int diagnose_close = 0x7f090010;
        public static int diagnose_copy = 0x7f090011;
        public static int footer = 0x7f090013;
        public static int group_appearance = 0x7f090014;
        public static int item_diagnose = 0x7f090017;
        public static int item_diagnose_desc = 0x7f090018;
        public static int item_enable = 0x7f090019;
        public static int item_enable_desc = 0x7f09001a;
        public static int item_lsposed = 0x7f09001b;
        public static int item_lsposed_desc = 0x7f09001c;
        public static int item_theme_mode = 0x7f09001d;
        public static int native_warning = 0x7f090060;
        public static int shortcut_lsposed = 0x7f090066;
        public static int shortcut_restart_launcher = 0x7f090067;
        public static int status_checking = 0x7f09006d;
        public static int status_host = 0x7f09006e;
        public static int status_lsposed = 0x7f09006f;
        public static int status_root_env = 0x7f090070;
        public static int status_su = 0x7f090071;
        public static int status_title = 0x7f090072;
        public static int theme_dark = 0x7f090076;
        public static int theme_follow = 0x7f090077;
        public static int theme_light = 0x7f090078;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_HyDock = 0x7f0a0009;
        public static int Theme_HyDock_Transparent = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {
        }

        public static int shortcuts = 0x7f0c0000;
    }
}
