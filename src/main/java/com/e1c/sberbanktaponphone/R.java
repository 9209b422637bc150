package com.e1c.sberbanktaponphone;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher_background = 0x7f020001;
        public static final int ic_launcher_foreground = 0x7f020002;
    }

    public static final class id {
        private id() {
        }

        public static final int dataField = 0x7f030000;
        public static final int textViewMain = 0x7f030001;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 0x7f040000;
        public static final int activity_visible = 0x7f040001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f060000;
        public static final int unsupported_currency = 0x7f060001;
    }

    public static final class style {
        private style() {
        }

        public static final int AppTheme = 0x7f070000;
    }
}
