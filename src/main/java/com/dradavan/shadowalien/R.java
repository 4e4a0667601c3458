package com.dradavan.shadowalien;

public final class R {
  public static final class drawable {
    public static int ic_stat_shadow=0x7f08007c;
    public static int shadow_alien_art=0x7f08008e;
    public static int shadow_alien_launch=0x7f08008f;
    private drawable() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0c001c;
    private layout() {}
  }

  public static final class string {
    public static int app_name=0x7f0e001e;
    public static int custom_url_scheme=0x7f0e003a;
    public static int package_name=0x7f0e0059;
    public static int title_activity_main=0x7f0e0063;
    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f0f0005;
    public static int AppTheme_NoActionBar=0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch=0x7f0f0007;
    private style() {}
  }

  public static final class xml {
    public static int config=0x7f110001;
    public static int data_extraction_rules=0x7f110002;
    public static int file_paths=0x7f110003;
    private xml() {}
  }

  private R() {}
}
