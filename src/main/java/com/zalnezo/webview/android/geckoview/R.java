package com.zalnezo.webview.android.geckoview;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int zalnezo_webview_android_geckoview_floating_action_mode_shape = 2131165303;

        private drawable() {
        }
    }

    public static final class id {
        public static int zalnezo_webview_android_geckoview_action_close = 2131230830;
        public static int zalnezo_webview_android_geckoview_action_go_back = 2131230831;
        public static int zalnezo_webview_android_geckoview_action_go_forward = 2131230832;
        public static int zalnezo_webview_android_geckoview_action_reload = 2131230833;
        public static int zalnezo_webview_android_geckoview_action_share = 2131230834;
        public static int zalnezo_webview_android_geckoview_container = 2131230835;
        public static int zalnezo_webview_android_geckoview_menu_search = 2131230836;
        public static int zalnezo_webview_android_geckoview_progress_bar = 2131230837;
        public static int zalnezo_webview_android_geckoview_pull_to_refresh = 2131230838;
        public static int zalnezo_webview_android_geckoview_webview = 2131230839;

        private id() {
        }
    }

    public static final class layout {
        public static int zalnezo_webview_android_geckoview_activity_web_view = 2131427361;
        public static int zalnezo_webview_android_geckoview_floating_action_mode = 2131427362;
        public static int zalnezo_webview_android_geckoview_floating_action_mode_item = 2131427363;

        private layout() {
        }
    }

    public static final class menu {
        public static int zalnezo_webview_android_geckoview_menu_main = 2131492864;

        private menu() {
        }
    }

    public static final class string {
        public static int action_close = 2131689499;
        public static int action_go_back = 2131689500;
        public static int action_go_forward = 2131689501;
        public static int action_reload = 2131689502;
        public static int action_share = 2131689503;
        public static int menu_search = 2131689547;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int ZalnezoWebViewTheme = 2131755172;
        public static int ThemeTransparent = 2131755289;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2131886088;

        private xml() {
        }
    }
}
