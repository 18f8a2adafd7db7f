package com.fennotix;

public final class R {

    public static final class anim {
        public static final int slide_in_from_bottom = 2130968576;
        public static final int slide_in_from_top = 2130968577;
        public static final int slide_out_to_bottom = 2130968578;
        public static final int slide_out_to_top = 2130968579;
    }

    public static final class array {
        public static final int contentPages = 2131034112;
    }

    public static final class attr {
        public static final int behindFadeDegree = 2130771978;
        public static final int behindFadeEnabled = 2130771977;
        public static final int behindOffset = 2130771970;
        public static final int behindScrollScale = 2130771972;
        public static final int behindWidth = 2130771971;
        public static final int ptrAdapterViewBackground = 2130771997;
        public static final int ptrAnimationStyle = 2130771993;
        public static final int ptrDrawable = 2130771987;
        public static final int ptrDrawableBottom = 2130771999;
        public static final int ptrDrawableEnd = 2130771989;
        public static final int ptrDrawableStart = 2130771988;
        public static final int ptrDrawableTop = 2130771998;
        public static final int ptrHeaderBackground = 2130771982;
        public static final int ptrHeaderSubTextColor = 2130771984;
        public static final int ptrHeaderTextAppearance = 2130771991;
        public static final int ptrHeaderTextColor = 2130771983;
        public static final int ptrListViewExtrasEnabled = 2130771995;
        public static final int ptrMode = 2130771985;
        public static final int ptrOverScroll = 2130771990;
        public static final int ptrRefreshableViewBackground = 2130771981;
        public static final int ptrRotateDrawableWhilePulling = 2130771996;
        public static final int ptrScrollingWhileRefreshingEnabled = 2130771994;
        public static final int ptrShowIndicator = 2130771986;
        public static final int ptrSubHeaderTextAppearance = 2130771992;
        public static final int selectorDrawable = 2130771980;
        public static final int selectorEnabled = 2130771979;
        public static final int shadowDrawable = 2130771975;
        public static final int shadowWidth = 2130771976;
        public static final int touchModeAbove = 2130771973;
        public static final int touchModeBehind = 2130771974;
        public static final int viewAbove = 2130771968;
        public static final int viewBehind = 2130771969;
    }

    public static final class bool {
        public static final int behavesAsShellApp = 2131165185;
        public static final int wantsHwAcceleration = 2131165184;
    }

    public static final class color {
        public static final int black = 2131230721;
        public static final int black_transparent = 2131230722;
        public static final int holo_blue_bright = 2131230720;
        public static final int spinner_text_color = 2131230723;
        public static final int tab_item_default_text_color = 2131230724;
    }

    public static final class dimen {
        public static final int header_footer_left_right_padding = 2131296267;
        public static final int header_footer_top_bottom_padding = 2131296268;
        public static final int image_detail_pager_margin = 2131296263;
        public static final int indicator_corner_radius = 2131296265;
        public static final int indicator_internal_padding = 2131296266;
        public static final int indicator_right_padding = 2131296264;
        public static final int menu_header_line = 2131296261;
        public static final int menu_header_padding_top = 2131296260;
        public static final int menu_icon_side = 2131296262;
        public static final int menu_item_padding = 2131296259;
        public static final int slide_behind_offset = 2131296256;
        public static final int slide_menu_text_size = 2131296258;
        public static final int slide_text_size = 2131296257;
    }

