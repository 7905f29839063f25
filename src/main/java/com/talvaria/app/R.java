package com.talvaria.app;

public final class R {

    private R() {}

    public static final class color {

        public static int backgroundColor = 2131034141;
        public static int colorPrimary = 2131034160;
        public static int launcherBackground = 2131034209;
        public static int splashBackground = 2131034880;

        private color() {}
    }

    public static final class drawable {

        public static int ic_notification_icon = 2131165337;
        public static int splash = 2131165413;
        public static int splash_brand = 2131165414;
        public static int splash_icon = 2131165415;

        private drawable() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_maskable = 2131558402;

        private mipmap() {}
    }

    public static final class raw {

        public static int web_app_manifest = 2131689472;

        private raw() {}
    }

    public static final class string {

        public static int app_name = 2131755036;

        private string() {}
    }

    public static final class style {

        public static int AppTheme = 2131820555;
        public static int AppTheme_Splash = 2131820556;

        private style() {}
    }

    public static final class xml {

        public static int file_paths = 2131951616;

        private xml() {}
    }
}
