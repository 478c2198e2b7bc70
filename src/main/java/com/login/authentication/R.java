package com.login.authentication;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_menu_slideshow = 2131230907;
        public static int microsoft_logo = 2131230941;
        public static int ic_menu_share = 2131230906;
        public static int ic_multiple_account_24dp = 2131230912;
        public static int ic_menu_send = 2131230905;
        public static int ic_single_account_24dp = 2131230917;
        public static int ic_launcher_foreground = 2131230898;
        public static int ic_menu_manage = 2131230904;
        public static int ic_menu_camera = 2131230902;
        public static int ic_launcher_background = 2131230897;
        public static int side_nav_bar = 2131231004;
        public static int ic_menu_gallery = 2131230903;
    }

    public static final class string {
        private string() {}

        public static int menu_send = 2131951818;
        public static int menu_tools = 2131951821;
        public static int navigation_drawer_open = 2131951890;
        public static int action_settings = 2131951647;
        public static int nav_header_subtitle = 2131951887;
        public static int navigation_drawer_close = 2131951889;
        public static int title_activity_single_account = 2131951952;
        public static int hello_blank_fragment = 2131951758;
        public static int app_name = 2131951653;
        public static int nav_header_desc = 2131951886;
        public static int menu_home = 2131951816;
        public static int nav_header_title = 2131951888;
        public static int menu_share = 2131951819;
        public static int menu_gallery = 2131951815;
        public static int menu_slideshow = 2131951820;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class id {
        private id() {}

        public static int nav_b2c = 2131296616;
        public static int nav_single_account = 2131296621;
        public static int nav_multiple_account = 2131296620;
    }

    public static final class menu {
        private menu() {}

        public static int activity_main_drawer = 2131623936;
    }

    public static final class raw {
        private raw() {}

        public static int auth_config_b2c = 2131886080;
        public static int auth_config_multiple_account = 2131886081;
        public static int auth_config_single_account = 2131886082;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 2131099702;
        public static int colorPrimary = 2131099703;
        public static int colorPrimaryDark = 2131099704;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_vertical_margin = 2131165266;
        public static int fab_margin = 2131165332;
        public static int nav_header_vertical_spacing = 2131165969;
        public static int activity_horizontal_margin = 2131165265;
        public static int nav_header_height = 2131165968;
    }

    public static final class style {
        private style() {}

        public static int AppTheme_NoActionBar = 2132017166;
        public static int AppTheme = 2132017164;
        public static int AppTheme_AppBarOverlay = 2132017165;
        public static int AppTheme_PopupOverlay = 2132017167;
    }
}
