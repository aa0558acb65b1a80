package com.obmevex.tv;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 2131099702;

    public static int iconBackground = 2131099762;

    public static int splashscreen_background = 2131100605;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230890;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230961;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230962;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230963;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230964;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230965;

    public static int rn_edit_text_material = 2131230983;

    public static int splashscreen_logo = 2131230989;

    public static int src_screens_tv_ic_launcher = 2131230990;

    public static int tv_banner = 2131230994;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361862;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 2131755008;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131820575;

    public static int expo_runtime_version = 2131820653;

    public static int expo_splash_screen_resize_mode = 2131820654;

    public static int react_native_dev_server_ip = 2131820795;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886093;

    public static int Theme_App_SplashScreen = 2131886687;

    private style() {}
  }
}