    public static final class drawable {
        public static final int android_header = 2130837504;
        public static final int appsme_logo_inverted = 2130837505;
        public static final int bottom_line = 2130837506;
        public static final int call = 2130837507;
        public static final int call_active = 2130837508;
        public static final int contacts = 2130837509;
        public static final int contacts_active = 2130837510;
        public static final int deals = 2130837511;
        public static final int deals_active = 2130837512;
        public static final int default_ptr_flip = 2130837513;
        public static final int default_ptr_rotate = 2130837514;
        public static final int default_spinner = 2130837515;
        public static final int defaultshadow = 2130837516;
        public static final int div = 2130837517;
        public static final int divider = 2130837518;
        public static final int email = 2130837519;
        public static final int email_active = 2130837520;
        public static final int enquiry = 2130837521;
        public static final int enquiry_active = 2130837522;
        public static final int facebook = 2130837523;
        public static final int facebook_active = 2130837524;
        public static final int gallery = 2130837525;
        public static final int gallery_active = 2130837526;
        public static final int icon = 2130837527;
        public static final int indicator_arrow = 2130837528;
        public static final int indicator_bg_bottom = 2130837529;
        public static final int indicator_bg_top = 2130837530;
        public static final int info = 2130837531;
        public static final int info_active = 2130837532;
        public static final int linkedin = 2130837533;
        public static final int linkedin_active = 2130837534;
        public static final int list_bg_selector = 2130837535;
        public static final int location = 2130837536;
        public static final int location_active = 2130837537;
        public static final int location_red = 2130837538;
        public static final int loyalty = 2130837539;
        public static final int loyalty_active = 2130837540;
        public static final int map_marker = 2130837541;
        public static final int menu_item_bg_selector = 2130837542;
        public static final int more = 2130837543;
        public static final int more_active = 2130837544;
        public static final int pricelist = 2130837545;
        public static final int pricelist_active = 2130837546;
        public static final int selected_state = 2130837547;
        public static final int share = 2130837548;
        public static final int share_active = 2130837549;
        public static final int tab_bg_selector = 2130837550;
        public static final int tab_call = 2130837551;
        public static final int tab_contacts = 2130837552;
        public static final int tab_deals = 2130837553;
        public static final int tab_email = 2130837554;
        public static final int tab_facebook = 2130837555;
        public static final int tab_form = 2130837556;
        public static final int tab_gallery = 2130837557;
        public static final int tab_info = 2130837558;
        public static final int tab_linkedin = 2130837559;
        public static final int tab_loyalty = 2130837560;
        public static final int tab_map = 2130837561;
        public static final int tab_more = 2130837562;
        public static final int tab_pricelist = 2130837563;
        public static final int tab_share = 2130837564;
        public static final int tab_text_selector = 2130837565;
        public static final int tab_twitter = 2130837566;
        public static final int tab_video = 2130837567;
        public static final int tab_website = 2130837568;
        public static final int top_gradient = 2130837569;
        public static final int top_gradient_no_bottom_bar = 2130837570;
        public static final int twitter = 2130837571;
        public static final int twitter_active = 2130837572;
        public static final int video = 2130837573;
        public static final int video_active = 2130837574;
        public static final int website = 2130837575;
        public static final int website_active = 2130837576;
    }

    public static final class id {
        public static final int both = 2131099653;
        public static final int buttonLogIn = 2131099671;
        public static final int contentViewTabsNotScrollable = 2131099703;
        public static final int contentViewTabsScrollable = 2131099694;
        public static final int context_menu = 2131099675;
        public static final int custom_img_view = 2131099700;
        public static final int disabled = 2131099650;
        public static final int discontinue_loyalty = 2131099676;
        public static final int editTextAppId = 2131099669;
        public static final int editTextEmail = 2131099667;
        public static final int fl_inner = 2131099689;
        public static final int flip = 2131099658;
        public static final int fullscreen = 2131099649;
        public static final int gridview = 2131099660;
        public static final int horizontalscrollview = 2131099701;
        public static final int imageCaption = 2131099683;
        public static final int imageView = 2131099682;
        public static final int imageViewAppsmeLogo = 2131099665;
        public static final int manualOnly = 2131099654;
        public static final int map1 = 2131099685;
        public static final int margin = 2131099648;
        public static final int menuList = 2131099704;
        public static final int menu_icon = 2131099687;
        public static final int menu_item = 2131099686;
        public static final int menu_text = 2131099688;
        public static final int pager = 2131099684;
        public static final int pullDownFromTop = 2131099655;
        public static final int pullFromEnd = 2131099652;
        public static final int pullFromStart = 2131099651;
        public static final int pullUpFromBottom = 2131099656;
        public static final int pull_to_refresh_image = 2131099690;
        public static final int pull_to_refresh_progress = 2131099691;
        public static final int pull_to_refresh_sub_text = 2131099693;
        public static final int pull_to_refresh_text = 2131099692;
        public static final int root_view = 2131099699;
        public static final int rotate = 2131099657;
        public static final int save_shared_preferences = 2131099681;
        public static final int scrollview = 2131099662;
        public static final int selected_view = 2131099659;
        public static final int send_logs = 2131099679;
        public static final int show_logs = 2131099678;
        public static final int show_shared_preferences = 2131099680;
        public static final int slidingmenulayout = 2131099695;
        public static final int slidingmenumain = 2131099696;
        public static final int slidingmenurowicon = 2131099697;
        public static final int slidingmenurowtitle = 2131099698;
        public static final int splashScreenBackground = 2131099674;
        public static final int tab_icon = 2131099706;
        public static final int tab_text = 2131099707;
        public static final int tableLayoutLogin = 2131099663;
        public static final int tableRow1 = 2131099664;
        public static final int tableRow2 = 2131099666;
        public static final int tableRow3 = 2131099668;
        public static final int tableRow5 = 2131099670;
        public static final int tableRow6 = 2131099672;
        public static final int tabsLayout = 2131099705;
        public static final int textView1 = 2131099673;
        public static final int trigger_model_update = 2131099677;
        public static final int viewpager = 2131099702;
        public static final int webview = 2131099661;
    }

