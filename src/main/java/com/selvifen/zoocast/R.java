package com.selvifen.zoocast;

public final class R {

    public static final class anim {
        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int slide_down = 2130772014;
        public static int slide_down_out = 2130772015;
        public static int slide_in_from_left = 2130772016;
        public static int slide_out_to_bottom = 2130772017;
        public static int slide_out_to_left = 2130772018;
        public static int slide_up = 2130772019;
        public static int slide_up_in = 2130772020;

        private anim() {
        }
    }

    public static final class attr {
        public static int cornerRadius = 2130968955;
        public static int glassAlpha = 2130969167;
        public static int glowIntensity = 2130969168;
        public static int handleWidth = 2130969173;
        public static int isDark = 2130969232;
        public static int nextSubtitleSizeDiff = 2130969533;
        public static int textPadding = 2130969864;
        public static int themeColor = 2130969873;
        public static int trackHeight = 2130969943;

        private attr() {
        }
    }

    public static final class color {
        public static int app_background = 2131099677;
        public static int app_background_dark = 2131099678;
        public static int black = 2131099683;
        public static int black_50_percent = 2131099684;
        public static int divider_white = 2131099741;
        public static int group_bg_white = 2131099754;
        public static int ic_launcher_background = 2131099757;
        public static int login_button_disabled = 2131099758;
        public static int login_button_disabled_text = 2131099759;
        public static int login_button_enabled = 2131099760;
        public static int purple_200 = 2131100597;
        public static int purple_500 = 2131100598;
        public static int purple_700 = 2131100599;
        public static int red = 2131100600;
        public static int red_dark = 2131100601;
        public static int send_button_text_color = 2131100608;
        public static int teal_200 = 2131100615;
        public static int teal_700 = 2131100616;
        public static int text_primary = 2131100617;
        public static int text_primary_white = 2131100618;
        public static int text_secondary = 2131100619;
        public static int text_secondary_white = 2131100620;
        public static int theme_background = 2131100621;
        public static int theme_background_secondary = 2131100622;
        public static int theme_primary = 2131100623;
        public static int theme_primary_light = 2131100624;
        public static int white = 2131100627;
        public static int white_alpha_50 = 2131100628;

        private color() {
        }
    }

