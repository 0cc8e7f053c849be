package com.google.android.gms;

public final class R {
    private R() {}

    public static final class styleable {
        public static final int AdsAttrs_adSize = 0x00000000;
        public static final int AdsAttrs_adSizes = 0x00000001;
        public static final int AdsAttrs_adUnitId = 0x00000002;
        public static final int[] AdsAttrs = { attr.adSize, attr.adSizes, attr.adUnitId};
        public static final int LoadingImageView_circleCrop = 0x00000000;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000002;
        public static final int[] LoadingImageView = { attr.circleCrop, attr.imageAspectRatio, attr.imageAspectRatioAdjust };
        public static final int SignInButton_buttonSize = 0x00000000;
        public static final int SignInButton_colorScheme = 0x00000001;
        public static final int SignInButton_scopeUris = 0x00000002;
        public static final int[] SignInButton = { attr.buttonSize, attr.colorScheme, attr.scopeUris };

        private styleable() {}
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131558703;

        private style() {}
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131492900;
        public static final int common_google_play_services_enable_text = 2131492901;
        public static final int common_google_play_services_enable_title = 2131492902;
        public static final int common_google_play_services_install_button = 2131492903;
        public static final int common_google_play_services_install_text = 2131492904;
        public static final int common_google_play_services_install_title = 2131492905;
        public static final int common_google_play_services_notification_ticker = 2131492906;
        public static final int common_google_play_services_unknown_issue = 2131492907;
        public static final int common_google_play_services_unsupported_text = 2131492908;
        public static final int common_google_play_services_update_button = 2131492909;
        public static final int common_google_play_services_update_text = 2131492910;
        public static final int common_google_play_services_update_title = 2131492911;
        public static final int common_google_play_services_updating_text = 2131492912;
        public static final int common_google_play_services_wear_update_text = 2131492913;
        public static final int common_open_on_phone = 2131492914;
        public static final int common_signin_button_text = 2131492915;
        public static final int common_signin_button_text_long = 2131492916;
        public static final int s1 = 2131492922;
        public static final int s2 = 2131492923;
        public static final int s3 = 2131492924;
        public static final int s4 = 2131492925;
        public static final int s5 = 2131492926;
        public static final int s6 = 2131492927;

        private string() {}
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296263;

        private integer() {}
    }

    public static final class id {
        public static final int adjust_height = 2131230747;
        public static final int adjust_width = 2131230748;
        public static final int auto = 2131230753;
        public static final int center = 2131230762;
        public static final int dark = 2131230776;
        public static final int icon_only = 2131230807;
        public static final int light = 2131230817;
        public static final int none = 2131230830;
        public static final int normal = 2131230831;
        public static final int radio = 2131230844;
        public static final int standard = 2131230883;
        public static final int text = 2131230890;
        public static final int text2 = 2131230891;
        public static final int wide = 2131230915;
        public static final int wrap_content = 2131230918;

        private id() {}
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131165275;
        public static final int common_google_signin_btn_icon_dark = 2131165276;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165277;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165278;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131165279;
        public static final int common_google_signin_btn_icon_disabled = 2131165280;
        public static final int common_google_signin_btn_icon_light = 2131165281;
        public static final int common_google_signin_btn_icon_light_focused = 2131165282;
        public static final int common_google_signin_btn_icon_light_normal = 2131165283;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131165284;
        public static final int common_google_signin_btn_text_dark = 2131165285;
        public static final int common_google_signin_btn_text_dark_focused = 2131165286;
        public static final int common_google_signin_btn_text_dark_normal = 2131165287;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131165288;
        public static final int common_google_signin_btn_text_disabled = 2131165289;
        public static final int common_google_signin_btn_text_light = 2131165290;
        public static final int common_google_signin_btn_text_light_focused = 2131165291;
        public static final int common_google_signin_btn_text_light_normal = 2131165292;
        public static final int common_google_signin_btn_text_light_normal_background = 2131165293;
        public static final int googleg_disabled_color_18 = 2131165300;
        public static final int googleg_standard_color_18 = 2131165301;

        private drawable() {}
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034150;
        public static final int common_google_signin_btn_text_dark_default = 2131034151;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034152;
        public static final int common_google_signin_btn_text_dark_focused = 2131034153;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034154;
        public static final int common_google_signin_btn_text_light = 2131034155;
        public static final int common_google_signin_btn_text_light_default = 2131034156;
        public static final int common_google_signin_btn_text_light_disabled = 2131034157;
        public static final int common_google_signin_btn_text_light_focused = 2131034158;
        public static final int common_google_signin_btn_text_light_pressed = 2131034159;
        public static final int common_google_signin_btn_tint = 2131034160;

        private color() {}
    }

    public static final class attr {
        public static final int adSize = 2130903074;
        public static final int adSizes = 2130903075;
        public static final int adUnitId = 2130903076;
        public static final int buttonSize = 2130903116;
        public static final int circleCrop = 2130903124;
        public static final int colorScheme = 2130903141;
        public static final int imageAspectRatio = 2130903220;
        public static final int imageAspectRatioAdjust = 2130903221;
        public static final int scopeUris = 2130903345;

        private attr() {}
    }
}
