package com.obvara.webapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppBaseThemeDark=0x7f060001;
        public static final int AppTheme=0x7f060002;
        public static final int SplashTheme=0x7f060003;
    }
    public static final class string {
        public static final int app_name=0x7f040005;
        public static final int app_url=0x7f040006;
        public static final int button_retry=0x7f040000;
        public static final int ga_trackingId=0x7f040007;
        public static final int google_project_nr=0x7f040008;
        public static final int message_no_email=0x7f040001;
        public static final int pushwoosh_app_id=0x7f040009;
        public static final int text_check_internet=0x7f040002;
        public static final int text_slow_connection=0x7f040003;
        public static final int title_pick_email=0x7f040004;
    }
    public static final class color {
        public static final int background_color=0x7f090000;
    }
    public static final class dimen {
        public static final int activity_vertical_margin=0x7f050001;
        public static final int activity_horizontal_margin=0x7f050000;
    }
    public static final class array {
        public static final int webview_url_whitelist=0x7f070000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int progress_bar_background=0x7f020001;
        public static final int splash=0x7f020002;
        public static final int windowbg=0x7f020003;
    }
    public static final class layout {
        public static final int activity_webview=0x7f030000;
        public static final int splash_screen=0x7f030001;
    }
    public static final class id {
        public static final int web_view=0x7f0a0000;
        public static final int splashbg=0x7f0a0001;
        public static final int no_network_container=0x7f0a0002;
        public static final int text_no_connection=0x7f0a0003;
        public static final int retry_button=0x7f0a0004;
        public static final int progress_bar=0x7f0a0005;
        public static final int text_long_loading=0x7f0a0006;
        public static final int splashscreen=0x7f0a0007;
    }
    public static final class bool {
        public static final int pick_email=0x7f080005;
        public static final int show_splash=0x7f080009;
        public static final int showThrobber=0x7f080007;
        public static final int refresh_on_resume=0x7f080006;
        public static final int show_progressbar=0x7f080008;
        public static final int enable_push=0x7f080001;
        public static final int open_urls_in_browser=0x7f080004;
        public static final int offline_app=0x7f080003;
        public static final int use_analytics=0x7f08000a;
        public static final int ga_autoActivityTracking=0x7f080002;
        public static final int appcache_enabled=0x7f080000;
    }
}
