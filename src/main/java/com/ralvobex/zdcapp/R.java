package com.ralvobex.zdcapp;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int icon=0x7f0600c3;
        public static int splash=0x7f0600eb;
        public static int splash_for_android11=0x7f0600ec;
    }
    public static final class string {
        public static int app_name=0x7f0d001b;
        private string() {}
    }
    public static final class style {
        public static int DCloudActivityTheme=0x7f0e00a8;
        public static int DCloudActivityWithSPlashTheme=0x7f0e00a9;
        public static int DCloudSplashTheme=0x7f0e00aa;
        public static int DCloudTranslucentTheme=0x7f0e00ad;
        private style() {}
    }
}
