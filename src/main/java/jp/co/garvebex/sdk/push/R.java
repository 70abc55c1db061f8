package jp.co.garvebex.sdk.push;

public final class R {
    public static final class anim {
        public static final int fade_out=0x7f040001;
        public static final int no_change=0x7f04000a;
        public static final int slide_in_left=0x7f040010;
        public static final int slide_in_up=0x7f040012;
        public static final int slide_left_to_right=0x7f040013;
        public static final int slide_out_right=0x7f040015;
        public static final int slide_out_up=0x7f04001b;
        public static final int slide_right_to_left=0x7f04001c;
    }
    public static final class array {
        public static final int numberOfNotifications=0x7f0a0000;
    }
    public static final class attr {
        public static final int buttonSize=0x7f01001c;
        public static final int circleCrop=0x7f010005;
        public static final int colorScheme=0x7f01001d;
        public static final int imageAspectRatio=0x7f010004;
        public static final int imageAspectRatioAdjust=0x7f010003;
        public static final int scopeUris=0x7f01001e;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark=0x7f0c0015;
        public static final int common_google_signin_btn_text_dark_default=0x7f0c0000;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f0c0001;
        public static final int common_google_signin_btn_text_dark_focused=0x7f0c0002;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f0c0003;
        public static final int common_google_signin_btn_text_light=0x7f0c0016;
        public static final int common_google_signin_btn_text_light_default=0x7f0c0004;
        public static final int common_google_signin_btn_text_light_disabled=0x7f0c0005;
        public static final int common_google_signin_btn_text_light_focused=0x7f0c0006;
        public static final int common_google_signin_btn_text_light_pressed=0x7f0c0007;
        public static final int common_google_signin_btn_tint=0x7f0c0017;
        public static final int sdk_header_color=0x7f0c000b;
        public static final int sdk_light_dark=0x7f0c000c;
        public static final int sdk_list_item_click_color=0x7f0c000d;
        public static final int sdk_list_item_normal_color=0x7f0c000e;
        public static final int sdk_list_item_text_color=0x7f0c000f;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080001;
        public static final int activity_vertical_margin=0x7f080002;
        public static final int push_sdk_setting_item_height=0x7f080040;
        public static final int sdk_size_text_button_header=0x7f080000;
    }
    public static final class drawable {
        public static final int abc_ic_ab_back_mtrl_am_alpha=0x7f020000;
        public static final int common_full_open_on_phone=0x7f02002a;
        public static final int common_google_signin_btn_icon_dark=0x7f02002b;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f02002c;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f02002d;
        public static final int common_google_signin_btn_icon_dark_normal_background=0x7f02002e;
        public static final int common_google_signin_btn_icon_disabled=0x7f02002f;
        public static final int common_google_signin_btn_icon_light=0x7f020030;
        public static final int common_google_signin_btn_icon_light_focused=0x7f020031;
        public static final int common_google_signin_btn_icon_light_normal=0x7f020032;
        public static final int common_google_signin_btn_icon_light_normal_background=0x7f020033;
        public static final int common_google_signin_btn_text_dark=0x7f020034;
        public static final int common_google_signin_btn_text_dark_focused=0x7f020035;
        public static final int common_google_signin_btn_text_dark_normal=0x7f020036;
        public static final int common_google_signin_btn_text_dark_normal_background=0x7f020037;
        public static final int common_google_signin_btn_text_disabled=0x7f020038;
        public static final int common_google_signin_btn_text_light=0x7f020039;
        public static final int common_google_signin_btn_text_light_focused=0x7f02003a;
        public static final int common_google_signin_btn_text_light_normal=0x7f02003b;
        public static final int common_google_signin_btn_text_light_normal_background=0x7f02003c;
        public static final int googleg_disabled_color_18=0x7f02004f;
        public static final int googleg_standard_color_18=0x7f020050;
        public static final int ic_launcher=0x7f020051;
        public static final int ic_midoku=0x7f020052;
        public static final int menu_header_bg=0x7f020093;
        public static final int push_bg=0x7f0200a5;
        public static final int push_header_bg=0x7f0200a6;
        public static final int sdk_bg_abc_shadow=0x7f0200a7;
        public static final int sdk_btn_back=0x7f0200a8;
        public static final int sdk_btn_back_background=0x7f0200a9;
        public static final int sdk_btn_back_off=0x7f0200aa;
        public static final int sdk_btn_back_on=0x7f0200ab;
        public static final int sdk_btn_open_url_background=0x7f0200ac;
        public static final int sdk_btn_open_url_off=0x7f0200ad;
        public static final int sdk_btn_open_url_on=0x7f0200ae;
        public static final int sdk_btn_openurl=0x7f0200af;
        public static final int sdk_divider_list=0x7f0200b0;
        public static final int sdk_ic_arrow=0x7f0200b1;
        public static final int sdk_img_header=0x7f0200b2;
        public static final int sdk_list_item_background=0x7f0200b3;
        public static final int sdk_list_item_off=0x7f0200b4;
        public static final int sdk_list_item_on=0x7f0200b5;
    }
    public static final class id {
        public static final int action_settings=0x7f0d01e5;
        public static final int adjust_height=0x7f0d0043;
        public static final int adjust_width=0x7f0d0044;
        public static final int auto=0x7f0d0052;
        public static final int btn_back=0x7f0d0194;
        public static final int btn_header_right=0x7f0d0195;
        public static final int dark=0x7f0d0053;
        public static final int gr_content=0x7f0d0192;
        public static final int gr_header=0x7f0d0057;
        public static final int ic_read=0x7f0d01d1;
        public static final int icon_only=0x7f0d004f;
        public static final int layout_fragment=0x7f0d0058;
        public static final int light=0x7f0d0054;
        public static final int lstMessage=0x7f0d01ce;
        public static final int none=0x7f0d0045;
        public static final int progress_bar=0x7f0d01cd;
        public static final int sdk_tvDate=0x7f0d01d0;
        public static final int sdk_tvTitle=0x7f0d01cf;
        public static final int sdk_webDetail=0x7f0d01cc;
        public static final int standard=0x7f0d0050;
        public static final int tv_title=0x7f0d0193;
        public static final int wide=0x7f0d0051;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0e0000;
    }
    public static final class layout {
        public static final int activity_push_sdkdialog=0x7f030000;
        public static final int activity_push_sdknotice_list=0x7f030001;
        public static final int activity_push_setting_sdk=0x7f030002;
        public static final int custom_actionbar=0x7f030064;
        public static final int sdk_fragment_message_detail=0x7f03007f;
        public static final int sdk_fragment_message_list=0x7f030080;
        public static final int sdk_notice_list_item=0x7f030081;
    }
    public static final class menu {
        public static final int menu_push_sdknotice_list=0x7f0f0000;
        public static final int menu_push_setting_sdk=0x7f0f0001;
    }
    public static final class string {
        public static final int action_settings=0x7f070015;
        public static final int common_google_play_services_enable_button=0x7f070000;
        public static final int common_google_play_services_enable_text=0x7f070001;
        public static final int common_google_play_services_enable_title=0x7f070002;
        public static final int common_google_play_services_install_button=0x7f070003;
        public static final int common_google_play_services_install_text=0x7f070004;
        public static final int common_google_play_services_install_title=0x7f070005;
        public static final int common_google_play_services_notification_ticker=0x7f070006;
        public static final int common_google_play_services_unknown_issue=0x7f070007;
        public static final int common_google_play_services_unsupported_text=0x7f070008;
        public static final int common_google_play_services_update_button=0x7f070009;
        public static final int common_google_play_services_update_text=0x7f07000a;
        public static final int common_google_play_services_update_title=0x7f07000b;
        public static final int common_google_play_services_updating_text=0x7f07000c;
        public static final int common_google_play_services_wear_update_text=0x7f07000d;
        public static final int common_open_on_phone=0x7f07000e;
        public static final int common_signin_button_text=0x7f07000f;
        public static final int common_signin_button_text_long=0x7f070010;
        public static final int gcm_fallback_notification_channel_label=0x7f070011;
        public static final int hello_world=0x7f070016;
        public static final int pref_key_message=0x7f070017;
        public static final int pref_key_num_of_messages=0x7f070018;
        public static final int pref_key_push=0x7f070019;
        public static final int pref_key_send_location_info=0x7f07001a;
        public static final int pref_key_user_id=0x7f07001b;
        public static final int push_sdk_action_settings=0x7f07001c;
        public static final int push_sdk_app_name=0x7f07001d;
        public static final int push_sdk_body_dialog_error_no_network=0x7f07001e;
        public static final int push_sdk_body_dialog_update_setting_error=0x7f07001f;
        public static final int push_sdk_error_config=0x7f070020;
        public static final int push_sdk_hello=0x7f070021;
        public static final int push_sdk_register_gcm_confirm_message=0x7f070022;
        public static final int push_sdk_register_location_confirm_message=0x7f070023;
        public static final int push_sdk_register_location_title_dialog=0x7f070024;
        public static final int push_sdk_title_dialog=0x7f070025;
        public static final int push_sdk_title_dialog_error=0x7f070026;
        public static final int sdk_Location_Information_Settings=0x7f070027;
        public static final int sdk_Location_Information_Settings_Check=0x7f070028;
        public static final int sdk_Notification_Settings=0x7f070029;
        public static final int sdk_Notification_Settings_Check=0x7f07002a;
        public static final int sdk_Saving_Number_Of_Notification=0x7f07002b;
        public static final int sdk_Uuid_Settings=0x7f07002c;
        public static final int sdk_acquiring_log_progress_dialog_message=0x7f07002d;
        public static final int sdk_back_text=0x7f07002e;
        public static final int sdk_home_text=0x7f07002f;
        public static final int sdk_message_detail_title_text=0x7f070030;
        public static final int sdk_message_list_text=0x7f070031;
        public static final int sdk_message_setting_text=0x7f070032;
        public static final int sdk_message_title_text=0x7f070033;
        public static final int sdk_open_url_text=0x7f070034;
        public static final int sdk_push_text=0x7f070035;
        public static final int sdk_release_text=0x7f070036;
        public static final int title_activity_push_sdkdialog=0x7f070037;
        public static final int title_activity_push_sdknotice_list=0x7f070038;
        public static final int title_activity_push_setting_sdk=0x7f070039;
    }
    public static final class style {
        public static final int DialogBaseTheme=0x7f090000;
    }
    public static final class styleable {
        public static final int[] LoadingImageView=new int[]{0x7f010003, 0x7f010004, 0x7f010005};
        public static final int LoadingImageView_imageAspectRatio=1;
        public static final int LoadingImageView_imageAspectRatioAdjust=0;
        public static final int LoadingImageView_circleCrop=2;
        public static final int[] SignInButton=new int[]{0x7f01001c, 0x7f01001d, 0x7f01001e};
        public static final int SignInButton_buttonSize=0;
        public static final int SignInButton_colorScheme=1;
        public static final int SignInButton_scopeUris=2;
    }
    public static final class xml {
        public static final int push_setting=0x7f050000;
    }
}
