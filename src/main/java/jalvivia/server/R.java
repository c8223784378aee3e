package jalvivia.server;

public final class R {
    private R() {}

    public static final class color {
        public static int border_blue_btn = 0x7f050021;
        public static int colorAccent = 0x7f050030;
        public static int colorPrimary = 0x7f050031;
        public static int colorPrimaryDark = 0x7f050032;
        public static int color_important = 0x7f050033;
        public static int gray_very_light = 0x7f050062;
        public static int ic_launcher_background = 0x7f050065;
        public static int white = 0x7f05030c;
        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f060051;
        public static int app_bar_height = 0x7f060052;
        public static int card_inner_horizontal = 0x7f060054;
        public static int card_inner_vertical = 0x7f060055;
        public static int text_margin = 0x7f060321;

        private dimen() {}
    }

    public static final class drawable {
        public static int alert_black_24 = 0x7f070078;
        public static int bean_btn_blue = 0x7f07007b;
        public static int ic_go = 0x7f070095;
        public static int ic_stat_print = 0x7f0700a2;
        public static int navlogo = 0x7f0700e1;
        public static int jalvivia_play = 0x7f0700ef;


        public static int screen_auto_start = 0x7f0700f0;
        public static int screen_battery = 0x7f0700f1;
        public static int screen_notifications = 0x7f0700f2;

        private drawable() {}
    }

    public static final class id {
        public static int goP910nd = 0x7f0800cd;
        public static int goPermissions = 0x7f0800ce;
        public static int goSystemSettings = 0x7f0800cf;
        public static int goWS = 0x7f0800d0;
        public static int goto_lic = 0x7f0800d2;
        public static int goto_privacy = 0x7f0800d3;
        public static int jalviviaPermnotGrand = 0x7f080179;
        public static int request_NOTIFY_13 = 0x7f08017c;
        public static int request_JALVIVIA = 0x7f08017d;
        public static int textAppVersion = 0x7f0801d3;
        public static int textNoMainApp = 0x7f0801d5;


        public static int title_permission_NOTIFY_13 = 0x7f0801e6;
        public static int title_permission_JALVIVIA = 0x7f0801e7;

        public static int toolbar = 0x7f0801ea;
        public static int toolbar_layout = 0x7f0801eb;
        public static int v1_title = 0x7f080200;
        public static int webView = 0x7f08020b;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_main_content = 0x7f0b001d;
        public static int activity_open_source = 0x7f0b001e;
        public static int activity_permissions = 0x7f0b0020;

        private layout() {}
    }

    public static final class mipmap {
        public static int alert = 0x7f0d0000;
        public static int ic_launcher = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
        private mipmap() {}
    }

    public static final class string {
        public static int about_full = 0x7f0f001c;
        public static int android_11_all_files = 0x7f0f001e;
        public static int app_name = 0x7f0f0020;


        public static int faq_NOTIFY_13 = 0x7f0f0039;
        public static int faq_READ_EXTERNAL_STORAGE_1 = 0x7f0f003a;
        public static int faq_READ_EXTERNAL_STORAGE_2 = 0x7f0f003b;
        public static int faq_battery = 0x7f0f003c;
        public static int faq_foreground_service = 0x7f0f003d;
        public static int faq_important = 0x7f0f003e;
        public static int faq_internet = 0x7f0f003f;
        public static int faq_perm_require_approve_description = 0x7f0f0040;

        public static int faq_jalvivia_perm = 0x7f0f0041;
        public static int faq_receive_boot_completed = 0x7f0f0042;
        public static int faq_vendors_restrictions_anons = 0x7f0f0043;
        public static int faq_vendors_restrictions_title = 0x7f0f0044;

        public static int grant_permission = 0x7f0f0046;



        public static int open_source_licenses = 0x7f0f00b2;
        public static int open_system_settings = 0x7f0f00b3;

        public static int privacy_policy = 0x7f0f00ba;

        public static int jalvivia_not_installed = 0x7f0f00be;

        public static int jalvivia_print_permission_not_granted = 0x7f0f00c1;
        public static int reSelectTxt = 0x7f0f00c2;
        public static int read_permission_not_granted = 0x7f0f00c3;

        public static int require_jalvivia = 0x7f0f00c4;
        public static int required_permissions = 0x7f0f00c5;


        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f10000b;
        public static int AppTheme_AppBarOverlay = 0x7f10000c;
        public static int AppTheme_NoActionBar = 0x7f10000d;
        public static int AppTheme_PopupOverlay = 0x7f10000e;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        private xml() {}
    }
}
