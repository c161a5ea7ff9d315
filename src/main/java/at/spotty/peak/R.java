package at.spotty.peak;

public final class R {
    private R() {}

    public static final class color {
        public static final int accent = 2131034137;
        public static final int black = 2131034146;
        public static final int danger = 2131034172;
        public static final int dark = 2131034173;
        public static final int ic_launcher_background = 2131034222;
        public static final int light = 2131034223;
        public static final int muted = 2131034875;
        public static final int primary = 2131034878;
        public static final int primary50 = 2131034879;
        public static final int secondary = 2131034890;
        public static final int smartBackground = 2131034895;
        public static final int white = 2131034904;
        private color() {}
    }

    public static final class drawable {
        public static final int bolt = 2131165305;
        public static final int bolt_outlined = 2131165306;
        public static final int bolt_selected = 2131165307;
        public static final int car = 2131165316;
        public static final int car_outlined = 2131165317;
        public static final int car_selected = 2131165318;
        public static final int card = 2131165319;
        public static final int chart = 2131165320;
        public static final int help_circle = 2131165347;
        public static final int preview_medium = 2131165440;
        public static final int spotty_at_splash = 2131165441;
        public static final int spotty_logo_svg = 2131165442;
        public static final int widget_background = 2131165446;
        public static final int widget_preview = 2131165447;
        private drawable() {}
    }

    public static final class id {
        public static final int bottomTabLayout = 2131230816;
        public static final int button_analytics = 2131230822;
        public static final int button_help = 2131230823;
        public static final int button_market_price = 2131230824;
        public static final int button_smart_charging = 2131230825;
        public static final int grid_buttons = 2131230932;
        public static final int imageViewSplash = 2131230950;
        public static final int legacyButton = 2131230966;
        public static final int legacyButtonIcon = 2131230967;
        public static final int legacyButtonText = 2131230968;
        public static final int legacyWebView = 2131230969;
        public static final int progressBar = 2131231095;
        public static final int selfServiceWebView = 2131231132;
        public static final int smartButton = 2131231143;
        public static final int smartButtonIcon = 2131231144;
        public static final int smartButtonText = 2131231145;
        public static final int smartWebView = 2131231146;
        public static final int speedometer_image = 2131231154;
        public static final int textView_price = 2131231197;
        public static final int widget_layout = 2131231239;
        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427357;
        public static final int spot_price_widget_medium = 2131427436;
        public static final int spot_price_widget_small = 2131427437;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class raw {
        public static final int no_internet = 2131689473;
        private raw() {}
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int default_web_client_id = 2131755073;
        public static final int firebase_database_url = 2131755080;
        public static final int gcm_defaultSenderId = 2131755081;
        public static final int google_api_key = 2131755082;
        public static final int google_app_id = 2131755083;
        public static final int google_crash_reporting_api_key = 2131755084;
        public static final int google_storage_bucket = 2131755085;
        public static final int project_id = 2131755195;
        private string() {}
    }

    public static final class style {
        public static final int Theme_SpottyApp = 2131821169;
        public static final int background = 2131821661;
        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;
        public static final int file_paths = 2131951618;
        public static final int spot_price_widget_info_medium = 2131951619;
        public static final int spot_price_widget_info_small = 2131951620;
        private xml() {}
    }
}
