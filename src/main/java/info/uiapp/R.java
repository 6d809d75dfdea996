package info.uiapp;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 0x7f040006;
        public static int tv_banner = 0x7f040014;
    }
    public static final class color {
        private color() {}
        public static int icon_background = 0x7f020007;
        public static int accent = 0x7f020000;
        public static int bar = 0x7f020004;
        public static int background = 0x7f020003;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }
    public static final class style {
        private style() {}
        public static int Theme_UI = 0x7f0b0005;
    }
}