    public static final class drawable {
        public static int amount_text_background = 2131230849;
        public static int asset_card_background = 2131230850;
        public static int avatar = 2131230851;
        public static int avatar_circle_with_border = 2131230852;
        public static int back = 2131230855;
        public static int back_button_background = 2131230856;
        public static int barcode = 2131230857;
        public static int black_round_button_background = 2131230858;
        public static int bubble_with_arrow = 2131230867;
        public static int button_fg_mail = 2131230868;
        public static int button_fg_option = 2131230869;
        public static int button_fg_share = 2131230870;
        public static int cancel_button_background = 2131230871;
        public static int card_background_transparent = 2131230872;
        public static int circle_add_button_background = 2131230873;
        public static int circle_avatar_background = 2131230874;
        public static int circle_avatar_bg = 2131230875;
        public static int circle_avatar_shadow = 2131230876;
        public static int circle_avatar_theme_primary_border = 2131230877;
        public static int circle_avatar_thick_border = 2131230878;
        public static int circle_avatar_white_border = 2131230879;
        public static int circle_background = 2131230880;
        public static int circle_button_background = 2131230881;
        public static int confirm_button_background = 2131230882;
        public static int control_button_background = 2131230883;
        public static int control_button_dark_background = 2131230884;
        public static int control_panel_background = 2131230885;
        public static int control_panel_collapsed_background = 2131230886;
        public static int control_panel_collapsed_pressed_background = 2131230887;
        public static int control_panel_expanded_background = 2131230888;
        public static int control_panel_state_background = 2131230889;
        public static int default_button_background = 2131230890;
        public static int dialog_background = 2131230896;
        public static int dialog_button_background = 2131230897;
        public static int dot_indicator = 2131230898;
        public static int download_url = 2131230899;
        public static int drawer = 2131230900;
        public static int drawer_background = 2131230901;
        public static int drawer_background_light = 2131230902;
        public static int duration_background = 2131230903;
        public static int edittext_background = 2131230904;
        public static int edittext_transparent_background = 2131230905;
        public static int envelope_background = 2131230906;
        public static int glass_button_background = 2131230986;
        public static int glassmorphism_guide_background = 2131230987;
        public static int guide_dot_active = 2131230988;
        public static int guide_dot_inactive = 2131230989;
        public static int guide_skip_background = 2131230990;
        public static int ic_arrow_back_white = 2131230992;
        public static int ic_arrow_down = 2131230993;
        public static int ic_arrow_left = 2131230994;
        public static int ic_arrow_right = 2131230995;
        public static int ic_arrow_up = 2131230996;
        public static int ic_back = 2131230997;
        public static int ic_back_white = 2131230998;
        public static int ic_cat_paw = 2131231005;
        public static int ic_close = 2131231008;
        public static int ic_close_white = 2131231009;
        public static int ic_collapse = 2131231010;
        public static int ic_copy_link = 2131231011;
        public static int ic_crown = 2131231012;
        public static int ic_default_video_cover = 2131231013;
        public static int ic_diamond = 2131231014;
        public static int ic_envelope_stroke = 2131231015;
        public static int ic_expend = 2131231018;
        public static int ic_giftcard = 2131231019;
        public static int ic_history_empty = 2131231020;
        public static int ic_host_next = 2131231021;
        public static int ic_host_prev = 2131231022;
        public static int ic_launcher_foreground = 2131231024;
        public static int ic_launcher_foreground_inset = 2131231025;
        public static int ic_letter = 2131231026;
        public static int ic_menu_account_security = 2131231030;
        public static int ic_menu_agreements = 2131231031;
        public static int ic_menu_checkupdate = 2131231032;
        public static int ic_menu_feedback = 2131231033;
        public static int ic_menu_history = 2131231034;
        public static int ic_menu_info_details = 2131231035;
        public static int ic_menu_lines = 2131231036;
        public static int ic_menu_mailbox = 2131231037;
        public static int ic_menu_myasset = 2131231038;
        public static int ic_menu_myplanet = 2131231039;
        public static int ic_menu_settings = 2131231040;
        public static int ic_menu_share = 2131231041;
        public static int ic_paper_plane = 2131231047;
        public static int ic_pause = 2131231048;
        public static int ic_pause_white = 2131231049;
        public static int ic_play = 2131231050;
        public static int ic_play_white = 2131231051;
        public static int ic_points = 2131231052;
        public static int ic_qr_code_placeholder = 2131231053;
        public static int ic_refresh = 2131231054;
        public static int ic_save_gallery = 2131231055;
        public static int ic_seek_next = 2131231057;
        public static int ic_seek_prev = 2131231058;
        public static int ic_share_circle_background = 2131231059;
        public static int ic_share_white = 2131231060;
        public static int ic_stamp = 2131231061;
        public static int ic_stars = 2131231062;
        public static int ic_swipe_left_guide = 2131231063;
        public static int ic_swipe_up_guide = 2131231064;
        public static int ic_system_share = 2131231065;
        public static int ic_time = 2131231066;
        public static int label_unread_background = 2131231067;
        public static int left_corner_arc = 2131231068;
        public static int letter_input_background = 2131231069;
        public static int letter_input_lines = 2131231070;
        public static int letter_item_background = 2131231071;
        public static int letter_popup_background = 2131231072;
        public static int login_button_background = 2131231073;
        public static int menu_item_background_selector = 2131231096;
        public static int menu_list_background = 2131231097;
        public static int nav_header_background = 2131231135;
        public static int paper_clip = 2131231150;
        public static int partner_card_background = 2131231151;
        public static int planet = 2131231152;
        public static int planet_gradient = 2131231153;
        public static int play_button_background = 2131231154;
        public static int position_indicator_background = 2131231155;
        public static int present = 2131231156;
        public static int progress_white = 2131231157;
        public static int purple_circle_background = 2131231158;
        public static int qr_code_background = 2131231159;
        public static int red_dot = 2131231160;
        public static int reply_notification_bubble = 2131231161;
        public static int right_corner_arc = 2131231162;
        public static int rounded_background = 2131231163;
        public static int rounded_button_background = 2131231164;
        public static int rounded_button_disabled_background = 2131231165;
        public static int rounded_button_selected_background = 2131231166;
        public static int rounded_button_selector = 2131231167;
        public static int rounded_corner_background = 2131231168;
        public static int rounded_corner_bottom_background = 2131231169;
        public static int rounded_input_background = 2131231170;
        public static int rounded_rectangle_background = 2131231171;
        public static int seekbar_progress = 2131231172;
        public static int seekbar_progress_orange = 2131231173;
        public static int seekbar_thumb = 2131231174;
        public static int seekbar_thumb_orange = 2131231175;
        public static int send_button_background = 2131231176;
        public static int share = 2131231177;
        public static int share_button_background = 2131231178;
        public static int share_icon_background = 2131231179;
        public static int stamp = 2131231180;
        public static int tag_background_normal = 2131231181;
        public static int tag_background_selected = 2131231182;
        public static int tag_background_selector = 2131231183;
        public static int top_button_background = 2131231187;
        public static int top_mask_reverse_corners = 2131231188;
        public static int video_cover_placeholder = 2131231189;
        public static int vip_crown = 2131231190;
        public static int vip_crown_background = 2131231191;
        public static int white_crown = 2131231192;

