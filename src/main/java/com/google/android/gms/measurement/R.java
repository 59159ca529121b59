package com.google.android.gms.measurement;

public final class R {
    public static final class attr {
        public static final int ambientEnabled = 2130772077;
        public static final int buttonSize = 2130772127;
        public static final int cameraBearing = 2130772062;
        public static final int cameraTargetLat = 2130772063;
        public static final int cameraTargetLng = 2130772064;
        public static final int cameraTilt = 2130772065;
        public static final int cameraZoom = 2130772066;
        public static final int circleCrop = 2130772060;
        public static final int colorScheme = 2130772128;
        public static final int imageAspectRatio = 2130772059;
        public static final int imageAspectRatioAdjust = 2130772058;
        public static final int liteMode = 2130772067;
        public static final int mapType = 2130772061;
        public static final int scopeUris = 2130772129;
        public static final int uiCompass = 2130772068;
        public static final int uiMapToolbar = 2130772076;
        public static final int uiRotateGestures = 2130772069;
        public static final int uiScrollGestures = 2130772070;
        public static final int uiTiltGestures = 2130772071;
        public static final int uiZoomControls = 2130772072;
        public static final int uiZoomGestures = 2130772073;
        public static final int useViewLifecycle = 2130772074;
        public static final int zOrderOnTop = 2130772075;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f02008b;
        public static final int common_google_signin_btn_icon_dark=0x7f02008c;
        public static final int common_google_signin_btn_icon_dark_disabled=0x7f02008d;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f02008e;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f02008f;
        public static final int common_google_signin_btn_icon_dark_pressed=0x7f020090;
        public static final int common_google_signin_btn_icon_light=0x7f020091;
        public static final int common_google_signin_btn_icon_light_disabled=0x7f020092;
        public static final int common_google_signin_btn_icon_light_focused=0x7f020093;
        public static final int common_google_signin_btn_icon_light_normal=0x7f020094;
        public static final int common_google_signin_btn_icon_light_pressed=0x7f020095;
        public static final int common_google_signin_btn_text_dark=0x7f020096;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f020097;
        public static final int common_google_signin_btn_text_dark_focused=0x7f020098;
        public static final int common_google_signin_btn_text_dark_normal=0x7f020099;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f02009a;
        public static final int common_google_signin_btn_text_light=0x7f02009b;
        public static final int common_google_signin_btn_text_light_disabled=0x7f02009c;
        public static final int common_google_signin_btn_text_light_focused=0x7f02009d;
        public static final int common_google_signin_btn_text_light_normal=0x7f02009e;
        public static final int common_google_signin_btn_text_light_pressed=0x7f02009f;
        public static final int common_ic_googleplayservices=0x7f0200a0;
        public static final int common_plus_signin_btn_icon_dark=0x7f0200a1;
        public static final int common_plus_signin_btn_icon_dark_disabled=0x7f0200a2;
        public static final int common_plus_signin_btn_icon_dark_focused=0x7f0200a3;
        public static final int common_plus_signin_btn_icon_dark_normal=0x7f0200a4;
        public static final int common_plus_signin_btn_icon_dark_pressed=0x7f0200a5;
        public static final int common_plus_signin_btn_icon_light=0x7f0200a6;
        public static final int common_plus_signin_btn_icon_light_disabled=0x7f0200a7;
        public static final int common_plus_signin_btn_icon_light_focused=0x7f0200a8;
        public static final int common_plus_signin_btn_icon_light_normal=0x7f0200a9;
        public static final int common_plus_signin_btn_icon_light_pressed=0x7f0200aa;
        public static final int common_plus_signin_btn_text_dark=0x7f0200ab;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f0200ac;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f0200ad;
        public static final int common_plus_signin_btn_text_dark_normal=0x7f0200ae;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f0200af;
        public static final int common_plus_signin_btn_text_light=0x7f0200b0;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f0200b1;
        public static final int common_plus_signin_btn_text_light_focused=0x7f0200b2;
        public static final int common_plus_signin_btn_text_light_normal=0x7f0200b3;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f0200b4;
        public static final int powered_by_google_dark=0x7f0200f0;
        public static final int powered_by_google_light=0x7f0200f1;
    }
    public static final class id {
        public static final int adjust_height=0x7f0e004b;
        public static final int adjust_width=0x7f0e004c;
        public static final int auto=0x7f0e0058;
        public static final int dark=0x7f0e0059;
        public static final int hybrid=0x7f0e004d;
        public static final int icon_only=0x7f0e0055;
        public static final int light=0x7f0e005a;
        public static final int none=0x7f0e0029;
        public static final int normal=0x7f0e0025;
        public static final int satellite=0x7f0e004e;
        public static final int standard=0x7f0e0056;
        public static final int terrain=0x7f0e004f;
        public static final int wide=0x7f0e0057;
        public static final int wrap_content=0x7f0e005d;
    }

