package io.nekohasekai.sfa;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static final int enabled = 0x7f030000;

    public static final int per_app_proxy_update_on_change_value = 0x7f030001;

    public static final int profile_source = 0x7f030002;

    public static final int profile_type = 0x7f030003;
  }

  public static final class color {
    private color() {}

    public static final int blue_grey_600 = 0x7f060021;

    public static final int ic_launcher_background = 0x7f060064;

    public static final int icon_blue = 0x7f060065;

    public static final int icon_green = 0x7f060066;

    public static final int icon_orange = 0x7f060067;

    public static final int icon_purple = 0x7f060068;

    public static final int light_background = 0x7f060069;

    public static final int light_card = 0x7f06006a;

    public static final int light_nav_bar = 0x7f06006b;

    public static final int light_surface = 0x7f06006c;

    public static final int light_text_primary = 0x7f06006d;

    public static final int light_text_secondary = 0x7f06006e;

    public static final int log_blue = 0x7f06006f;

    public static final int log_blue_light = 0x7f060070;

    public static final int log_green = 0x7f060071;

    public static final int log_purple = 0x7f060072;

    public static final int log_red = 0x7f060073;

    public static final int log_red_light = 0x7f060074;

    public static final int log_white = 0x7f060075;

    public static final int log_yellow = 0x7f060076;

    public static final int seed = 0x7f060316;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ad_banner_1 = 0x7f080077;

    public static final int ad_banner_2 = 0x7f080078;

    public static final int bg_account_id_label = 0x7f08007b;

    public static final int bg_connect_button = 0x7f08007c;

    public static final int bg_rounded_rectangle = 0x7f08007d;

    public static final int bg_rounded_rectangle_active = 0x7f08007e;

    public static final int bg_tab_selected = 0x7f08007f;

    public static final int ic_arrow_back_24 = 0x7f08008f;

    public static final int ic_arrow_forward_24 = 0x7f080092;

    public static final int ic_baseline_create_new_folder_24 = 0x7f080093;

    public static final int ic_baseline_file_open_24 = 0x7f080094;

    public static final int ic_copy_24 = 0x7f08009d;

    public static final int ic_coupon_24 = 0x7f08009e;

    public static final int ic_dashboard_black_24dp = 0x7f08009f;

    public static final int ic_delete_24 = 0x7f0800a0;

    public static final int ic_edit_24 = 0x7f0800a1;

    public static final int ic_electric_bolt_24 = 0x7f0800a2;

    public static final int ic_expand_less_24 = 0x7f0800a3;

    public static final int ic_expand_more_24 = 0x7f0800a4;

    public static final int ic_find_in_page_24 = 0x7f0800a5;

    public static final int ic_gift_24 = 0x7f0800a6;

    public static final int ic_go_right = 0x7f0800a7;

    public static final int ic_help_24 = 0x7f0800a8;

    public static final int ic_insert_drive_file_24 = 0x7f0800a9;

    public static final int ic_ios_share_24 = 0x7f0800aa;

    public static final int ic_launcher_background = 0x7f0800ac;

    public static final int ic_launcher_foreground = 0x7f0800ad;

    public static final int ic_menu = 0x7f0800b1;

    public static final int ic_message_24 = 0x7f0800b2;

    public static final int ic_more_vert_24 = 0x7f0800b3;

    public static final int ic_nav_explore_24 = 0x7f0800b8;

    public static final int ic_nav_home_24 = 0x7f0800b9;

    public static final int ic_nav_person_24 = 0x7f0800ba;

    public static final int ic_nav_profiles_24 = 0x7f0800bb;

    public static final int ic_nav_settings_24 = 0x7f0800bc;

    public static final int ic_note_add_24 = 0x7f0800bd;

    public static final int ic_person_24 = 0x7f0800be;

    public static final int ic_play_arrow_24 = 0x7f0800bf;

    public static final int ic_power_button = 0x7f0800c0;

    public static final int ic_qr_code_2_24 = 0x7f0800c1;

    public static final int ic_send_24 = 0x7f0800c3;

    public static final int ic_settings_24 = 0x7f0800c4;

    public static final int ic_stop_24 = 0x7f0800c5;

    public static final int ic_tab_home = 0x7f0800c6;

    public static final int ic_tab_my = 0x7f0800c7;

    public static final int ic_tab_navigation = 0x7f0800c8;

    public static final int ic_tab_profiles = 0x7f0800c9;

    public static final int ic_tab_settings = 0x7f0800ca;

    public static final int ic_update_24 = 0x7f0800cb;

    public static final int tab_indicator_selected = 0x7f080116;
  }

  public static final class id {
    private id() {}

    public static final int action_check = 0x7f09003b;

    public static final int action_copy = 0x7f09003e;

    public static final int action_copy_application_label = 0x7f09003f;

    public static final int action_copy_package_name = 0x7f090040;

    public static final int action_copy_uid = 0x7f090041;

    public static final int action_delete = 0x7f090042;

    public static final int action_deselect_all = 0x7f090043;

    public static final int action_enable_torch = 0x7f090045;

    public static final int action_export = 0x7f090046;

    public static final int action_format = 0x7f090047;

    public static final int action_hide_disabled_apps = 0x7f090048;

    public static final int action_hide_offline_apps = 0x7f090049;

    public static final int action_hide_system_apps = 0x7f09004a;

    public static final int action_import = 0x7f09004c;

    public static final int action_mode_exclude = 0x7f090052;

    public static final int action_mode_include = 0x7f090053;

    public static final int action_redo = 0x7f090054;

    public static final int action_scan_china_apps = 0x7f090055;

    public static final int action_search = 0x7f090056;

    public static final int action_select_all = 0x7f090057;

    public static final int action_share = 0x7f090058;

    public static final int action_share_url = 0x7f090059;

    public static final int action_sort_by_install_time = 0x7f09005a;

    public static final int action_sort_by_name = 0x7f09005b;

    public static final int action_sort_by_package_name = 0x7f09005c;

    public static final int action_sort_by_uid = 0x7f09005d;

    public static final int action_sort_by_update_time = 0x7f09005e;

    public static final int action_sort_reverse = 0x7f09005f;

    public static final int action_undo = 0x7f090061;

    public static final int action_use_front_camera = 0x7f090062;

    public static final int action_use_vendor_analyzer = 0x7f090063;

    public static final int adBannerImage = 0x7f090066;

    public static final int adBannerText = 0x7f090067;

    public static final int appBarLayout = 0x7f090074;

    public static final int appIcon = 0x7f090075;

    public static final int appName = 0x7f090076;

    public static final int appTypeText = 0x7f090077;

    public static final int app_icon = 0x7f090078;

    public static final int app_list = 0x7f090079;

    public static final int appbar_layout = 0x7f09007a;

    public static final int application_label = 0x7f09007b;

    public static final int autoUpdate = 0x7f090083;

    public static final int autoUpdateInterval = 0x7f090084;

    public static final int backgroundPermissionCard = 0x7f090086;

    public static final int checkUpdateButton = 0x7f0900a5;

    public static final int checkUpdateEnabled = 0x7f0900a6;

    public static final int clashModeButton = 0x7f0900ab;

    public static final int clashModeButtonText = 0x7f0900ac;

    public static final int clashModeCard = 0x7f0900ad;

    public static final int clearButton = 0x7f0900ae;

    public static final int configOverrideCard = 0x7f0900b8;

    public static final int configureAppListButton = 0x7f0900b9;

    public static final int configureOverridesButton = 0x7f0900ba;

    public static final int container = 0x7f0900be;

    public static final int contentLayout = 0x7f0900c0;

    public static final int corePathLayout = 0x7f0900c5;

    public static final int corePathText = 0x7f0900c6;

    public static final int coreTypeText = 0x7f0900c7;

    public static final int createProfile = 0x7f0900cb;

    public static final int create_manually = 0x7f0900cc;

    public static final int dashboardTabContainer = 0x7f0900d1;

    public static final int dashboardTabLayout = 0x7f0900d2;

    public static final int dashboardWebView = 0x7f0900d3;

    public static final int dataSizeText = 0x7f0900d4;

    public static final int disableMemoryLimit = 0x7f0900e6;

    public static final int dontKillMyAppButton = 0x7f0900ea;

    public static final int downlinkText = 0x7f0900eb;

    public static final int downlinkTotalText = 0x7f0900ec;

    public static final int drag_handle = 0x7f0900f5;

    public static final int dynamicNotificationEnabled = 0x7f0900f7;

    public static final int editButton = 0x7f0900fd;

    public static final int editor = 0x7f090100;

    public static final int expandButton = 0x7f090109;

    public static final int fab = 0x7f09010c;

    public static final int fabCrispChat = 0x7f09010d;

    public static final int fileSourceMenu = 0x7f09010f;

    public static final int goVersionLayout = 0x7f090125;

    public static final int goVersionText = 0x7f090126;

    public static final int goroutinesText = 0x7f090128;

    public static final int groupName = 0x7f09012b;

    public static final int groupType = 0x7f09012c;

    public static final int group_selected = 0x7f09012e;

    public static final int importFileButton = 0x7f090143;

    public static final int import_from_file = 0x7f090144;

    public static final int inboundConnectionsText = 0x7f090145;

    public static final int itemList = 0x7f09014e;

    public static final int item_card = 0x7f09014f;

    public static final int item_name = 0x7f090150;

    public static final int item_status = 0x7f090151;

    public static final int item_type = 0x7f090153;

    public static final int lastUpdated = 0x7f090157;

    public static final int launchAdContainer = 0x7f090158;

    public static final int launchAdSkipText = 0x7f090159;

    public static final int launchAdWebView = 0x7f09015a;

    public static final int localFields = 0x7f090164;

    public static final int logView = 0x7f090166;

    public static final int mainPager = 0x7f090169;

    public static final int memoryText = 0x7f090183;

    public static final int message = 0x7f090184;

    public static final int mobile_navigation = 0x7f090187;

    public static final int moreButton = 0x7f09018e;

    public static final int myWebView = 0x7f0901a8;

    public static final int name = 0x7f0901a9;

    public static final int nav_view = 0x7f0901ac;

    public static final int navigation_configuration = 0x7f0901b3;

    public static final int navigation_dashboard = 0x7f0901b4;

    public static final int navigation_log = 0x7f0901b6;

    public static final int navigation_my = 0x7f0901b7;

    public static final int navigation_navigation = 0x7f0901b8;

    public static final int navigation_settings = 0x7f0901b9;

    public static final int nodeDescription = 0x7f0901bf;

    public static final int nodeList = 0x7f0901c0;

    public static final int nodeName = 0x7f0901c1;

    public static final int nodeSelected = 0x7f0901c2;

    public static final int openDebugButton = 0x7f0901cc;

    public static final int openPrivacyPolicyButton = 0x7f0901cd;

    public static final int outboundConnectionsText = 0x7f0901dc;

    public static final int packageName = 0x7f0901e0;

    public static final int package_name = 0x7f0901e1;

    public static final int perAppProxyCard = 0x7f0901ec;

    public static final int perAppProxyUpdateOnChange = 0x7f0901ed;

    public static final int per_app_proxy_mode = 0x7f0901ee;

    public static final int preview_view = 0x7f0901f9;

    public static final int profileCard = 0x7f0901fa;

    public static final int profileCardTitle = 0x7f0901fb;

    public static final int profileLayout = 0x7f0901fc;

    public static final int profileList = 0x7f0901fd;

    public static final int profile_arrow = 0x7f0901fe;

    public static final int profile_last_updated = 0x7f0901ff;

    public static final int profile_name = 0x7f090200;

    public static final int profile_selected = 0x7f090201;

    public static final int progress = 0x7f090202;

    public static final int progressBar = 0x7f090203;

    public static final int progressView = 0x7f090204;

    public static final int qr_code = 0x7f090207;

    public static final int qrcode_layout = 0x7f090208;

    public static final int recycler_view = 0x7f09020c;

    public static final int remoteFields = 0x7f09020d;

    public static final int remoteURL = 0x7f09020e;

    public static final int requestIgnoreBatteryOptimizationsButton = 0x7f090210;

    public static final int scanVPNButton = 0x7f09021d;

    public static final int scanVPNProgress = 0x7f09021e;

    public static final int scanVPNResult = 0x7f09021f;

    public static final int scan_qr_code = 0x7f090220;

    public static final int selected = 0x7f090234;

    public static final int selected_view = 0x7f090235;

    public static final int sourceURL = 0x7f090247;

    public static final int startSponserButton = 0x7f090258;

    public static final int statusCard = 0x7f09025d;

    public static final int statusConnectionRow = 0x7f09025e;

    public static final int statusContainer = 0x7f09025f;

    public static final int statusText = 0x7f090260;

    public static final int switchPerAppProxy = 0x7f090266;

    public static final int systemProxyCard = 0x7f090268;

    public static final int text = 0x7f090279;

    public static final int text_message = 0x7f090283;

    public static final int toolbar = 0x7f09028f;

    public static final int trafficContainer = 0x7f090293;

    public static final int type = 0x7f09029f;

    public static final int updateButton = 0x7f0902a4;

    public static final int updatePopupContainer = 0x7f0902a5;

    public static final int updatePopupWebView = 0x7f0902a6;

    public static final int uplinkText = 0x7f0902a7;

    public static final int uplinkTotalText = 0x7f0902a8;

    public static final int urlTestButton = 0x7f0902a9;

    public static final int versionText = 0x7f0902ab;

    public static final int webView = 0x7f0902b7;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_add_profile = 0x7f0c001c;

    public static final int activity_config_override = 0x7f0c001d;

    public static final int activity_crisp_chat = 0x7f0c001e;

    public static final int activity_debug = 0x7f0c001f;

    public static final int activity_edit_profile = 0x7f0c0020;

    public static final int activity_edit_profile_content = 0x7f0c0021;

    public static final int activity_main = 0x7f0c0022;

    public static final int activity_node_selection = 0x7f0c0023;

    public static final int activity_per_app_proxy = 0x7f0c0024;

    public static final int activity_qr_scan = 0x7f0c0025;

    public static final int activity_vpn_scan = 0x7f0c0026;

    public static final int dialog_progress = 0x7f0c0039;

    public static final int dialog_progressbar = 0x7f0c003a;

    public static final int fragment_configuration = 0x7f0c003c;

    public static final int fragment_dashboard = 0x7f0c003d;

    public static final int fragment_dashboard_groups = 0x7f0c003e;

    public static final int fragment_dashboard_overview = 0x7f0c003f;

    public static final int fragment_log = 0x7f0c0040;

    public static final int fragment_my = 0x7f0c0041;

    public static final int fragment_navigation = 0x7f0c0042;

    public static final int fragment_qrcode_dialog = 0x7f0c0043;

    public static final int fragment_settings = 0x7f0c0044;

    public static final int item_ad_banner = 0x7f0c0048;

    public static final int sheet_add_profile = 0x7f0c0095;

    public static final int view_app_list_item = 0x7f0c0097;

    public static final int view_app_list_item0 = 0x7f0c0098;

    public static final int view_appbar = 0x7f0c0099;

    public static final int view_clash_mode_button = 0x7f0c009a;

    public static final int view_configutation_item = 0x7f0c009b;

    public static final int view_dashboard_group = 0x7f0c009c;

    public static final int view_dashboard_group_item = 0x7f0c009d;

    public static final int view_log_text_item = 0x7f0c009e;

    public static final int view_node_selection_item = 0x7f0c009f;

    public static final int view_prefenence_screen = 0x7f0c00a0;

    public static final int view_profile_item = 0x7f0c00a1;

    public static final int view_vpn_app_item = 0x7f0c00a2;
  }

  public static final class menu {
    private menu() {}

    public static final int app_menu = 0x7f0e0000;

    public static final int bottom_nav_menu = 0x7f0e0001;

    public static final int edit_configutation_menu = 0x7f0e0002;

    public static final int per_app_menu = 0x7f0e0003;

    public static final int profile_menu = 0x7f0e0004;

    public static final int qr_scan_menu = 0x7f0e0005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0f0000;

    public static final int ic_launcher_foreground = 0x7f0f0001;

    public static final int ic_launcher_round = 0x7f0f0002;
  }

  public static final class navigation {
    private navigation() {}

    public static final int mobile_navigation = 0x7f100000;
  }

  public static final class string {
    private string() {}

    public static final int account_id_copy_button = 0x7f12001b;

    public static final int account_id_copy_success = 0x7f12001c;

    public static final int account_id_label = 0x7f12001d;

    public static final int account_id_value = 0x7f12001e;

    public static final int account_settings = 0x7f12001f;

    public static final int account_settings_description = 0x7f120020;

    public static final int action_deselect = 0x7f120021;

    public static final int action_open = 0x7f120022;

    public static final int action_scan_vpn = 0x7f120023;

    public static final int action_select = 0x7f120024;

    public static final int action_start = 0x7f120025;

    public static final int advertisement_placeholder = 0x7f120026;

    public static final int app_name = 0x7f120028;

    public static final int background_permission = 0x7f12002b;

    public static final int background_permission_description = 0x7f12002c;

    public static final int check_update = 0x7f12003d;

    public static final int check_update_automatic = 0x7f12003e;

    public static final int click_to_connect = 0x7f120040;

    public static final int click_to_disconnect = 0x7f120041;

    public static final int click_to_select_node = 0x7f120042;

    public static final int contact_us = 0x7f120045;

    public static final int content_description_app_icon = 0x7f120046;

    public static final int core = 0x7f120049;

    public static final int core_data_size = 0x7f12004a;

    public static final int core_version = 0x7f12004b;

    public static final int current_node = 0x7f12004c;

    public static final int disabled = 0x7f120050;

    public static final int dynamic_notification = 0x7f120052;

    public static final int enabled = 0x7f120053;

    public static final int error_title = 0x7f120056;

    public static final int expand = 0x7f120057;

    public static final int faq = 0x7f12005f;

    public static final int file_manager_missing = 0x7f120060;

    public static final int group_selected_title = 0x7f120061;

    public static final int home_default_profile_name = 0x7f120063;

    public static final int home_default_section_title = 0x7f120064;

    public static final int http_proxy = 0x7f120065;

    public static final int icloud_profile_unsupported = 0x7f120066;

    public static final int import_profile = 0x7f120068;

    public static final int import_profile_message = 0x7f120069;

    public static final int import_remote_profile = 0x7f12006a;

    public static final int import_remote_profile_message = 0x7f12006b;

    public static final int join_tg_business = 0x7f12006f;

    public static final int join_tg_group = 0x7f120070;

    public static final int launch_ad_image_content_desc = 0x7f120071;

    public static final int launch_ad_skip_template = 0x7f120072;

    public static final int loading = 0x7f120073;

    public static final int location_permission_background_description = 0x7f120074;

    public static final int location_permission_description = 0x7f120075;

    public static final int location_permission_title = 0x7f120076;

    public static final int login_register = 0x7f120077;

    public static final int manual_node_section_description = 0x7f1200c1;

    public static final int manual_node_section_title = 0x7f1200c2;

    public static final int manual_node_select_button = 0x7f1200c3;

    public static final int memory_limit = 0x7f1200da;

    public static final int menu_delete = 0x7f1200db;

    public static final int menu_format = 0x7f1200dc;

    public static final int menu_redo = 0x7f1200dd;

    public static final int menu_share = 0x7f1200de;

    public static final int menu_undo = 0x7f1200df;

    public static final int message_debug_tools = 0x7f1200e0;

    public static final int message_import_from_clipboard = 0x7f1200e1;

    public static final int message_scan_app_error = 0x7f1200e2;

    public static final int message_scan_app_found = 0x7f1200e3;

    public static final int message_scan_app_no_apps_found = 0x7f1200e4;

    public static final int message_scan_vpn = 0x7f1200e5;

    public static final int message_scanning = 0x7f1200e6;

    public static final int no_nodes_available = 0x7f120128;

    public static final int no_thanks = 0x7f120129;

    public static final int no_updates_available = 0x7f12012a;

    public static final int node_list_load_failed_using_cache = 0x7f12012b;

    public static final int node_switched = 0x7f12012c;

    public static final int notification_permission_required_description = 0x7f12012f;

    public static final int notification_permission_title = 0x7f120130;

    public static final int ok = 0x7f120131;

    public static final int online_customer_service = 0x7f120132;

    public static final int open_settings = 0x7f120133;

    public static final int parameter_settings = 0x7f120134;

    public static final int per_app_proxy_action_copy = 0x7f12013a;

    public static final int per_app_proxy_action_copy_application_label = 0x7f12013b;

    public static final int per_app_proxy_action_copy_package_name = 0x7f12013c;

    public static final int per_app_proxy_action_copy_uid = 0x7f12013d;

    public static final int per_app_proxy_backup = 0x7f12013e;

    public static final int per_app_proxy_description = 0x7f12013f;

    public static final int per_app_proxy_export = 0x7f120140;

    public static final int per_app_proxy_filter = 0x7f120141;

    public static final int per_app_proxy_hide_disabled_apps = 0x7f120142;

    public static final int per_app_proxy_hide_offline_apps = 0x7f120143;

    public static final int per_app_proxy_hide_system_apps = 0x7f120144;

    public static final int per_app_proxy_import = 0x7f120145;

    public static final int per_app_proxy_mode = 0x7f120146;

    public static final int per_app_proxy_mode_exclude = 0x7f120147;

    public static final int per_app_proxy_mode_exclude_description = 0x7f120148;

    public static final int per_app_proxy_mode_include = 0x7f120149;

    public static final int per_app_proxy_mode_include_description = 0x7f12014a;

    public static final int per_app_proxy_scan = 0x7f12014b;

    public static final int per_app_proxy_scan_china_apps = 0x7f12014c;

    public static final int per_app_proxy_select = 0x7f12014d;

    public static final int per_app_proxy_select_all = 0x7f12014e;

    public static final int per_app_proxy_select_none = 0x7f12014f;

    public static final int per_app_proxy_sort_mode = 0x7f120150;

    public static final int per_app_proxy_sort_mode_install_time = 0x7f120151;

    public static final int per_app_proxy_sort_mode_name = 0x7f120152;

    public static final int per_app_proxy_sort_mode_package_name = 0x7f120153;

    public static final int per_app_proxy_sort_mode_reverse = 0x7f120154;

    public static final int per_app_proxy_sort_mode_uid = 0x7f120155;

    public static final int per_app_proxy_sort_mode_update_time = 0x7f120156;

    public static final int per_app_proxy_update_on_change = 0x7f120157;

    public static final int privacy_policy = 0x7f120159;

    public static final int profile = 0x7f12015a;

    public static final int profile_add_create_manually = 0x7f12015b;

    public static final int profile_add_import_file = 0x7f12015c;

    public static final int profile_add_scan_enable_torch = 0x7f12015d;

    public static final int profile_add_scan_qr_code = 0x7f12015e;

    public static final int profile_add_scan_use_front_camera = 0x7f12015f;

    public static final int profile_add_scan_use_vendor_analyzer = 0x7f120160;

    public static final int profile_auto_update = 0x7f120161;

    public static final int profile_auto_update_interval = 0x7f120162;

    public static final int profile_auto_update_interval_minimum_hint = 0x7f120163;

    public static final int profile_check = 0x7f120164;

    public static final int profile_create = 0x7f120165;

    public static final int profile_edit_content = 0x7f120166;

    public static final int profile_empty = 0x7f120167;

    public static final int profile_import_file = 0x7f120168;

    public static final int profile_input_required = 0x7f120169;

    public static final int profile_item_last_updated = 0x7f12016a;

    public static final int profile_last_updated = 0x7f12016b;

    public static final int profile_name = 0x7f12016c;

    public static final int profile_override_configure = 0x7f12016d;

    public static final int profile_override_description = 0x7f12016e;

    public static final int profile_share = 0x7f12016f;

    public static final int profile_share_url = 0x7f120170;

    public static final int profile_source = 0x7f120171;

    public static final int profile_source_create_new = 0x7f120172;

    public static final int profile_source_import = 0x7f120173;

    public static final int profile_type = 0x7f120174;

    public static final int profile_type_local = 0x7f120175;

    public static final int profile_type_remote = 0x7f120176;

    public static final int profile_update = 0x7f120177;

    public static final int profile_url = 0x7f120178;

    public static final int purchase_subscription = 0x7f120179;

    public static final int quick_toggle = 0x7f12017a;

    public static final int read_more = 0x7f12017d;

    public static final int redemption_coupon = 0x7f12017e;

    public static final int request_background_permission = 0x7f12017f;

    public static final int search = 0x7f120180;

    public static final int select_node_title = 0x7f120185;

    public static final int send = 0x7f120187;

    public static final int service_error_deprecated_warning_documentation = 0x7f120188;

    public static final int service_error_empty_configuration = 0x7f120189;

    public static final int service_error_missing_notification_permission = 0x7f12018a;

    public static final int service_error_missing_permission = 0x7f12018b;

    public static final int service_error_title_create_service = 0x7f12018c;

    public static final int service_error_title_deprecated_warning = 0x7f12018d;

    public static final int service_error_title_start_command_server = 0x7f12018e;

    public static final int service_error_title_start_service = 0x7f12018f;

    public static final int settings_clear_working_directory = 0x7f120190;

    public static final int sponsor = 0x7f120194;

    public static final int sponsor_message = 0x7f120195;

    public static final int status_connections = 0x7f12019a;

    public static final int status_connections_inbound = 0x7f12019b;

    public static final int status_connections_outbound = 0x7f12019c;

    public static final int status_default = 0x7f12019d;

    public static final int status_downlink = 0x7f12019e;

    public static final int status_goroutines = 0x7f12019f;

    public static final int status_memory = 0x7f1201a0;

    public static final int status_started = 0x7f1201a1;

    public static final int status_starting = 0x7f1201a2;

    public static final int status_status = 0x7f1201a3;

    public static final int status_stopping = 0x7f1201a4;

    public static final int status_traffic = 0x7f1201a5;

    public static final int status_traffic_total = 0x7f1201a6;

    public static final int status_uplink = 0x7f1201a7;

    public static final int stop = 0x7f1201a8;

    public static final int title_app_settings = 0x7f1201ad;

    public static final int title_configuration = 0x7f1201ae;

    public static final int title_crisp_chat = 0x7f1201af;

    public static final int title_dashboard = 0x7f1201b0;

    public static final int title_debug = 0x7f1201b1;

    public static final int title_edit_configuration = 0x7f1201b2;

    public static final int title_edit_profile = 0x7f1201b3;

    public static final int title_groups = 0x7f1201b4;

    public static final int title_home = 0x7f1201b5;

    public static final int title_log = 0x7f1201b6;

    public static final int title_my = 0x7f1201b7;

    public static final int title_navigation = 0x7f1201b8;

    public static final int title_new_profile = 0x7f1201b9;

    public static final int title_per_app_proxy = 0x7f1201ba;

    public static final int title_profile_override = 0x7f1201bb;

    public static final int title_scan_result = 0x7f1201bc;

    public static final int title_scan_vpn = 0x7f1201bd;

    public static final int title_settings = 0x7f1201be;

    public static final int toast_app_list_empty = 0x7f1201bf;

    public static final int toast_clipboard_empty = 0x7f1201c0;

    public static final int toast_copied_to_clipboard = 0x7f1201c1;

    public static final int toast_imported_from_clipboard = 0x7f1201c2;

    public static final int urltest = 0x7f1201c5;

    public static final int vpn_app_type = 0x7f1201c8;

    public static final int vpn_app_type_other = 0x7f1201c9;

    public static final int vpn_core_path = 0x7f1201ca;

    public static final int vpn_core_type = 0x7f1201cb;

    public static final int vpn_core_type_unknown = 0x7f1201cc;

    public static final int vpn_golang_version = 0x7f1201cd;
  }

  public static final class style {
    private style() {}

    public static final int AppTheme = 0x7f13000b;

    public static final int AppTheme_Base = 0x7f13000c;

    public static final int AppTheme_Base_V23 = 0x7f13000d;

    public static final int AppTheme_Base_V23_Night = 0x7f13000e;

    public static final int AppTheme_Base_V26 = 0x7f13000f;

    public static final int AppTheme_Base_V26_Night = 0x7f130010;

    public static final int AppTheme_Base_V27 = 0x7f130011;

    public static final int AppTheme_Translucent = 0x7f130012;

    public static final int BottomSheetDialogTheme = 0x7f130128;

    public static final int ShapeAppearanceOverlay_App_CircleButton = 0x7f1301ae;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f150000;

    public static final int cache_paths = 0x7f150001;

    public static final int data_extraction_rules = 0x7f150002;

    public static final int shortcuts = 0x7f150004;
  }
}
