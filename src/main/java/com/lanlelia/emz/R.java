package com.lanlelia.emz;

public final class R {

    public static final class color {
        public static int ic_launcher_background = 2131034238;
        public static int ic_launcher_background_color = 2131034239;
        public static int launch_background = 2131034240;

        private color() {
        }
    }

    public static final class drawable {
        public static int android12splash = 2131165303;
        public static int launch_background = 2131165361;
        public static int splash = 2131165439;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {
        }
    }

    private R() {
    }

    public static final class style {
        public static int LaunchTheme = 2131755294;
        public static int NormalTheme = 2131755315;

        private style() {
        }
    }
}
