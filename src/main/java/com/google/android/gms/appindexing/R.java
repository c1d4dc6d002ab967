package com.google.android.gms.appindexing;

public final class R {
    public static final class attr {
        public static final int circleCrop = 0x7F010002;
        public static final int imageAspectRatio = 0x7F010001;
        public static final int imageAspectRatioAdjust = 0x7F010000;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 0x7F0C000B;
        public static final int common_signin_btn_dark_text_default = 0x7F0C000C;
        public static final int common_signin_btn_dark_text_disabled = 0x7F0C000D;
        public static final int common_signin_btn_dark_text_focused = 0x7F0C000E;
        public static final int common_signin_btn_dark_text_pressed = 0x7F0C000F;
        public static final int common_signin_btn_default_background = 0x7F0C0010;
        public static final int common_signin_btn_light_text_default = 0x7F0C0011;
        public static final int common_signin_btn_light_text_disabled = 0x7F0C0012;
        public static final int common_signin_btn_light_text_focused = 0x7F0C0013;
        public static final int common_signin_btn_light_text_pressed = 0x7F0C0014;
        public static final int common_signin_btn_text_dark = 0x7F0C0019;
        public static final int common_signin_btn_text_light = 0x7F0C001A;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7F020021;
        public static final int common_ic_googleplayservices = 0x7F020022;
    }

    public static final class id {
        public static final int adjust_height = 0x7f0d0001;
        public static final int adjust_width = 0x7f0d0002;
        public static final int none = 0x7f0d0003;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7F0E0000;
    }

    public static final class raw {
    }

    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name = 0x7F09008D;
        public static final int auth_google_play_services_client_google_display_name = 0x7F09008E;
        public static final int common_android_wear_notification_needs_update_text = 0x7F090000;
        public static final int common_android_wear_update_text = 0x7F090001;
        public static final int common_android_wear_update_title = 0x7F090002;
        public static final int common_google_play_services_api_unavailable_text = 0x7F090003;
        public static final int common_google_play_services_enable_button = 0x7F090004;
        public static final int common_google_play_services_enable_text = 0x7F090005;
        public static final int common_google_play_services_enable_title = 0x7F090006;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7F090007;
        public static final int common_google_play_services_install_button = 0x7F090008;
        public static final int common_google_play_services_install_text_phone = 0x7F090009;
        public static final int common_google_play_services_install_text_tablet = 0x7F09000A;
        public static final int common_google_play_services_install_title = 0x7F09000B;
        public static final int common_google_play_services_invalid_account_text = 0x7F09000C;
        public static final int common_google_play_services_invalid_account_title = 0x7F09000D;
        public static final int common_google_play_services_needs_enabling_title = 0x7F09000E;
        public static final int common_google_play_services_network_error_text = 0x7F09000F;
        public static final int common_google_play_services_network_error_title = 0x7F090010;
        public static final int common_google_play_services_notification_needs_update_title = 0x7F090011;
        public static final int common_google_play_services_notification_ticker = 0x7F090012;
        public static final int common_google_play_services_sign_in_failed_text = 0x7F090013;
        public static final int common_google_play_services_sign_in_failed_title = 0x7F090014;
        public static final int common_google_play_services_unknown_issue = 0x7F090015;
        public static final int common_google_play_services_unsupported_text = 0x7F090016;
        public static final int common_google_play_services_unsupported_title = 0x7F090017;
        public static final int common_google_play_services_update_button = 0x7F090018;
        public static final int common_google_play_services_update_text = 0x7F090019;
        public static final int common_google_play_services_update_title = 0x7F09001A;
        public static final int common_google_play_services_updating_text = 0x7F09001B;
        public static final int common_google_play_services_updating_title = 0x7F09001C;
        public static final int common_open_on_phone = 0x7F09001D;
    }

    public static final class style {
    }

    public static final class styleable {
        public static final int LoadingImageView_circleCrop = 0x00000002;
        public static final int LoadingImageView_imageAspectRatio = 0x00000001;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;
        public static final int[] LoadingImageView = {0x7F010000, 0x7F010001, 0x7F010002};
    }
}
