package de.altavan.tv;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 0x7f040001;
        public static int launch_background = 0x7f040008;
        public static int launch_brand = 0x7f040009;
        public static int preview_background = 0x7f040017;
        public static int altavan_mark = 0x7f040018;
        public static int splash_mark = 0x7f040019;
        public static int tv_banner = 0x7f04001a;
    }

    public static final class string {
        private string() {
        }

        public static int allow_http = 0x7f080000;
        public static int app_name = 0x7f080002;
        public static int back_to_app = 0x7f080003;
        public static int launch_error = 0x7f08000b;
        public static int launch_loading = 0x7f08000c;
        public static int launch_renderer_error = 0x7f08000d;
        public static int launch_retry = 0x7f08000e;
        public static int launch_server = 0x7f08000f;
        public static int save_server = 0x7f080010;
        public static int server_hint = 0x7f080011;
        public static int server_intro = 0x7f080012;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f090000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0b0000;
        public static int update_paths = 0x7f0b0001;
    }
}