        private drawable() {
        }
    }

    public static final class id {
        public static int account_security_item = 2131361840;
        public static int asset_amount = 2131361877;
        public static int asset_balance_label = 2131361878;
        public static int asset_card_diamond = 2131361879;
        public static int asset_card_points = 2131361880;
        public static int asset_card_stamp = 2131361881;
        public static int asset_card_zoo = 2131361882;
        public static int asset_icon = 2131361883;
        public static int asset_name = 2131361884;
        public static int asset_usage = 2131361885;
        public static int audio_animation_view = 2131361887;
        public static int avatar_1 = 2131361895;
        public static int avatar_2 = 2131361896;
        public static int avatar_3 = 2131361897;
        public static int avatar_4 = 2131361898;
        public static int avatar_5 = 2131361899;
        public static int avatar_6 = 2131361900;
        public static int avatar_7 = 2131361901;
        public static int avatar_8 = 2131361902;
        public static int avatar_9 = 2131361903;
        public static int avatar_container = 2131361904;
        public static int back_button = 2131361905;
        public static int btn_add_diamond = 2131361917;
        public static int btn_add_points = 2131361918;
        public static int btn_add_stamp = 2131361919;
        public static int btn_append = 2131361920;
        public static int btn_back = 2131361921;
        public static int btn_cancel = 2131361922;
        public static int btn_close = 2131361923;
        public static int btn_collapse = 2131361924;
        public static int btn_confirm = 2131361925;
        public static int btn_copy_link = 2131361926;
        public static int btn_daily_signin = 2131361927;
        public static int btn_go_login = 2131361928;
        public static int btn_host_next = 2131361929;
        public static int btn_host_prev = 2131361930;
        public static int btn_link = 2131361931;
        public static int btn_logout = 2131361932;
        public static int btn_next = 2131361933;
        public static int btn_play_pause = 2131361934;
        public static int btn_previous = 2131361935;
        public static int btn_redeem = 2131361936;
        public static int btn_replace = 2131361937;
        public static int btn_return = 2131361938;
        public static int btn_save = 2131361939;
        public static int btn_save_to_gallery = 2131361940;
        public static int btn_seek_backward = 2131361941;
        public static int btn_seek_forward = 2131361942;
        public static int btn_send_feedback = 2131361943;
        public static int btn_share = 2131361944;
        public static int btn_system_share = 2131361945;
        public static int buttons_container = 2131361947;
        public static int check_update_item = 2131361961;
        public static int collapsed = 2131361972;
        public static int confirmButton = 2131361974;
        public static int content_layer = 2131361980;
        public static int control_container = 2131361983;
        public static int control_panel = 2131361984;
        public static int control_panel_container = 2131361985;
        public static int control_panel_viewpager = 2131361986;
        public static int cover_image = 2131361990;
        public static int cover_image_view = 2131361991;
        public static int current_time = 2131361994;
        public static int daily_signin_subtitle = 2131361998;
        public static int daily_signin_title = 2131361999;
        public static int description_divider = 2131362007;
        public static int dialog_confirm_button = 2131362014;
        public static int dialog_message = 2131362015;
        public static int dialog_root = 2131362016;
        public static int dialog_title = 2131362017;
        public static int drawer_button = 2131362033;
        public static int drawer_button_container = 2131362034;
        public static int drawer_layout = 2131362035;
        public static int edit_avatar_button = 2131362042;
        public static int empty_layout = 2131362047;
        public static int empty_text = 2131362048;
        public static int end = 2131362049;
        public static int envelop = 2131362055;
        public static int error_message = 2131362056;
        public static int error_text = 2131362057;
        public static int et_contact_info = 2131362059;
        public static int et_feedback_content = 2131362060;
        public static int et_redeem_code = 2131362061;
        public static int expanded = 2131362113;
        public static int fab_letter = 2131362115;
        public static int fab_letter_container = 2131362116;
        public static int fab_share = 2131362117;
        public static int fab_share_container = 2131362118;
        public static int feedback_item = 2131362120;
        public static int from_text = 2131362138;
        public static int gesture_container = 2131362141;
        public static int gradient_overlay = 2131362146;
        public static int guide_card_container = 2131362152;
        public static int host_avatar = 2131362161;
        public static int host_control_bg = 2131362162;
        public static int host_control_motion_layout = 2131362163;
        public static int host_description = 2131362164;
        public static int host_name = 2131362165;
        public static int host_name_container = 2131362166;
        public static int host_playlist_recycler_view = 2131362167;
        public static int img_host_avatar = 2131362174;
        public static int img_reply_video_cover = 2131362175;
        public static int iv_next = 2131362185;
        public static int iv_prev = 2131362186;
        public static int iv_qr_code = 2131362187;
        public static int layout_no_reply = 2131362192;
        public static int layout_not_logged_in = 2131362193;
        public static int layout_reply_video = 2131362194;
        public static int letter_content = 2131362198;
        public static int letter_count = 2131362199;
        public static int letter_hint = 2131362200;
        public static int letter_input = 2131362201;
        public static int letter_title = 2131362202;
        public static int listening_time_text = 2131362208;
        public static int loading_indicator = 2131362209;
        public static int loading_progress = 2131362210;
        public static int login_button = 2131362211;
        public static int logout_button = 2131362212;
        public static int main_title_bg = 2131362214;
        public static int menu_my_letters = 2131362242;
        public static int menu_my_planet = 2131362243;
        public static int menu_settings = 2131362244;
        public static int menu_vip_benefits = 2131362245;
        public static int menu_watch_history = 2131362246;
        public static int nav_drawer = 2131362280;
        public static int nickname_input = 2131362294;
        public static int paper_clip = 2131362328;
        public static int paper_container = 2131362329;
        public static int partner_avatar = 2131362335;
        public static int partner_card_center = 2131362336;
        public static int partner_card_left = 2131362337;
        public static int partner_card_right = 2131362338;
        public static int partner_duration = 2131362339;
        public static int partner_name = 2131362340;
        public static int past_programs_text = 2131362342;
        public static int phone_input = 2131362347;
        public static int phone_text = 2131362348;
        public static int play_btn = 2131362350;
        public static int play_loading_progress = 2131362351;
        public static int playback_controls = 2131362352;
        public static int player_container = 2131362353;
        public static int playing_title = 2131362354;
        public static int poster_bg = 2131362358;
        public static int poster_container = 2131362359;
        public static int poster_image = 2131362360;
        public static int preview_card = 2131362362;
        public static int preview_container = 2131362363;
        public static int preview_frame = 2131362364;
        public static int privacy_policy_item = 2131362365;
        public static int progress_bar = 2131362366;
        public static int progress_bar_reply = 2131362367;
        public static int range_selector_container = 2131362371;
        public static int recommend_to_friend_item = 2131362373;
        public static int record_card_letter_count = 2131362374;
        public static int record_card_watch_duration = 2131362375;
        public static int recycler_letters = 2131362377;
        public static int recycler_view = 2131362378;
        public static int red_dot_inside = 2131362379;
        public static int red_dot_out = 2131362380;
        public static int save_button = 2131362390;
        public static int scroll_hint_left = 2131362400;
        public static int scroll_hint_right = 2131362401;
        public static int selection_info = 2131362415;
        public static int send_button_container = 2131362417;
        public static int send_button_text = 2131362418;
        public static int share_btn = 2131362419;
        public static int spiral_curve = 2131362438;
        public static int stamp = 2131362448;
        public static int start = 2131362450;
        public static int subtitleView = 2131362462;
        public static int subtitle_container = 2131362463;
        public static int subtitle_scroll = 2131362464;
        public static int subtitle_view = 2131362465;
        public static int swipe_down_arrow = 2131362468;
        public static int swipe_left_arrow = 2131362469;
        public static int swipe_refresh_layout = 2131362470;
        public static int swipe_right_arrow = 2131362471;
        public static int swipe_up_arrow = 2131362472;
        public static int title_letters = 2131362507;
        public static int title_text = 2131362509;
        public static int title_watch_history = 2131362510;
        public static int topic_tag_selector = 2131362515;
        public static int total_time = 2131362516;
        public static int transition_cover_image = 2131362521;
        public static int tv_ai_indicator = 2131362530;
        public static int tv_diamonds = 2131362531;
        public static int tv_phone_number = 2131362532;
        public static int tv_points = 2131362533;
        public static int tv_stamps = 2131362534;
        public static int tv_title = 2131362535;
        public static int txt_host_name = 2131362536;
        public static int txt_progress_percent = 2131362537;
        public static int txt_progress_phase = 2131362538;
        public static int txt_reply_time = 2131362539;
        public static int txt_reply_video_title = 2131362540;
        public static int txt_send_content = 2131362541;
        public static int txt_send_time = 2131362542;
        public static int txt_unread_label = 2131362543;
        public static int user_agreement_item = 2131362549;
        public static int user_avatar = 2131362550;
        public static int username_text = 2131362551;
        public static int verify_code_1 = 2131362552;
        public static int verify_code_2 = 2131362553;
        public static int verify_code_3 = 2131362554;
        public static int verify_code_4 = 2131362555;
        public static int verify_code_5 = 2131362556;
        public static int verify_code_6 = 2131362557;
        public static int verify_code_button = 2131362558;
        public static int version_text = 2131362559;
        public static int video_cover = 2131362561;
        public static int video_cover_image = 2131362562;
        public static int video_duration_text = 2131362564;
        public static int video_item_divider = 2131362565;
        public static int video_position_indicator = 2131362566;
        public static int video_title = 2131362567;
        public static int video_title_text_view = 2131362568;
        public static int video_viewpager = 2131362569;
        public static int view_pager = 2131362571;
        public static int vip_crown_badge = 2131362577;
        public static int watch_time = 2131362580;
        public static int webview = 2131362581;
        public static int zoo_card_redeem = 2131362592;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_account_security = 2131558428;
        public static int activity_feedback = 2131558429;
        public static int activity_login = 2131558430;
        public static int activity_main = 2131558431;
        public static int activity_my_letters = 2131558432;
        public static int activity_planet_universe = 2131558433;
        public static int activity_settings = 2131558434;
        public static int activity_user_settings = 2131558435;
        public static int activity_user_settings_dark = 2131558436;
        public static int activity_video_player = 2131558437;
        public static int activity_vip_benefits = 2131558438;
        public static int activity_watch_history = 2131558439;
        public static int activity_webview = 2131558440;
        public static int asset_card_layout = 2131558441;
        public static int custom_dialog_layout = 2131558443;
        public static int dialog_insufficient_stamps = 2131558459;
        public static int dialog_share_poster = 2131558460;
        public static int dialog_share_poster_page = 2131558461;
        public static int dialog_topic_action = 2131558462;
        public static int dialog_video_share_poster = 2131558463;
        public static int dialog_zoo_card_redeem = 2131558464;
        public static int example_subtitle_layout = 2131558465;
        public static int first_time_guide_overlay = 2131558476;
        public static int fragment_host_control = 2131558477;
        public static int fragment_video_player = 2131558478;
        public static int header_past_programs = 2131558479;
        public static int item_host_video = 2131558482;
        public static int item_letter = 2131558483;
        public static int item_watch_history = 2131558484;
        public static int letter_popup_layout = 2131558485;
        public static int nav_drawer_layout = 2131558539;
        public static int partner_card_layout = 2131558555;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int app_slogen = 2131820573;
        public static int host_description_placeholder = 2131820650;
        public static int invalid_host_index = 2131820652;
        public static int no_video_available = 2131820761;
        public static int participate_construction = 2131820762;
        public static int send_to_animal_admin = 2131820772;
        public static int update_failed = 2131820776;

