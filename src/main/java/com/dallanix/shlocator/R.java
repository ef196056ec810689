package com.dallanix.shlocator;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int alert  = 0x7f020000;
        public static int brand  = 0x7f020003;
        public static int canvas = 0x7f020006;
        public static int ink    = 0x7f020007;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_noti_loc            = 0x7f040008;
    }

    public static final class id {
        private id() {}
        public static int root    = 0x7f05003a;
        public static int webview = 0x7f050050;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class raw {
        private raw() {}
        public static int tap_drop = 0x7f090000;
        public static int tap_soft = 0x7f090001;
        public static int tap_wood = 0x7f090002;
    }

    public static final class string {
        private string() {}
        public static int action_leave        = 0x7f0a0000;
        public static int action_open         = 0x7f0a0001;
        public static int action_stop_bell    = 0x7f0a0002;
        public static int app_name            = 0x7f0a0004;
        public static int channel_alert       = 0x7f0a000c;
        public static int channel_alert_desc  = 0x7f0a000d;
        public static int channel_service     = 0x7f0a000e;
        public static int channel_service_desc= 0x7f0a000f;
        public static int noti_idle           = 0x7f0a0010;
        public static int noti_sharing        = 0x7f0a0011;
        public static int noti_waiting        = 0x7f0a0012;
    }

    public static final class style {
        private style() {}
        public static int Theme_ShLocator = 0x7f0b0005;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }
}
