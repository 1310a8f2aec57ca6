package com.garderex.userapp;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_logo = 2131230799;

    public static int ic_launcher_background = 2131230895;

    public static int ic_launcher_foreground = 2131230896;

    public static int launch_splash = 2131230897;

    public static int launch_splash_transparent_icon = 2131230898;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131689472;

    public static int ic_launcher_round = 2131689473;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131886110;

    private string() {}
  }

  public static final class style {
    public static int Theme_Shuibei = 2131951918;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2132082688;

    public static int network_security_config = 2132082689;

    private xml() {}
  }
}