    public static final class layout {
        public static final int activity_login = 2130903040;
        public static final int activity_splash = 2130903041;
        public static final int context_menu = 2130903042;
        public static final int deal_detail_fragment = 2130903043;
        public static final int dynamic_feature_fragment = 2130903044;
        public static final int image_detail_fragment = 2130903045;
        public static final int image_detail_pager = 2130903046;
        public static final int list = 2130903047;
        public static final int map_view = 2130903048;
        public static final int menu_item = 2130903049;
        public static final int pull_to_refresh_header_horizontal = 2130903050;
        public static final int pull_to_refresh_header_vertical = 2130903051;
        public static final int shadow = 2130903052;
        public static final int slide_menu = 2130903053;
        public static final int slidingmenumain = 2130903054;
        public static final int slidingmenumainlist = 2130903055;
        public static final int slidingmenurow = 2130903056;
        public static final int tabs_viewpager_layout = 2130903057;
        public static final int tabs_viewpager_layout_no_scroll = 2130903058;
        public static final int test = 2130903059;
        public static final int vpi__tab = 2130903060;
    }

    public static final class string {
        public static final int activity_launch_app_id_override_failed = 2131361837;
        public static final int activity_login_app_id_invalid = 2131361838;
        public static final int activity_login_app_id_watermark = 2131361831;
        public static final int activity_login_button_label = 2131361830;
        public static final int activity_login_conection_fail = 2131361843;
        public static final int activity_login_email_invalid = 2131361840;
        public static final int activity_login_email_watermark = 2131361832;
        public static final int activity_login_footer_text = 2131361841;
        public static final int activity_login_label_authenticating = 2131361842;
        public static final int activity_login_loading_indicator_label = 2131361839;
        public static final int activity_login_logging_in_error = 2131361836;
        public static final int activity_login_no_app_id_error = 2131361835;
        public static final int activity_login_remember_me_label = 2131361833;
        public static final int app_content_url = 2131361813;
        public static final int app_id = 2131361792;
        public static final int app_name = 2131361793;
        public static final int app_time_last_updated = 2131361828;
        public static final int app_update_url = 2131361799;
        public static final int blocked_prompt_content = 2131361811;
        public static final int build_type = 2131361829;
        public static final int canceled_prompt_content = 2131361810;
        public static final int connection_required_error = 2131361817;
        public static final int data_name = 2131361794;
        public static final int discontinued_prompt_title = 2131361809;
        public static final int domain = 2131361814;
        public static final int email = 2131361798;
        public static final int google_maps_api_key = 2131361796;
        public static final int google_track_id = 2131361800;
        public static final int label_ok = 2131361803;
        public static final int label_shell_app_sharing_disabled = 2131361844;
        public static final int local_service_started = 2131361815;
        public static final int login_activity_logo_image_content_description = 2131361834;
        public static final int model_init_failed_dialog_message = 2131361827;
        public static final int model_init_failed_dialog_title = 2131361826;
        public static final int no_network_connection_toast = 2131361816;
        public static final int parse_app_id = 2131361845;
        public static final int parse_client_key = 2131361846;
        public static final int phone_number = 2131361797;
        public static final int pull_to_refresh_from_bottom_pull_label = 2131361821;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 2131361823;
        public static final int pull_to_refresh_from_bottom_release_label = 2131361822;
        public static final int pull_to_refresh_pull_label = 2131361818;
        public static final int pull_to_refresh_refreshing_label = 2131361820;
        public static final int pull_to_refresh_release_label = 2131361819;
        public static final int share_via_email_rich_mailto_url = 2131361825;
        public static final int share_via_email_simplified_mailto_url = 2131361824;
        public static final int theme_background_image_position = 2131361812;
        public static final int update_prompt_downloading = 2131361808;
        public static final int update_prompt_negative_postpone = 2131361805;
        public static final int update_prompt_positive_apk = 2131361807;
        public static final int update_prompt_positive_json = 2131361806;
        public static final int update_prompt_positive_required = 2131361804;
        public static final int update_prompt_title = 2131361801;
        public static final int update_prompt_title_required = 2131361802;
        public static final int version = 2131361795;
    }