        private string() {
        }
    }

    public static final class style {
        public static int BottomSheetAnimation = 2131886370;
        public static int BottomSheetDialog = 2131886371;
        public static int CustomAlertDialog = 2131886375;
        public static int CustomSeekBarStyle = 2131886376;
        public static int DefaultButtonStyle = 2131886377;
        public static int DialogButtonStyle = 2131886378;
        public static int DialogTitleStyle = 2131886379;
        public static int OrangeSeekBarStyle = 2131886438;
        public static int Theme_ZooCast = 2131886821;
        public static int Theme_ZooCast_Dialog = 2131886822;
        public static int Theme_ZooCast_FullScreen = 2131886823;
        public static int Theme_ZooCast_NoActionBar = 2131886824;
        public static int Theme_ZooCast_VideoPlayer = 2131886825;

        private style() {
        }
    }

    public static final class styleable {
        public static int GlassMorphismView_cornerRadius = 0;
        public static int GlassMorphismView_glassAlpha = 1;
        public static int GlassMorphismView_glowIntensity = 2;
        public static int GlassMorphismView_isDark = 3;
        public static int SubTitleView_android_textColor = 1;
        public static int SubTitleView_android_textSize = 0;
        public static int SubTitleView_nextSubtitleSizeDiff = 2;
        public static int SubTitleView_textPadding = 3;
        public static int SubtitleRangeSelector_handleWidth = 0;
        public static int SubtitleRangeSelector_themeColor = 1;
        public static int SubtitleRangeSelector_trackHeight = 2;
        public static int[] GlassMorphismView = {2130968955, 2130969167, 2130969168, 2130969232};
        public static int[] SubTitleView = {16842901, 16842904, 2130969533, 2130969864};
        public static int[] SubtitleRangeSelector = {2130969173, 2130969873, 2130969943};

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int host_control_motion_scene = 2132017155;
        public static int planet_universe_scene = 2132017160;

        private xml() {
        }
    }

    private R() {
    }
}