    public static final class integer {
        public static final int google_play_services_version=0x7f0b0006;
    }
    public static final class raw {
        public static final int gtm_analytics=0x7f060000;
    }
    public static final class string {
        public static final int auth_google_play_services_client_facebook_display_name=0x7f070142;
        public static final int auth_google_play_services_client_google_display_name=0x7f070143;
        public static final int common_android_wear_notification_needs_update_text=0x7f070014;
        public static final int common_android_wear_update_text=0x7f070015;
        public static final int common_android_wear_update_title=0x7f070016;
        public static final int common_google_play_services_api_unavailable_text=0x7f070017;
        public static final int common_google_play_services_enable_button=0x7f070018;
        public static final int common_google_play_services_enable_text=0x7f070019;
        public static final int common_google_play_services_enable_title=0x7f07001a;
        public static final int common_google_play_services_error_notification_requested_by_msg=0x7f07001b;
        public static final int common_google_play_services_install_button=0x7f07001c;
        public static final int common_google_play_services_install_text_phone=0x7f07001d;
        public static final int common_google_play_services_install_text_tablet=0x7f07001e;
        public static final int common_google_play_services_install_title=0x7f07001f;
        public static final int common_google_play_services_invalid_account_text=0x7f070020;
        public static final int common_google_play_services_invalid_account_title=0x7f070021;
        public static final int common_google_play_services_needs_enabling_title=0x7f070022;
        public static final int common_google_play_services_network_error_text=0x7f070023;
        public static final int common_google_play_services_network_error_title=0x7f070024;
        public static final int common_google_play_services_notification_needs_update_title=0x7f070025;
        public static final int common_google_play_services_notification_ticker=0x7f070026;
        public static final int common_google_play_services_sign_in_failed_text=0x7f070027;
        public static final int common_google_play_services_sign_in_failed_title=0x7f070028;
        public static final int common_google_play_services_unknown_issue=0x7f070029;
        public static final int common_google_play_services_unsupported_text=0x7f07002a;
        public static final int common_google_play_services_unsupported_title=0x7f07002b;
        public static final int common_google_play_services_update_button=0x7f07002c;
        public static final int common_google_play_services_update_text=0x7f07002d;
        public static final int common_google_play_services_update_title=0x7f07002e;
        public static final int common_google_play_services_updating_text=0x7f07002f;
        public static final int common_google_play_services_updating_title=0x7f070030;
        public static final int common_open_on_phone=0x7f070031;
        public static final int common_signin_button_text=0x7f070032;
        public static final int common_signin_button_text_long=0x7f070033;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f0d001a;
        public static final int common_google_signin_btn_text_dark=0x7f0d006f;
        public static final int common_google_signin_btn_text_dark_default=0x7f0d001b;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f0d001c;
        public static final int common_google_signin_btn_text_dark_focused=0x7f0d001d;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f0d001e;
        public static final int common_google_signin_btn_text_light=0x7f0d0070;
        public static final int common_google_signin_btn_text_light_default=0x7f0d001f;
        public static final int common_google_signin_btn_text_light_disabled=0x7f0d0020;
        public static final int common_google_signin_btn_text_light_focused=0x7f0d0021;
        public static final int common_google_signin_btn_text_light_pressed=0x7f0d0022;
        public static final int common_plus_signin_btn_text_dark=0x7f0d0071;
        public static final int common_plus_signin_btn_text_dark_default=0x7f0d0023;
        public static final int common_plus_signin_btn_text_dark_disabled=0x7f0d0024;
        public static final int common_plus_signin_btn_text_dark_focused=0x7f0d0025;
        public static final int common_plus_signin_btn_text_dark_pressed=0x7f0d0026;
        public static final int common_plus_signin_btn_text_light=0x7f0d0072;
        public static final int common_plus_signin_btn_text_light_default=0x7f0d0027;
        public static final int common_plus_signin_btn_text_light_disabled=0x7f0d0028;
        public static final int common_plus_signin_btn_text_light_focused=0x7f0d0029;
        public static final int common_plus_signin_btn_text_light_pressed=0x7f0d002a;
    }
    public static final class style {
    }
    public static final class styleable {
        public static final int[] LoadingImageView={
                0x7f01005a, 0x7f01005b, 0x7f01005c
        };

        public static final int LoadingImageView_circleCrop=2;

        public static final int LoadingImageView_imageAspectRatio=1;

        public static final int LoadingImageView_imageAspectRatioAdjust=0;

        public static final int[] MapAttrs={
                0x7f01005d, 0x7f01005e, 0x7f01005f, 0x7f010060,
                0x7f010061, 0x7f010062, 0x7f010063, 0x7f010064,
                0x7f010065, 0x7f010066, 0x7f010067, 0x7f010068,
                0x7f010069, 0x7f01006a, 0x7f01006b, 0x7f01006c,
                0x7f01006d
        };

        public static final int MapAttrs_ambientEnabled=16;

        public static final int MapAttrs_cameraBearing=1;

        public static final int MapAttrs_cameraTargetLat=2;

        public static final int MapAttrs_cameraTargetLng=3;

        public static final int MapAttrs_cameraTilt=4;

        public static final int MapAttrs_cameraZoom=5;

        public static final int MapAttrs_liteMode=6;

        public static final int MapAttrs_mapType=0;

        public static final int MapAttrs_uiCompass=7;

        public static final int MapAttrs_uiMapToolbar=15;

        public static final int MapAttrs_uiRotateGestures=8;

        public static final int MapAttrs_uiScrollGestures=9;

        public static final int MapAttrs_uiTiltGestures=10;

        public static final int MapAttrs_uiZoomControls=11;

        public static final int MapAttrs_uiZoomGestures=12;

        public static final int MapAttrs_useViewLifecycle=13;

        public static final int MapAttrs_zOrderOnTop=14;

        public static final int[] SignInButton={
                0x7f01009f, 0x7f0100a0, 0x7f0100a1
        };

        public static final int SignInButton_buttonSize=0;

        public static final int SignInButton_colorScheme=1;

        public static final int SignInButton_scopeUris=2;
    }
}