    public static final class style {
        public static final int CenterJustifyDialogWindowTitle = 2131427328;
        public static final int DialogWindowTitle = 2131427331;
        public static final int NoTitleBarStyle = 2131427332;
        public static final int PauseDialog = 2131427329;
        public static final int PauseDialogTitle = 2131427330;
    }

    public static final class styleable {
        public static final int PullToRefresh_ptrAdapterViewBackground = 16;
        public static final int PullToRefresh_ptrAnimationStyle = 12;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrDrawableBottom = 18;
        public static final int PullToRefresh_ptrDrawableEnd = 8;
        public static final int PullToRefresh_ptrDrawableStart = 7;
        public static final int PullToRefresh_ptrDrawableTop = 17;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 10;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 14;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrOverScroll = 9;
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 13;
        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 11;
        public static final int SlidingMenu_behindFadeDegree = 10;
        public static final int SlidingMenu_behindFadeEnabled = 9;
        public static final int SlidingMenu_behindOffset = 2;
        public static final int SlidingMenu_behindScrollScale = 4;
        public static final int SlidingMenu_behindWidth = 3;
        public static final int SlidingMenu_selectorDrawable = 12;
        public static final int SlidingMenu_selectorEnabled = 11;
        public static final int SlidingMenu_shadowDrawable = 7;
        public static final int SlidingMenu_shadowWidth = 8;
        public static final int SlidingMenu_touchModeAbove = 5;
        public static final int SlidingMenu_touchModeBehind = 6;
        public static final int SlidingMenu_viewAbove = 0;
        public static final int SlidingMenu_viewBehind = 1;
        public static final int[] PullToRefresh = {R.attr.ptrRefreshableViewBackground, R.attr.ptrHeaderBackground, R.attr.ptrHeaderTextColor, R.attr.ptrHeaderSubTextColor, R.attr.ptrMode, R.attr.ptrShowIndicator, R.attr.ptrDrawable, R.attr.ptrDrawableStart, R.attr.ptrDrawableEnd, R.attr.ptrOverScroll, R.attr.ptrHeaderTextAppearance, R.attr.ptrSubHeaderTextAppearance, R.attr.ptrAnimationStyle, R.attr.ptrScrollingWhileRefreshingEnabled, R.attr.ptrListViewExtrasEnabled, R.attr.ptrRotateDrawableWhilePulling, R.attr.ptrAdapterViewBackground, R.attr.ptrDrawableTop, R.attr.ptrDrawableBottom};
        public static final int[] SlidingMenu = {R.attr.viewAbove, R.attr.viewBehind, R.attr.behindOffset, R.attr.behindWidth, R.attr.behindScrollScale, R.attr.touchModeAbove, R.attr.touchModeBehind, R.attr.shadowDrawable, R.attr.shadowWidth, R.attr.behindFadeEnabled, R.attr.behindFadeDegree, R.attr.selectorEnabled, R.attr.selectorDrawable};
    }
}
