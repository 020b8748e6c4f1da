package com.synolio.app.a03744e7aca4;

public final class R {

  private R() {}
  public static final class color {
    private color() {}

    public static int app_update_badge_background = 2131099677;
    public static int app_update_badge_text = 2131099678;
    public static int app_update_body = 2131099679;
    public static int app_update_secondary_background = 2131099680;
    public static int app_update_secondary_text = 2131099681;
    public static int app_update_surface = 2131099682;
    public static int app_update_title = 2131099683;
    public static int colorPrimary = 2131099711;
    public static int iconBackground = 2131099783;
    public static int launch_splash_background = 2131099784;
    public static int splash_letterbox_background = 2131100627;
    public static int splashscreen_background = 2131100628;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_update_dialog_background = 2131230839;
    public static int app_update_download_icon = 2131230840;
    public static int app_update_icon_background = 2131230841;
    public static int app_update_primary_button = 2131230842;
    public static int app_update_secondary_button = 2131230843;
    public static int app_update_version_background = 2131230844;
    public static int assets_images_icon = 2131230845;
    public static int bottom_sheet_bg = 2131230850;
    public static int button_bg = 2131230859;
    public static int dev_connection_guide_bg = 2131230889;
    public static int drag_handle = 2131230890;
    public static int fab_circle_bg = 2131230972;
    public static int fab_connection_dot_bg = 2131230973;
    public static int fab_label_bg = 2131230974;
    public static int gear_fill = 2131230977;
    public static int ic_launcher = 2131230995;
    public static int ic_launcher_background = 2131230996;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_arrow_down = 2131231147;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_arrow_right = 2131231148;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_checkmark = 2131231149;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_error = 2131231150;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_file = 2131231151;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_forward = 2131231152;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_pkg = 2131231153;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131231154;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131231155;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131231156;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131231157;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131231158;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_sitemap = 2131231159;
    public static int node_modules_pnpm_exporouter56217_9c2321045394e02ac9aa8913d6f4e972_node_modules_exporouter_assets_unmatched = 2131231160;
    public static int node_modules_pnpm_expoui56024_babelcore7297_typesreact19217_expo56018_reactdom1923__b4674f3fc762af327cf93f246492198b_node_modules_expo_ui_assets_keyboard_arrow_down = 2131231161;
    public static int project_mismatch_button_bg = 2131231177;
    public static int project_mismatch_dialog_bg = 2131231178;
    public static int project_mismatch_icon_bg = 2131231179;
    public static int reload_icon = 2131231181;
    public static int rn_edit_text_material = 2131231183;
    public static int scan_icon = 2131231185;
    public static int splash_fullscreen = 2131231193;
    public static int splash_icon_placeholder = 2131231194;
    public static int splashscreen = 2131231195;
  }

  public static final class id {
    private id() {}

    public static int app_update_later = 2131361898;
    public static int app_update_now = 2131361899;
    public static int app_update_version = 2131361900;
    public static int btn_project_mismatch_confirm = 2131361934;
    public static int btn_reload = 2131361935;
    public static int btn_scan = 2131361936;
    public static int splashscreen_icon_view = 2131362393;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427402;
  }

  public static final class layout {
    private layout() {}

    public static int bottom_sheet = 2131558430;
    public static int dialog_app_update = 2131558453;
    public static int dialog_project_mismatch = 2131558454;
    public static int splash_screen_view = 2131558555;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
    public static int ic_launcher_background = 2131755009;
    public static int ic_launcher_foreground = 2131755010;
    public static int ic_launcher_monochrome = 2131755011;
    public static int ic_launcher_round = 2131755012;
  }

  public static final class raw {
    private raw() {}

    public static int assets_testvideo = 2131886080;
    public static int assets_testvideolong = 2131886081;
    public static int keep = 2131886084;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886085;
    public static int node_modules_pnpm_expogooglefontsmaterialsymbols0438_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886086;
    public static int node_modules_pnpm_expogooglefontsmaterialsymbols0442_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886087;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951649;
    public static int app_update_later = 2131951650;
    public static int app_update_message = 2131951651;
    public static int app_update_now = 2131951652;
    public static int app_update_open_failed = 2131951653;
    public static int app_update_title = 2131951654;
    public static int app_update_version = 2131951655;
    public static int expo_splash_screen_resize_mode = 2131951813;
    public static int expo_system_ui_user_interface_style = 2131951814;
    public static int react_native_dev_server_ip = 2131952053;
    public static int share_into_scheme = 2131952062;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;
    public static int Theme_App_SplashScreen = 2132017808;
  }
}
