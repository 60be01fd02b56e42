package com.lanlelia.plugin.nfc_reader;

public final class R {

    public static final class drawable {
        public static int button_bg = 2131165314;

        private drawable() {
        }
    }

    public static final class id {
        public static int button = 2131230832;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_nfc = 2131427356;

        private layout() {
        }
    }

    private R() {
    }

    public static final class style {
        public static int AppTheme = 2131755017;
        public static int TransparentTheme = 2131755769;

        private style() {
        }
    }
}
